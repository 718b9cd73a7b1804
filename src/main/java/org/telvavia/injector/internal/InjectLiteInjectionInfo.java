/*
 * Binds the InjectLite annotation to Mixin's injection machinery. For each annotated handler,
 * parseInjector reads the two cancel flags, checks that they agree and builds an
 * InjectLiteInjector that carries them.
 */
package org.telvavia.injector.internal;

import org.telvavia.injector.InjectLite;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.code.Injector;
import org.spongepowered.asm.mixin.injection.struct.InjectionInfo;
import org.spongepowered.asm.mixin.injection.throwables.InvalidInjectionException;
import org.spongepowered.asm.mixin.transformer.MixinTargetContext;
import org.spongepowered.asm.util.Annotations;

@InjectionInfo.AnnotationType(InjectLite.class)
@InjectionInfo.HandlerPrefix("injectLite")
public final class InjectLiteInjectionInfo extends InjectionInfo {
    public InjectLiteInjectionInfo(MixinTargetContext mixin, MethodNode method, AnnotationNode annotation) {
        super(mixin, method, annotation);
    }

    @Override
    protected Injector parseInjector(AnnotationNode annotation) {
        // Absent attributes fall back to false, so a bare @InjectLite never cancels.
        boolean cancel = Annotations.getValue(annotation, "cancel", Boolean.FALSE);
        boolean cancelOnNonNull = Annotations.getValue(annotation, "cancelOnNonNull", Boolean.FALSE);
        // cancelOnNonNull only changes how the cancelling return is emitted, so it is rejected on
        // its own; for example cancel=false with cancelOnNonNull=true fails here.
        if (cancelOnNonNull && !cancel) {
            throw new InvalidInjectionException(this, "@InjectLite cancelOnNonNull requires cancel = true");
        }
        return new InjectLiteInjector(this, cancel, cancelOnNonNull);
    }

    @Override
    public String getSliceId(String id) {
        // Maps a null id to the empty string, so callers always get a non-null id.
        return id == null ? "" : id;
    }
}

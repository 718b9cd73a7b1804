/*
 * Binds the MethodScope annotation to Mixin. parseInjector reads the exit handler name, the
 * skip-on-null flag and the exception policy into MethodScopeSettings for a MethodScopeInjector.
 * parseInjectionPoints ignores any declared points and adds one MethodScopeInjectionPoint, which
 * selects the target's first instruction.
 */
package org.telvavia.injector.internal;

import java.util.List;

import org.telvavia.injector.ExceptionPolicy;
import org.telvavia.injector.MethodScope;
import org.objectweb.asm.tree.AnnotationNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.code.Injector;
import org.spongepowered.asm.mixin.injection.struct.InjectionInfo;
import org.spongepowered.asm.mixin.transformer.MixinTargetContext;
import org.spongepowered.asm.util.Annotations;

@InjectionInfo.AnnotationType(MethodScope.class)
@InjectionInfo.HandlerPrefix("methodScope")
public final class MethodScopeInjectionInfo extends InjectionInfo {
    public MethodScopeInjectionInfo(MixinTargetContext mixin, MethodNode method, AnnotationNode annotation) {
        super(mixin, method, annotation);
    }

    @Override
    protected Injector parseInjector(AnnotationNode annotation) {
        // A missing exit name becomes the empty string rather than null.
        String exit = Annotations.getValue(annotation, "exit", "");
        boolean skipExitOnNull = Annotations.getValue(annotation, "skipExitOnNull", Boolean.FALSE);
        // Defaults to SUPPRESS_EXIT when the attribute is absent.
        ExceptionPolicy policy = Annotations.getValue(
                annotation,
                "exceptionPolicy",
                ExceptionPolicy.class,
                ExceptionPolicy.SUPPRESS_EXIT);
        return new MethodScopeInjector(this, new MethodScopeSettings(exit, skipExitOnNull, policy));
    }

    @Override
    protected void parseInjectionPoints(List<AnnotationNode> injectionPoints) {
        // The declared points are unused, because the body of the whole method is later moved, so
        // one point at the start is enough.
        this.injectionPoints.add(new MethodScopeInjectionPoint());
    }

    @Override
    public String getSliceId(String id) {
        return id == null ? "" : id;
    }
}

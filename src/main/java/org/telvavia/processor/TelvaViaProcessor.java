/*
 * An annotation processor that claims no annotations and does its work in init: it routes Mixin's
 * messages to the compiler's Messager and registers two injection-info classes with Mixin. If
 * Mixin is absent from the processor path, init quietly does nothing.
 */
package org.telvavia.processor;

import java.util.Set;

import javax.annotation.processing.AbstractProcessor;
import javax.annotation.processing.ProcessingEnvironment;
import javax.annotation.processing.RoundEnvironment;
import javax.annotation.processing.SupportedAnnotationTypes;
import javax.lang.model.SourceVersion;
import javax.lang.model.element.TypeElement;

import org.telvavia.injector.internal.InjectLiteInjectionInfo;
import org.telvavia.injector.internal.MethodScopeInjectionInfo;
import org.spongepowered.asm.mixin.injection.struct.InjectionInfo;
import org.spongepowered.asm.util.logging.MessageRouter;

/** Registers TelvaVia injectors with Mixin's annotation-processor code path. */
@SupportedAnnotationTypes({})
public final class TelvaViaProcessor extends AbstractProcessor {
    // The static flag, read and set under the synchronized registerInjectors, makes several
    // processor instances in one JVM register only once.
    private static boolean registered;

    @Override
    public void init(ProcessingEnvironment processingEnvironment) {
        super.init(processingEnvironment);
        try {
            MessageRouter.setMessager(processingEnvironment.getMessager());
            registerInjectors();
        } catch (NoClassDefFoundError ignored) {
            // Mixin classes are not available on the processor path
        }
    }

    private static synchronized void registerInjectors() {
        if (registered) return;
        InjectionInfo.register(InjectLiteInjectionInfo.class);
        InjectionInfo.register(MethodScopeInjectionInfo.class);
        // The flag is set only after both register calls return.
        registered = true;
    }

    @Override
    public boolean process(Set<? extends TypeElement> annotations, RoundEnvironment roundEnvironment) {
        // Returning false leaves every annotation unclaimed for other processors.
        return false;
    }

    @Override
    public SourceVersion getSupportedSourceVersion() {
        return SourceVersion.latestSupported();
    }
}

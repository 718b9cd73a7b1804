package org.telvavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.junit.jupiter.api.Test;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.injection.struct.InjectionInfo;
import org.spongepowered.asm.mixin.transformer.IMixinTransformer;
import org.spongepowered.asm.mixin.transformer.ext.IExtension;
import org.spongepowered.asm.mixin.transformer.ext.IExtensionRegistry;
import org.telvavia.injector.InjectLite;
import org.telvavia.injector.MethodScope;
import org.telvavia.injector.internal.MethodScopeApplicatorExtension;
import org.telvavia.test.Woven;

/**
 * Checks that TelvaViaBootstrap.init leaves InjectLite and MethodScope registered with
 * InjectionInfo and MethodScopeApplicatorExtension first, exactly once, in both extension lists.
 */
class TelvaViaBootstrapTest {
    @Test
    void registersBothInjectorsAndPutsTheExtensionFirstOnce() throws Exception {
        // Boots Mixin, which calls init() once, and weaves a class so the active extensions are selected.
        Woven.load("org.telvavia.test.target.Scoped");
        // A second call after boot must neither add a duplicate nor move the extension.
        TelvaViaBootstrap.init();

        assertTrue(InjectionInfo.getRegisteredAnnotations().contains(InjectLite.class));
        assertTrue(InjectionInfo.getRegisteredAnnotations().contains(MethodScope.class));
        IExtensionRegistry extensions =
                ((IMixinTransformer) MixinEnvironment.getDefaultEnvironment().getActiveTransformer()).getExtensions();
        // The registry's full list and its active list are checked alike.
        for (List<IExtension> list : Arrays.asList(extensions.getExtensions(), extensions.getActiveExtensions())) {
            assertTrue(list.get(0) instanceof MethodScopeApplicatorExtension);
            // Counting occurrences of the first element catches a duplicate registration anywhere
            // in the list.
            assertEquals(1, Collections.frequency(list, list.get(0)));
        }
    }
}

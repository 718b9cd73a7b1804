/*
 * Registers the two custom injector annotation handlers with Mixin and installs the method-scope
 * extension. The flag makes repeated calls do nothing, and the method is synchronized.
 */
package org.telvavia;

import org.telvavia.injector.internal.InjectLiteInjectionInfo;
import org.telvavia.injector.internal.MethodScopeExtensionRegistrar;
import org.telvavia.injector.internal.MethodScopeInjectionInfo;
import org.spongepowered.asm.mixin.injection.struct.InjectionInfo;

public final class TelvaViaBootstrap {
    private static boolean initialized;

    private TelvaViaBootstrap() {
    }

    public static synchronized void init() {
        if (initialized) {
            return;
        }

        InjectionInfo.register(InjectLiteInjectionInfo.class);
        InjectionInfo.register(MethodScopeInjectionInfo.class);
        MethodScopeExtensionRegistrar.register();
        // The flag is set only after every step returns, so a call that throws leaves it false and
        // a later call runs all steps again.
        initialized = true;
    }
}

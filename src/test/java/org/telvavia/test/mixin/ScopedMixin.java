package org.telvavia.test.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.telvavia.example.Events;
import org.telvavia.injector.InjectLite;
import org.telvavia.injector.MethodScope;
import org.telvavia.test.target.Scoped;

/**
 * Weaves Scoped for the tests: a RETURN handler on add taking only its first argument, a run scope
 * whose token may be null, and a tokenless static scope on twice.
 */
@Mixin(Scoped.class)
public abstract class ScopedMixin {
    @InjectLite(method = "add", at = @At("RETURN"))
    private void onAdd(long a) {
        Events.add("handler " + a);
    }

    /** A "quiet" input gives a null token, so exit is skipped. */
    @MethodScope(method = "run", exit = "leaveRun", skipExitOnNull = true)
    private String enterRun(String input) {
        Events.add("enter");
        // Any input starting with "quiet", including "quietfail", gives null, so skipExitOnNull
        // skips exit.
        return input.startsWith("quiet") ? null : input;
    }

    private void leaveRun(String token) {
        Events.add("exit " + token);
        // For "fail" this throws the exception MethodScopeTest expects to find suppressed;
        // "quietfail" never gets here.
        if (token.endsWith("fail")) {
            throw new IllegalStateException("exit");
        }
    }

    @MethodScope(method = "twice", exit = "leaveTwice")
    private static void enterTwice() {
        Events.add("enter");
    }

    private static void leaveTwice() {
        Events.add("exit");
    }
}

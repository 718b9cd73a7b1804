/*
 * Holds one mixin per rule of InjectLite and MethodScope, each applied to the same-named nested
 * target in Broken, so loading that target fails with InvalidInjectionException naming the rule.
 */
package org.telvavia.test.mixin;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.telvavia.injector.InjectLite;
import org.telvavia.injector.MethodScope;
import org.telvavia.test.target.Broken;

/** Each mixin here breaks one rule, so loading its target raises InvalidInjectionException. */
public final class BrokenMixins {
    private BrokenMixins() {
    }

    @Mixin(Broken.NonNullWithoutCancel.class)
    public abstract static class NonNullWithoutCancel {
        /**
         * cancelOnNonNull set while cancel keeps its default of false.
         */
        @InjectLite(method = "run", at = @At("HEAD"), cancelOnNonNull = true)
        private String handle(String input) {
            return input;
        }
    }

    @Mixin(Broken.NonNullOnPrimitive.class)
    public abstract static class NonNullOnPrimitive {
        /**
         * The int target can never return null, so cancelOnNonNull has nothing to test.
         */
        @InjectLite(method = "run", at = @At("HEAD"), cancel = true, cancelOnNonNull = true)
        private int handle(int input) {
            return input;
        }
    }

    @Mixin(Broken.NoExit.class)
    public abstract static class NoExit {
        /**
         * exit is left at its default, the empty string.
         */
        @MethodScope(method = "run")
        private String enter(String input) {
            return input;
        }
    }

    @Mixin(Broken.ExitWrongForm.class)
    public abstract static class ExitWrongForm {
        @MethodScope(method = "run", exit = "leave")
        private String enter(String input) {
            return input;
        }

        /**
         * The exit must be void, so this int-returning leave does not match leave(String)
         * returning void.
         */
        private int leave(String token) {
            return 0;
        }
    }

    @Mixin(Broken.StaticMismatch.class)
    public abstract static class StaticMismatch {
        @MethodScope(method = "run", exit = "leave")
        private String enter(String input) {
            return input;
        }

        /**
         * A static exit under an instance enter and target breaks the rule that statics must
         * match.
         */
        private static void leave(String token) {
        }
    }

    @Mixin(Broken.EnterNotPrefix.class)
    public abstract static class EnterNotPrefix {
        /**
         * The target takes (String, int), so an enter taking only int is not a leading prefix.
         */
        @MethodScope(method = "run", exit = "leave")
        private String enter(int count) {
            return null;
        }

        private void leave(String token) {
        }
    }

    @Mixin(Broken.SkipOnPrimitive.class)
    public abstract static class SkipOnPrimitive {
        /**
         * An int token can never be null, so skipExitOnNull is rejected.
         */
        @MethodScope(method = "run", exit = "leave", skipExitOnNull = true)
        private int enter(String input) {
            return 0;
        }

        private void leave(int token) {
        }
    }

    @Mixin(Broken.Constructor.class)
    public abstract static class Constructor {
        /**
         * "<init>" is the constructor's internal name, which MethodScope refuses.
         */
        @MethodScope(method = "<init>", exit = "leave")
        private void enter() {
        }

        private void leave() {
        }
    }
}

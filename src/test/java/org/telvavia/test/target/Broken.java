/*
 * Its nested classes differ only in the signatures the rules test: one run returns int, one takes
 * (String, int), and Constructor offers only a no-argument constructor.
 */
package org.telvavia.test.target;

/** One target for each broken mixin in BrokenMixins, since a broken mixin fails its target's load. */
public final class Broken {
    private Broken() {
    }

    public static class NonNullWithoutCancel {
        public String run(String input) {
            return input;
        }
    }

    public static class NonNullOnPrimitive {
        public int run(int input) {
            return input;
        }
    }

    public static class NoExit {
        public String run(String input) {
            return input;
        }
    }

    public static class ExitWrongForm {
        public String run(String input) {
            return input;
        }
    }

    public static class StaticMismatch {
        public String run(String input) {
            return input;
        }
    }

    public static class EnterNotPrefix {
        public String run(String input, int count) {
            return input;
        }
    }

    public static class SkipOnPrimitive {
        public String run(String input) {
            return input;
        }
    }

    public static class Constructor {
        public Constructor() {
        }
    }
}

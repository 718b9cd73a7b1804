/*
 * Gives the tests a long-and-int method, a method that throws on request and a static method, each
 * recording "body" whenever its body runs.
 */
package org.telvavia.test.target;

import org.telvavia.example.Events;

public class Scoped {
    public long add(long a, int b) {
        Events.add("body");
        return a + b;
    }

    /** Throws when the input ends with "fail". */
    public String run(String input) {
        Events.add("body");
        if (input.endsWith("fail")) {
            throw new IllegalStateException("body " + input);
        }
        return input;
    }

    public static int twice(int value) {
        Events.add("body");
        return 2 * value;
    }
}

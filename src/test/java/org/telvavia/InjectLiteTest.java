package org.telvavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.telvavia.example.Events;
import org.telvavia.test.Woven;

/**
 * Checks InjectLite on woven targets: argument prefixes, cancel with and without cancelOnNonNull,
 * and rejection of invalid flags. Each test drains the static Events list first.
 */
class InjectLiteTest {
    private static final String GREETER = "org.telvavia.example.target.Greeter";

    @Test
    void callsTheHandlerAtItsPointWithALeadingPrefixOfTheArguments() throws Throwable {
        Events.drain();
        // add(2L, 3) gives 5; the RETURN handler takes only the leading long, so it records
        // "handler 2" after "body".
        assertEquals(5L, Woven.call("org.telvavia.test.target.Scoped", "add", 2L, 3));
        assertEquals(Arrays.asList("body", "handler 2"), Events.drain());
    }

    @Test
    void cancelReturnsTheHandlersValueAndCancelOnNonNullOnlyWhenItIsNotNull() throws Throwable {
        Events.drain();
        assertEquals("Bye, ada.", Woven.call(GREETER, "farewell", "ada"));
        assertEquals(Arrays.asList("handler"), Events.drain());

        assertEquals("Hello, bob!", Woven.call(GREETER, "greet", "bob"));
        // The list also holds the scope's and onGreet's events; "body" shows that greetAgain's
        // null let the body run.
        assertTrue(Events.drain().contains("body"));
        assertEquals("Hello again, bob!", Woven.call(GREETER, "greet", "bob"));
        // The repeat name makes greetAgain return non-null, so the body is skipped, yet exit still
        // runs with token "bob".
        assertEquals(Arrays.asList("enter", "handler", "exit bob"), Events.drain());
    }

    @Test
    void rejectsBadCombinations() {
        assertTrue(Woven.rejection("org.telvavia.test.target.Broken$NonNullWithoutCancel").getMessage()
                .contains("cancelOnNonNull requires cancel = true"));
        assertTrue(Woven.rejection("org.telvavia.test.target.Broken$NonNullOnPrimitive").getMessage()
                .contains("cancelOnNonNull requires a reference-returning target"));
    }
}

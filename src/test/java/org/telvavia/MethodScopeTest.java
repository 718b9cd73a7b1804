package org.telvavia;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertThrows;
import static org.junit.jupiter.api.Assertions.assertTrue;

import java.util.Arrays;

import org.junit.jupiter.api.Test;
import org.telvavia.example.Events;
import org.telvavia.test.Woven;

/**
 * Checks MethodScope's order of enter, body and exit, its handling of thrown and null tokens, and
 * that each invalid mixin in BrokenMixins is refused with a specific message. Each test clears the
 * shared Events list first.
 */
class MethodScopeTest {
    private static final String SCOPED = "org.telvavia.test.target.Scoped";

    @Test
    void runsEnterThenTheBodyThenExitWithTheToken() throws Throwable {
        Events.drain();
        // Needs "ada" never greeted before in this JVM: GREETED is static, and a repeat name would
        // cancel before the body.
        assertEquals("Hello, ada!", Woven.call("org.telvavia.example.target.Greeter", "greet", "ada"));
        assertEquals(Arrays.asList("enter", "handler", "body", "exit ada"), Events.drain());
    }

    @Test
    void runsExitAfterAThrowAndAddsItsOwnFailureAsSuppressed() {
        Events.drain();
        // The body throws "body fail"; the token "fail" is not null, so leaveRun runs and throws
        // "exit", which the default SUPPRESS_EXIT attaches as suppressed to the body's exception.
        IllegalStateException thrown = assertThrows(IllegalStateException.class, () -> Woven.call(SCOPED, "run", "fail"));
        assertEquals("body fail", thrown.getMessage());
        assertEquals("exit", thrown.getSuppressed()[0].getMessage());
        assertEquals(Arrays.asList("enter", "body", "exit fail"), Events.drain());
    }

    @Test
    void skipsExitOnANullTokenAfterAReturnAndAfterAThrow() throws Throwable {
        Events.drain();
        // "quiet" and "quietfail" both give null tokens, so exit is skipped whether the body
        // returns or throws.
        assertEquals("quiet", Woven.call(SCOPED, "run", "quiet"));
        assertThrows(IllegalStateException.class, () -> Woven.call(SCOPED, "run", "quietfail"));
        assertEquals(Arrays.asList("enter", "body", "enter", "body"), Events.drain());
    }

    @Test
    void wrapsAStaticTarget() throws Throwable {
        Events.drain();
        // twice(3) is 6; the static enter and exit take no token.
        assertEquals(6, Woven.call(SCOPED, "twice", 3));
        assertEquals(Arrays.asList("enter", "body", "exit"), Events.drain());
    }

    @Test
    void rejectsBrokenRules() {
        // Each row pairs a nested class of Broken with a fragment of its expected message.
        String[][] cases = {
                {"NoExit", "exit must name a handler method"},
                {"ExitWrongForm", "could not find exit handler leave(Ljava/lang/String;)V"},
                {"StaticMismatch", "static modifiers must match"},
                {"EnterNotPrefix", "exact prefix of target parameters"},
                {"SkipOnPrimitive", "skipExitOnNull requires a reference token"},
                {"Constructor", "cannot target a constructor"},
        };
        for (String[] rule : cases) {
            String message = Woven.rejection("org.telvavia.test.target.Broken$" + rule[0]).getMessage();
            // The full message is passed so a failure shows its actual text.
            assertTrue(message.contains(rule[1]), message);
        }
    }
}

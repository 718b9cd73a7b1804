package org.telvavia.example.mixin;

import java.util.HashSet;
import java.util.Set;

import org.spongepowered.asm.mixin.Mixin;
import org.spongepowered.asm.mixin.injection.At;
import org.telvavia.example.Events;
import org.telvavia.example.target.Greeter;
import org.telvavia.injector.InjectLite;
import org.telvavia.injector.MethodScope;

/**
 * Weaves Greeter: greet gets a recording handler, a cancelling handler for repeat names and an
 * enter/exit scope, while farewell's body is always replaced by a shorter reply.
 */
@Mixin(Greeter.class)
public abstract class GreeterMixin {
    /**
     * Static, so names are remembered across instances for the whole JVM, and Woven makes a new
     * instance per call.
     */
    private static final Set<String> GREETED = new HashSet<String>();

    @InjectLite(method = "greet", at = @At("HEAD"))
    private void onGreet(String name) {
        Events.add("handler");
    }

    /** A name greeted before gets a shorter answer; a new one falls through to the body. */
    @InjectLite(method = "greet", at = @At("HEAD"), cancel = true, cancelOnNonNull = true)
    private String greetAgain(String name) {
        // Set.add is true only for a new name, and the resulting null lets the body run.
        return GREETED.add(name) ? null : "Hello again, " + name + "!";
    }

    @InjectLite(method = "farewell", at = @At("HEAD"), cancel = true)
    private String shortFarewell(String name) {
        Events.add("handler");
        return "Bye, " + name + ".";
    }

    @MethodScope(method = "greet", exit = "leaveGreet")
    private String enterGreet(String name) {
        Events.add("enter");
        // The name becomes the token, so greeting "ada" records "exit ada".
        return name;
    }

    private void leaveGreet(String token) {
        Events.add("exit " + token);
    }
}

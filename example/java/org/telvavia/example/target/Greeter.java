package org.telvavia.example.target;

import org.telvavia.example.Events;

/** The example's target class, woven by GreeterMixin when the stand-in loader defines it. */
public class Greeter {
    public String greet(String name) {
        Events.add("body");
        if (!Character.isLetter(name.charAt(0))) {
            throw new IllegalArgumentException("not a name: " + name);
        }
        return "Hello, " + name + "!";
    }

    public String farewell(String name) {
        Events.add("body");
        return "Goodbye, " + name + ".";
    }
}

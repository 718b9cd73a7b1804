package org.telvavia.example;

import java.util.ArrayList;
import java.util.List;

/** Records the order in which handlers and bodies run. */
public final class Events {
    private static final List<String> EVENTS = new ArrayList<String>();

    private Events() {
    }

    public static void add(String event) {
        EVENTS.add(event);
    }

    /** Returns the events since the last call and forgets them. */
    public static List<String> drain() {
        List<String> events = new ArrayList<String>(EVENTS);
        EVENTS.clear();
        return events;
    }
}

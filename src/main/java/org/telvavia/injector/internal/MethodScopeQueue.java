/*
 * Keeps queued definitions per class node, in arrival order, until they are drained; both
 * operations are synchronized on the queue.
 */
package org.telvavia.injector.internal;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.WeakHashMap;

import org.objectweb.asm.tree.ClassNode;

final class MethodScopeQueue {
    /**
     * Weak keys let a class node that is never exported be collected along with its pending
     * definitions.
     */
    private final Map<ClassNode, List<MethodScopeDefinition>> definitionsByOwner =
            new WeakHashMap<ClassNode, List<MethodScopeDefinition>>();

    synchronized void offer(ClassNode owner, MethodScopeDefinition definition) {
        List<MethodScopeDefinition> definitions = this.definitionsByOwner.get(owner);
        if (definitions == null) {
            definitions = new ArrayList<MethodScopeDefinition>();
            this.definitionsByOwner.put(owner, definitions);
        }
        definitions.add(definition);
    }

    synchronized List<MethodScopeDefinition> drain(ClassNode owner) {
        List<MethodScopeDefinition> definitions = this.definitionsByOwner.remove(owner);
        // The removed list itself is returned, so a later offer for the same node starts a fresh
        // list.
        return definitions == null ? Collections.<MethodScopeDefinition>emptyList() : definitions;
    }
}

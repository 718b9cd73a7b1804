/*
 * Holds @MethodScope definitions queued per target class during injection and applies them when
 * Mixin exports the transformed class. MethodScopeInjector offers definitions through the shared
 * INSTANCE. export then drains that class node's queue and rewrites each target through
 * MethodScopeTransformer, in offer order.
 */
package org.telvavia.injector.internal;

import org.objectweb.asm.tree.ClassNode;
import org.spongepowered.asm.mixin.MixinEnvironment;
import org.spongepowered.asm.mixin.transformer.ext.IExtension;
import org.spongepowered.asm.mixin.transformer.ext.ITargetClassContext;

public final class MethodScopeApplicatorExtension implements IExtension {
    static final MethodScopeApplicatorExtension INSTANCE = new MethodScopeApplicatorExtension();
    private final MethodScopeQueue queue = new MethodScopeQueue();

    private MethodScopeApplicatorExtension() {
    }

    static void offer(ClassNode owner, MethodScopeDefinition definition) {
        INSTANCE.queue.offer(owner, definition);
    }

    static void applyQueued(ClassNode owner) {
        for (MethodScopeDefinition definition : INSTANCE.queue.drain(owner)) {
            MethodScopeTransformer.apply(owner, definition);
        }
    }

    @Override
    public boolean checkActive(MixinEnvironment environment) {
        // Always reports active, so export runs in every environment.
        return true;
    }

    @Override
    public void preApply(ITargetClassContext context) {
    }

    @Override
    public void postApply(ITargetClassContext context) {
    }

    @Override
    public void export(MixinEnvironment environment, String name, boolean force, ClassNode classNode) {
        // Draining removes the entry, so a second export of the same node applies nothing.
        applyQueued(classNode);
    }
}

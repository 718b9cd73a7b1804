/*
 * Selects exactly one node, the target method's first instruction, so the method-scope injector
 * runs once per target; an empty instruction list selects nothing and returns false.
 */
package org.telvavia.injector.internal;

import java.util.Collection;

import org.objectweb.asm.tree.AbstractInsnNode;
import org.objectweb.asm.tree.InsnList;
import org.spongepowered.asm.mixin.injection.InjectionPoint;

final class MethodScopeInjectionPoint extends InjectionPoint {
    @Override
    public boolean checkPriority(int targetPriority, int ownerPriority) {
        return true;
    }

    @Override
    public boolean find(String desc, InsnList instructions, Collection<AbstractInsnNode> nodes) {
        AbstractInsnNode first = instructions.getFirst();
        if (first == null) {
            return false;
        }
        nodes.add(first);
        return true;
    }
}

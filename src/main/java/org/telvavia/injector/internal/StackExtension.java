/*
 * Raises the target method's maxStack to make room for values pushed by inserted code: one slot
 * for a receiver, each captured argument's size, and two more when a conditional return is
 * enabled. The figures only ever grow.
 */
package org.telvavia.injector.internal;

import org.objectweb.asm.Type;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.struct.Target;

/** Tracks temporary operand-stack growth inserted into the target method. */
final class StackExtension {
    private final MethodNode target;

    StackExtension(Target target) {
        this.target = target.method;
    }

    void receiver(boolean isStatic) {
        if (!isStatic) this.target.maxStack++;
    }

    void capturedArgs(Type[] argumentTypes, int capturedArgs) {
        for (int i = 0; i < capturedArgs; i++) this.target.maxStack += argumentTypes[i].getSize();
    }

    void conditionalReturn(boolean enabled) {
        if (enabled) this.target.maxStack += 2;
    }
}

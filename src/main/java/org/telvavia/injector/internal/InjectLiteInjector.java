/*
 * Generates the bytecode for an @InjectLite handler call and inserts it before each matched
 * instruction in the target. inject validates the target and handler first. It then builds one
 * instruction list that loads the receiver, pushes the captured target arguments, invokes the
 * handler and, when cancel is set, appends a return.
 */
package org.telvavia.injector.internal;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.VarInsnNode;
import org.spongepowered.asm.mixin.injection.code.Injector;
import org.spongepowered.asm.mixin.injection.struct.InjectionInfo;
import org.spongepowered.asm.mixin.injection.struct.InjectionNodes;
import org.spongepowered.asm.mixin.injection.struct.Target;
import org.spongepowered.asm.mixin.injection.throwables.InvalidInjectionException;

public final class InjectLiteInjector extends Injector {
    private final boolean cancel;
    private final boolean cancelOnNonNull;

    public InjectLiteInjector(InjectionInfo info, boolean cancel, boolean cancelOnNonNull) {
        super(info, "@InjectLite");
        this.cancel = cancel;
        this.cancelOnNonNull = cancelOnNonNull;
    }

    @Override
    protected void inject(Target target, InjectionNodes.InjectionNode node) {
        this.checkTargetModifiers(target, false);
        // Checked before any instructions are built, so a primitive-returning target with
        // cancelOnNonNull fails early.
        this.validateConditionalReturn(target.returnType);
        // Without cancel the handler's value is never used, so it must be void; with cancel the
        // handler returns the target's own type, so its result can be returned directly.
        Type handlerReturnType = this.cancel ? target.returnType : Type.VOID_TYPE;
        Injector.InjectorData handler = new Injector.InjectorData(target, "handler", false);
        this.validateParams(handler, handlerReturnType);
        InsnList insns = new InsnList();
        StackExtension stack = new StackExtension(target);

        this.loadHandlerReceiver(insns, stack);
        this.pushArgs(target.arguments, insns, target.getArgIndices(), 0, handler.captureTargetArgs);
        stack.capturedArgs(target.arguments, handler.captureTargetArgs);
        stack.conditionalReturn(this.cancelOnNonNull);
        this.invokeHandler(insns);
        // The return has to follow the invoke because it consumes the handler's result from the
        // stack.
        this.appendReturn(insns, target.returnType);
        // Inserting before the node keeps the matched instruction and all code after it, so the
        // target continues whenever no return fires.
        target.insertBefore(node, insns);
    }

    private void loadHandlerReceiver(InsnList insns, StackExtension stack) {
        if (!this.isStatic) {
            // Slot 0 holds this in an instance method.
            insns.add(new VarInsnNode(Opcodes.ALOAD, 0));
        }

        stack.receiver(this.isStatic);
    }

    private void appendReturn(InsnList insns, Type returnType) {
        if (!this.cancel) {
            return;
        }

        // Tested before the plain return so that a conditional cancel never emits an unconditional
        // return.
        if (this.cancelOnNonNull) {
            this.appendNonNullReturn(insns);
            return;
        }

        // getOpcode maps IRETURN to the typed return, for example ARETURN for a reference or
        // RETURN for void.
        insns.add(new InsnNode(returnType.getOpcode(Opcodes.IRETURN)));
    }

    private void validateConditionalReturn(Type returnType) {
        int sort = returnType.getSort();
        // Only OBJECT and ARRAY sorts pass, because IFNULL and ARETURN need a reference; an int or
        // void target is rejected.
        if (this.cancelOnNonNull && sort != Type.OBJECT && sort != Type.ARRAY) {
            throw new InvalidInjectionException(this.info, "@InjectLite cancelOnNonNull requires a reference-returning target");
        }
    }

    /**
     * The stack holds the handler result. DUP copies it, IFNULL jumps past ARETURN when it is
     * null, and POP drops the copy so the target continues unchanged.
     */
    private void appendNonNullReturn(InsnList insns) {
        LabelNode continueLabel = new LabelNode();
        insns.add(new InsnNode(Opcodes.DUP));
        insns.add(new JumpInsnNode(Opcodes.IFNULL, continueLabel));
        insns.add(new InsnNode(Opcodes.ARETURN));
        insns.add(continueLabel);
        insns.add(new InsnNode(Opcodes.POP));
    }
}

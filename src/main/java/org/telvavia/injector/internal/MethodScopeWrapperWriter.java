/*
 * Emits the wrapper method's body, which surrounds a call to the inner method with enter and exit
 * handler calls, in the style of try/finally. On the normal path it calls enter with the captured
 * leading arguments, stores the token, calls inner with all arguments, stores the result, calls
 * exit and returns the result. If inner throws, a catch-all handler keeps the throwable, calls
 * exit and rethrows it. If exit also throws there, the second throwable is attached to the first
 * with addSuppressed. LocalLayout fixes the slots used for the token, result and throwables, and
 * ControlFlow's labels link the emit methods, so write must run only once per instance.
 */
package org.telvavia.injector.internal;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.InsnNode;
import org.objectweb.asm.tree.JumpInsnNode;
import org.objectweb.asm.tree.LabelNode;
import org.objectweb.asm.tree.MethodInsnNode;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.objectweb.asm.tree.VarInsnNode;

/** Rewrites the target method into inner work plus a scoped wrapper body. */
final class MethodScopeWrapperWriter {
    private static final String THROWABLE = "java/lang/Throwable";
    /**
     * Fixed headroom on top of the argument slots when maxStack is set in write.
     */
    private static final int EXCEPTION_STACK_RESERVE = 8;

    private final MethodScopeTarget target;
    private final MethodScopeDefinition definition;
    private final Type[] arguments;
    private final Type returnType;
    private final LocalLayout locals;
    private final ControlFlow flow = new ControlFlow();
    private final InsnList code;

    MethodScopeWrapperWriter(MethodScopeTarget target, MethodScopeDefinition definition) {
        this.target = target;
        this.definition = definition;
        this.arguments = Type.getArgumentTypes(target.wrapper.desc);
        this.returnType = Type.getReturnType(target.wrapper.desc);
        // The layout reads arguments and returnType, so those two fields must be assigned before
        // this line.
        this.locals = LocalLayout.create(this);
        this.code = target.wrapper.instructions;
    }

    /**
     * Only the bodyStart..bodyEnd range is guarded, so an exception thrown by the normal-path exit
     * call propagates directly without a second exit call.
     */
    void write() {
        this.emitEnter();
        this.code.add(this.flow.bodyStart);
        this.emitInner();
        this.store(this.returnType, this.locals.result);
        this.code.add(this.flow.bodyEnd);
        this.emitExit();
        this.load(this.returnType, this.locals.result);
        this.code.add(new InsnNode(this.returnType.getOpcode(Opcodes.IRETURN)));
        this.emitExceptionalExit();
        this.addExceptionHandlers();
        this.target.wrapper.maxLocals = this.locals.maxLocals;
        // This is an upper bound, not an exact figure: a (long, int) wrapper gets 8 + 3 = 11.
        this.target.wrapper.maxStack = EXCEPTION_STACK_RESERVE + argumentSlots(this.arguments);
    }

    private void emitEnter() {
        this.loadHandlerReceiver(this.definition.enter);
        this.loadArguments(this.definition.capturedArgs, isStatic(this.definition.enter.access));
        this.invokeHandler(this.definition.enter);
        this.store(this.definition.tokenType, this.locals.token);
    }

    private void emitInner() {
        MethodNode inner = this.target.inner;
        boolean staticInner = isStatic(inner.access);
        if (!staticInner) this.code.add(new VarInsnNode(Opcodes.ALOAD, 0));
        // The full argument list is passed on, so inner must have the same parameters as the
        // wrapper.
        this.loadArguments(this.arguments.length, staticInner);
        this.code.add(new MethodInsnNode(
                staticInner ? Opcodes.INVOKESTATIC : Opcodes.INVOKESPECIAL,
                this.target.owner.name,
                inner.name,
                inner.desc,
                false
        ));
    }

    private void emitExit() {
        // When the token is null, the exit call is jumped over and the stored result is still
        // returned.
        LabelNode skip = this.definition.skipExitOnNull ? new LabelNode() : null;
        if (skip != null) {
            this.code.add(new VarInsnNode(Opcodes.ALOAD, this.locals.token));
            this.code.add(new JumpInsnNode(Opcodes.IFNULL, skip));
        }
        this.emitExitCall();
        if (skip != null) this.code.add(skip);
    }

    private void emitExceptionalExit() {
        this.code.add(this.flow.primaryHandler);
        // The primary throwable is kept in a local so it can be rethrown after exit runs.
        this.code.add(new VarInsnNode(Opcodes.ASTORE, this.locals.primary));

        LabelNode rethrow = new LabelNode();
        // A null token skips straight to rethrow, so no exit call and no suppression happen.
        if (this.definition.skipExitOnNull) {
            this.code.add(new VarInsnNode(Opcodes.ALOAD, this.locals.token));
            this.code.add(new JumpInsnNode(Opcodes.IFNULL, rethrow));
        }

        this.code.add(this.flow.exitStart);
        this.emitExitCall();
        this.code.add(this.flow.exitEnd);
        // A successful exit jumps past the suppression code, and a failing exit enters
        // secondaryHandler; both paths end at rethrow.
        this.code.add(new JumpInsnNode(Opcodes.GOTO, rethrow));
        this.emitSecondaryFailure(rethrow);
    }

    private void emitSecondaryFailure(LabelNode rethrow) {
        this.code.add(this.flow.secondaryHandler);
        this.code.add(new VarInsnNode(Opcodes.ASTORE, this.locals.secondary));
        this.code.add(new VarInsnNode(Opcodes.ALOAD, this.locals.primary));
        this.code.add(new VarInsnNode(Opcodes.ALOAD, this.locals.secondary));
        // The exit failure is suppressed into the inner method's exception, and the primary
        // exception is then thrown by the code below.
        this.code.add(new MethodInsnNode(
                Opcodes.INVOKEVIRTUAL,
                THROWABLE,
                "addSuppressed",
                "(Ljava/lang/Throwable;)V",
                false
        ));
        this.code.add(rethrow);
        this.code.add(new VarInsnNode(Opcodes.ALOAD, this.locals.primary));
        this.code.add(new InsnNode(Opcodes.ATHROW));
    }

    private void emitExitCall() {
        this.loadHandlerReceiver(this.definition.exit);
        this.load(this.definition.tokenType, this.locals.token);
        this.invokeHandler(this.definition.exit);
    }

    private void loadHandlerReceiver(MethodScopeDefinition.Handler handler) {
        if (!isStatic(handler.access)) this.code.add(new VarInsnNode(Opcodes.ALOAD, 0));
    }

    private void invokeHandler(MethodScopeDefinition.Handler handler) {
        // Private handlers use INVOKESPECIAL and other instance handlers use INVOKEVIRTUAL; every
        // call targets the target owner class.
        int opcode = isStatic(handler.access) ? Opcodes.INVOKESTATIC
                : (handler.access & Opcodes.ACC_PRIVATE) != 0 ? Opcodes.INVOKESPECIAL : Opcodes.INVOKEVIRTUAL;
        this.code.add(new MethodInsnNode(opcode, this.target.owner.name, handler.name, handler.desc, false));
    }

    private void loadArguments(int count, boolean staticMethod) {
        // Slot 0 holds the receiver in instance methods, and long and double take two slots.
        // Example: an instance method (long, int) loads the long from 1 and the int from 3.
        // Argument types always come from the wrapper, so the enter call loads a prefix of them.
        int local = staticMethod ? 0 : 1;
        for (int index = 0; index < count; index++) {
            Type argument = this.arguments[index];
            this.code.add(new VarInsnNode(argument.getOpcode(Opcodes.ILOAD), local));
            local += argument.getSize();
        }
    }

    private void store(Type type, int local) {
        // A void token or result has slot -1, so the type check keeps that slot from ever being
        // used.
        if (type.getSort() != Type.VOID) this.code.add(new VarInsnNode(type.getOpcode(Opcodes.ISTORE), local));
    }

    private void load(Type type, int local) {
        if (type.getSort() != Type.VOID) this.code.add(new VarInsnNode(type.getOpcode(Opcodes.ILOAD), local));
    }

    private void addExceptionHandlers() {
        // A null exception type catches every throwable, matching finally semantics; the body
        // range is added first.
        this.target.wrapper.tryCatchBlocks.add(new TryCatchBlockNode(
                this.flow.bodyStart,
                this.flow.bodyEnd,
                this.flow.primaryHandler,
                null
        ));
        this.target.wrapper.tryCatchBlocks.add(new TryCatchBlockNode(
                this.flow.exitStart,
                this.flow.exitEnd,
                this.flow.secondaryHandler,
                null
        ));
    }

    private static boolean isStatic(int access) { return (access & Opcodes.ACC_STATIC) != 0; }

    private static int argumentSlots(Type[] arguments) {
        int slots = 0;
        for (Type argument : arguments) slots += argument.getSize();
        return slots;
    }

    /**
     * Labels shared between the emit methods: bodyStart..bodyEnd is guarded by primaryHandler, and
     * exitStart..exitEnd by secondaryHandler.
     */
    private static final class ControlFlow {
        final LabelNode bodyStart = new LabelNode();
        final LabelNode bodyEnd = new LabelNode();
        final LabelNode primaryHandler = new LabelNode();
        final LabelNode exitStart = new LabelNode();
        final LabelNode exitEnd = new LabelNode();
        final LabelNode secondaryHandler = new LabelNode();
    }

    private static final class LocalLayout {
        final int token;
        final int result;
        final int primary;
        final int secondary;
        final int maxLocals;

        private LocalLayout(int token, int result, int primary, int secondary, int maxLocals) {
            this.token = token;
            this.result = result;
            this.primary = primary;
            this.secondary = secondary;
            this.maxLocals = maxLocals;
        }

        /**
         * Slots follow the receiver and arguments, and void types have size 0, so they take no
         * slot. Example: an instance wrapper (int, long) returning int, with an Object token,
         * gives token 4, result 5, primary 6, secondary 7 and maxLocals 8.
         */
        static LocalLayout create(MethodScopeWrapperWriter writer) {
            int next = isStatic(writer.target.wrapper.access) ? 0 : 1;
            next += argumentSlots(writer.arguments);
            int token = writer.definition.tokenType.getSort() == Type.VOID ? -1 : next;
            next += writer.definition.tokenType.getSize();
            int result = writer.returnType.getSort() == Type.VOID ? -1 : next;
            next += writer.returnType.getSize();
            int primary = next++;
            int secondary = next++;
            return new LocalLayout(token, result, primary, secondary, next);
        }
    }
}

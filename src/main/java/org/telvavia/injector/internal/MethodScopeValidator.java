/*
 * Checks that a method-scope injection's target, enter handler and exit handler fit together, and
 * builds the resulting definition. createDefinition drives the checks in order: the enter
 * handler's return type becomes the token type, its parameters must prefix the target's, and the
 * exit handler is looked up by name with a descriptor derived from the token. The exit is found in
 * mixin class metadata and then resolved to the copy merged into the target class. Every failed
 * rule goes through fail, which always throws, so code after a failing check never runs.
 */
package org.telvavia.injector.internal;

import java.util.Arrays;

import org.objectweb.asm.Opcodes;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.struct.InjectionInfo;
import org.spongepowered.asm.mixin.injection.struct.Target;
import org.spongepowered.asm.mixin.injection.throwables.InvalidInjectionException;
import org.spongepowered.asm.mixin.transformer.ClassInfo;

/** Validates all TelvaVia method-scope consistency rules. */
final class MethodScopeValidator {
    private final InjectionInfo info;
    private final Target target;

    MethodScopeValidator(InjectionInfo info, Target target) {
        this.info = info;
        this.target = target;
    }

    /**
     * Names beginning with '<' are "<init>" and "<clinit>"; native or abstract targets have no
     * body to rewrite.
     */
    void validateTarget() {
        MethodNode method = this.target.method;
        if (method.name.startsWith("<")) this.fail("@MethodScope cannot target a constructor or class initializer");
        if ((method.access & (Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT)) != 0) this.fail("@MethodScope cannot target a native or abstract method");
    }

    /**
     * A void enter return type means there is no token, so the exit handler must take no
     * arguments; the builder is reached only if every check passes.
     */
    MethodScopeDefinition createDefinition(MethodNode enter, MethodScopeSettings settings) {
        Type tokenType = Type.getReturnType(enter.desc);
        int capturedArgs = this.validateEnter(enter);
        this.validateNullMode(tokenType, settings.skipExitOnNull);

        MethodNode exit = this.findExit(settings.exitName, tokenType);
        this.validateExit(enter, exit, tokenType);
        return MethodScopeDefinition.builder()
                .info(this.info)
                .target(this.target.method)
                .enter(enter, capturedArgs)
                .exit(exit)
                .settings(settings)
                .build();
    }

    /**
     * Example: a target taking (int, String, long) with an enter taking (int, String) returns 2,
     * while an enter taking (String) fails at index 0; the count is how many leading target
     * arguments the enter call receives.
     */
    int validateEnter(MethodNode enter) {
        Type[] handlerArgs = Type.getArgumentTypes(enter.desc);
        if (handlerArgs.length > this.target.arguments.length) this.fail("@MethodScope enter handler has more parameters than its target");
        for (int index = 0; index < handlerArgs.length; index++) {
            if (!handlerArgs[index].equals(this.target.arguments[index])) {
                this.fail("@MethodScope enter parameters must be an exact prefix of target parameters");
            }
        }
        return handlerArgs.length;
    }

    /**
     * The null test later emitted as IFNULL only works on references, so primitive or void tokens
     * cannot use this mode.
     */
    void validateNullMode(Type tokenType, boolean skipExitOnNull) {
        int sort = tokenType.getSort();
        if (skipExitOnNull && sort != Type.OBJECT && sort != Type.ARRAY) {
            this.fail("@MethodScope skipExitOnNull requires a reference token");
        }
    }

    /**
     * A String token gives the descriptor "(Ljava/lang/String;)V", and a void token gives "()V".
     */
    private MethodNode findExit(String name, Type tokenType) {
        if (name == null || name.isEmpty()) this.fail("@MethodScope exit must name a handler method");
        String descriptor = Type.getMethodDescriptor(
                Type.VOID_TYPE,
                tokenType.getSort() == Type.VOID ? new Type[0] : new Type[]{tokenType}
        );
        ClassInfo.Method metadata = this.info.getClassInfo().findMethod(name, descriptor, ClassInfo.INCLUDE_ALL);
        if (metadata == null) this.fail("@MethodScope could not find exit handler " + name + descriptor);
        // The metadata only proves the handler exists; the MethodNode itself must come from the
        // target class, because the wrapper invokes it on the target owner.
        return this.findMergedExit(this.target.classNode, metadata);
    }

    private MethodNode findMergedExit(ClassNode owner, ClassInfo.Method metadata) {
        for (MethodNode method : owner.methods) {
            if (method.name.equals(metadata.getName()) && method.desc.equals(metadata.getDesc())) return method;
        }
        // fail always throws, so the null return below exists only to satisfy the compiler.
        this.fail("@MethodScope exit handler was not merged into the target class");
        return null;
    }

    /**
     * Example: a static target with an instance enter handler fails the first check. The exit
     * signature is rechecked here because createDefinition passes the resolved exit.
     */
    void validateExit(MethodNode enter, MethodNode exit, Type tokenType) {
        boolean targetStatic = isStatic(this.target.method);
        boolean enterStatic = isStatic(enter);
        boolean exitStatic = isStatic(exit);
        if (targetStatic != enterStatic || enterStatic != exitStatic) {
            this.fail("@MethodScope target, enter, and exit static modifiers must match");
        }
        if (!hasBody(enter) || !hasBody(exit)) this.fail("@MethodScope handlers must have bytecode bodies");

        Type[] expected = tokenType.getSort() == Type.VOID ? new Type[0] : new Type[]{tokenType};
        if (Type.getReturnType(exit.desc).getSort() != Type.VOID || !Arrays.equals(Type.getArgumentTypes(exit.desc), expected)) {
            this.fail("@MethodScope exit handler must be void exit() or void exit(Token)");
        }
    }

    private static boolean isStatic(MethodNode method) { return (method.access & Opcodes.ACC_STATIC) != 0; }
    private static boolean hasBody(MethodNode method) { return (method.access & (Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT)) == 0; }

    private void fail(String message) {
        // Without an InjectionInfo there is nothing to attach the mixin exception to, so a plain
        // IllegalArgumentException is thrown instead.
        if (this.info == null) throw new IllegalArgumentException(message);
        throw new InvalidInjectionException(this.info, message);
    }
}

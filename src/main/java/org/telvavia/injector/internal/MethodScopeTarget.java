/*
 * Splits a target method for a method-scope rewrite. It finds the method by the recorded name and
 * descriptor, rejects unsupported shapes, and moves the whole body into a new private synthetic
 * method. The original is left as an empty wrapper. extract has to run before any wrapper code is
 * written, and it returns both the emptied wrapper and the inner method now holding the original
 * code.
 */
package org.telvavia.injector.internal;

import java.util.ArrayList;

import org.telvavia.injector.ExceptionPolicy;
import org.objectweb.asm.Opcodes;
import org.objectweb.asm.tree.ClassNode;
import org.objectweb.asm.tree.InsnList;
import org.objectweb.asm.tree.MethodNode;
import org.objectweb.asm.tree.TryCatchBlockNode;
import org.spongepowered.asm.mixin.injection.struct.InjectionInfo;
import org.spongepowered.asm.mixin.injection.throwables.InvalidInjectionException;

final class MethodScopeTarget {
    private static final String INNER_PREFIX = "$telvavia$scope$";

    final ClassNode owner;
    final MethodNode wrapper;
    final MethodNode inner;

    private MethodScopeTarget(ClassNode owner, MethodNode wrapper, MethodNode inner) {
        this.owner = owner;
        this.wrapper = wrapper;
        this.inner = inner;
    }

    static MethodScopeTarget extract(ClassNode owner, MethodScopeDefinition definition) {
        MethodNode wrapper = findTarget(owner, definition);
        validate(owner, wrapper, definition);
        return new MethodScopeTarget(owner, wrapper, moveBody(owner, wrapper));
    }

    private static MethodNode findTarget(ClassNode owner, MethodScopeDefinition definition) {
        for (MethodNode method : owner.methods) {
            if (method.name.equals(definition.targetName) && method.desc.equals(definition.targetDesc)) {
                return method;
            }
        }
        // Matching uses the name and descriptor recorded at injection time, so a target whose name
        // or descriptor changed before export is not found and fails here.
        throw invalid(definition, "@MethodScope target disappeared before final application: "
                + definition.targetName + definition.targetDesc);
    }

    private static void validate(ClassNode owner, MethodNode method, MethodScopeDefinition definition) {
        // Names starting with < are the constructor <init> and the static initializer <clinit>.
        if (method.name.startsWith("<")) {
            throw invalid(definition, "@MethodScope cannot target an initializer");
        }
        // Native and abstract methods have no body to move.
        if ((method.access & (Opcodes.ACC_NATIVE | Opcodes.ACC_ABSTRACT)) != 0) {
            throw invalid(definition, "@MethodScope cannot target a native or abstract method");
        }
        if ((owner.access & Opcodes.ACC_INTERFACE) != 0) {
            throw invalid(definition, "@MethodScope does not support interface targets");
        }
        // Any policy other than SUPPRESS_EXIT fails here.
        if (definition.exceptionPolicy != ExceptionPolicy.SUPPRESS_EXIT) {
            throw invalid(definition, "Unsupported @MethodScope exception policy");
        }
    }

    private static MethodNode moveBody(ClassNode owner, MethodNode wrapper) {
        // Only static and strict carry over, so the inner method is static exactly when the
        // wrapper is and keeps the same local layout; for example a public static target yields a
        // private synthetic static inner method.
        int innerAccess = Opcodes.ACC_PRIVATE
                | Opcodes.ACC_SYNTHETIC
                | (wrapper.access & (Opcodes.ACC_STATIC | Opcodes.ACC_STRICT));
        // Declared exceptions are copied into an array because the constructor takes one; null
        // stays null.
        String[] exceptions = wrapper.exceptions == null
                ? null
                : wrapper.exceptions.toArray(new String[0]);
        MethodNode inner = new MethodNode(
                Opcodes.ASM9,
                innerAccess,
                uniqueInnerName(owner, wrapper),
                wrapper.desc,
                null,
                exceptions);

        // Code must be transferred before resetWrapper replaces the wrapper's fields, or the body
        // would be lost; the inner method joins the class only once it holds the code.
        transferCode(wrapper, inner);
        resetWrapper(wrapper);
        owner.methods.add(inner);
        return inner;
    }

    private static void transferCode(MethodNode wrapper, MethodNode inner) {
        inner.instructions = wrapper.instructions;
        // resetLabels clears the ASM Label cached in each LabelNode so the moved list can be
        // written again as part of the new method.
        inner.instructions.resetLabels();
        inner.tryCatchBlocks = wrapper.tryCatchBlocks;
        inner.localVariables = wrapper.localVariables;
        inner.visibleLocalVariableAnnotations = wrapper.visibleLocalVariableAnnotations;
        inner.invisibleLocalVariableAnnotations = wrapper.invisibleLocalVariableAnnotations;
        // The stack and locals sizes stay valid because the descriptor, and with it the argument
        // layout, is unchanged.
        inner.maxStack = wrapper.maxStack;
        inner.maxLocals = wrapper.maxLocals;
    }

    private static void resetWrapper(MethodNode wrapper) {
        wrapper.instructions = new InsnList();
        // An empty list rather than null, so code that later adds handlers to the wrapper finds a
        // list.
        wrapper.tryCatchBlocks = new ArrayList<TryCatchBlockNode>();
        wrapper.localVariables = null;
        wrapper.visibleLocalVariableAnnotations = null;
        wrapper.invisibleLocalVariableAnnotations = null;
        wrapper.maxStack = 0;
        wrapper.maxLocals = 0;
    }

    private static String uniqueInnerName(ClassNode owner, MethodNode target) {
        // The name is the target name, the prefix and a counter. For example,
        // run$telvavia$scope$0, then ...$1 if a method with that name and descriptor already
        // exists.
        String base = target.name + INNER_PREFIX;
        int suffix = 0;
        // Terminates because each clash matches a distinct existing method and the class has only
        // finitely many.
        while (true) {
            String candidate = base + suffix;
            if (!hasMethod(owner, candidate, target.desc)) {
                return candidate;
            }
            suffix++;
        }
    }

    private static boolean hasMethod(ClassNode owner, String name, String descriptor) {
        for (MethodNode method : owner.methods) {
            if (method.name.equals(name) && method.desc.equals(descriptor)) {
                return true;
            }
        }
        return false;
    }

    private static RuntimeException invalid(MethodScopeDefinition definition, String message) {
        InjectionInfo info = definition.getInfo();
        // Without a live injection info the failure is a plain IllegalArgumentException, since
        // InvalidInjectionException needs the info.
        return info == null
                ? new IllegalArgumentException(message)
                : new InvalidInjectionException(info, message);
    }
}

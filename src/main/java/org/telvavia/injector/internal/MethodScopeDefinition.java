/*
 * Captures what a final @MethodScope rewrite needs after injection has finished. This is the
 * target's name and descriptor, each handler's name, descriptor and access, the token type and the
 * settings. The Builder collects method nodes during injection, and the constructor copies out
 * only these plain values, so the definition can wait in the queue until export.
 */
package org.telvavia.injector.internal;

import java.lang.ref.WeakReference;

import org.telvavia.injector.ExceptionPolicy;
import org.objectweb.asm.Type;
import org.objectweb.asm.tree.MethodNode;
import org.spongepowered.asm.mixin.injection.struct.InjectionInfo;

final class MethodScopeDefinition {
    /**
     * Held weakly, so a queued definition does not keep the injection info alive; getInfo may then
     * return null, and callers such as MethodScopeTarget.invalid must handle that.
     */
    private final WeakReference<InjectionInfo> info;
    final String targetName;
    final String targetDesc;
    final Handler enter;
    final Handler exit;
    final Type tokenType;
    final int capturedArgs;
    final boolean skipExitOnNull;
    final ExceptionPolicy exceptionPolicy;

    private MethodScopeDefinition(Builder builder) {
        this.info = new WeakReference<InjectionInfo>(builder.info);
        this.targetName = builder.target.name;
        this.targetDesc = builder.target.desc;
        this.enter = Handler.from(builder.enter);
        this.exit = Handler.from(builder.exit);
        // The token type is the enter handler's return type; for example an enter descriptor
        // (I)Ljava/lang/String; gives String.
        this.tokenType = Type.getReturnType(builder.enter.desc);
        this.capturedArgs = builder.capturedArgs;
        this.skipExitOnNull = builder.settings.skipExitOnNull;
        this.exceptionPolicy = builder.settings.exceptionPolicy;
    }

    InjectionInfo getInfo() {
        return this.info.get();
    }

    static Builder builder() {
        return new Builder();
    }

    static final class Builder {
        private InjectionInfo info;
        private MethodNode target;
        private MethodNode enter;
        private MethodNode exit;
        private int capturedArgs;
        private MethodScopeSettings settings;

        Builder info(InjectionInfo info) {
            this.info = info;
            return this;
        }

        Builder target(MethodNode target) {
            this.target = target;
            return this;
        }

        Builder enter(MethodNode enter, int capturedArgs) {
            this.enter = enter;
            this.capturedArgs = capturedArgs;
            return this;
        }

        Builder exit(MethodNode exit) {
            this.exit = exit;
            return this;
        }

        Builder settings(MethodScopeSettings settings) {
            this.settings = settings;
            return this;
        }

        MethodScopeDefinition build() {
            // info is not checked here, so a built definition may return null from getInfo even
            // while nothing has been collected.
            if (this.target == null || this.enter == null || this.exit == null || this.settings == null) {
                throw new IllegalStateException("Incomplete @MethodScope definition");
            }
            return new MethodScopeDefinition(this);
        }
    }

    static final class Handler {
        final String name;
        final String desc;
        final int access;

        Handler(String name, String desc, int access) {
            this.name = name;
            this.desc = desc;
            this.access = access;
        }

        /**
         * Copies only name, descriptor and access; later changes to the method node are not seen
         * by the handler.
         */
        static Handler from(MethodNode method) {
            return new Handler(method.name, method.desc, method.access);
        }
    }
}

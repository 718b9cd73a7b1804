/*
 * Validates the target during Mixin's sanity check and, instead of editing code at the injection
 * point, turns the target into a MethodScopeDefinition. That definition is queued for the class,
 * and the actual rewrite happens later at export.
 */
package org.telvavia.injector.internal;

import java.util.List;

import org.spongepowered.asm.mixin.injection.InjectionPoint;
import org.spongepowered.asm.mixin.injection.code.Injector;
import org.spongepowered.asm.mixin.injection.struct.InjectionInfo;
import org.spongepowered.asm.mixin.injection.struct.InjectionNodes;
import org.spongepowered.asm.mixin.injection.struct.Target;

final class MethodScopeInjector extends Injector {
    private final MethodScopeSettings settings;

    MethodScopeInjector(InjectionInfo info, MethodScopeSettings settings) {
        super(info, "@MethodScope");
        this.settings = settings;
    }

    @Override
    protected void sanityCheck(Target target, List<InjectionPoint> injectionPoints) {
        super.sanityCheck(target, injectionPoints);
        new MethodScopeValidator(this.info, target).validateTarget();
    }

    @Override
    protected void inject(Target target, InjectionNodes.InjectionNode node) {
        MethodScopeDefinition definition = new MethodScopeValidator(this.info, target).createDefinition(this.methodNode, this.settings);
        // Records a handler invocation so Mixin's injection count checks pass, even though no call
        // to the handler is inserted at this point.
        this.info.addCallbackInvocation(this.methodNode);
        MethodScopeApplicatorExtension.offer(target.classNode, definition);
    }
}

/*
 * Applies one queued definition by splitting the target into wrapper and inner methods, then
 * writing new wrapper code.
 */
package org.telvavia.injector.internal;

import org.objectweb.asm.tree.ClassNode;

final class MethodScopeTransformer {
    private MethodScopeTransformer() {
    }

    static void apply(ClassNode owner, MethodScopeDefinition definition) {
        MethodScopeTarget target = MethodScopeTarget.extract(owner, definition);
        new MethodScopeWrapperWriter(target, definition).write();
    }
}

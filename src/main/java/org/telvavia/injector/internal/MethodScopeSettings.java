/*
 * Carries the parsed @MethodScope annotation values from MethodScopeInjectionInfo to the validator
 * that builds each definition; every field is final and set once.
 */
package org.telvavia.injector.internal;

import org.telvavia.injector.ExceptionPolicy;

final class MethodScopeSettings {
    final String exitName;
    final boolean skipExitOnNull;
    final ExceptionPolicy exceptionPolicy;

    MethodScopeSettings(String exitName, boolean skipExitOnNull, ExceptionPolicy exceptionPolicy) {
        this.exitName = exitName;
        this.skipExitOnNull = skipExitOnNull;
        this.exceptionPolicy = exceptionPolicy;
    }
}

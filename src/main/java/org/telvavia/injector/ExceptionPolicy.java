/*
 * Names the exception policies a method scope may declare; SUPPRESS_EXIT is the sole constant.
 */
package org.telvavia.injector;

public enum ExceptionPolicy {
    SUPPRESS_EXIT
}

// Stand-in for the IDE platform's ControlFlowException: marks exceptions that steer control flow and are not logged as errors.
package com.intellij.openapi.diagnostic;

public interface ControlFlowException {
}

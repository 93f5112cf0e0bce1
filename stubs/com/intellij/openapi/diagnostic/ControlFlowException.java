// Stand-in for the IDE platform's marker of exceptions that steer control flow (the host's is not available here).
package com.intellij.openapi.diagnostic;

public interface ControlFlowException {
}

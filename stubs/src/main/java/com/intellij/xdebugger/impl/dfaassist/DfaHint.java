// Stand-in for the IDE platform's DfaHint: the value the debugger's data-flow assist shows beside a condition.
package com.intellij.xdebugger.impl.dfaassist;

public enum DfaHint {
  NONE, TRUE, FALSE
}

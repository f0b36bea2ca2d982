// Stand-in for the IDE platform's EvaluationMode: whether the debugger's evaluate box takes one expression or a block.
package com.intellij.xdebugger.evaluation;

public enum EvaluationMode {
  EXPRESSION,
  CODE_FRAGMENT
}

// Stand-in for the IDE platform's XDebuggerEvaluator: evaluates expressions in a suspended debug session.
package com.intellij.xdebugger.evaluation;

import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.frame.XValue;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class XDebuggerEvaluator {
  /** Receives the result of one evaluation. */
  public interface XEvaluationCallback {
    void evaluated(@NotNull XValue result);

    void errorOccurred(@NotNull String errorMessage);
  }

  public abstract void evaluate(@NotNull String expression, @NotNull XEvaluationCallback callback, @Nullable XSourcePosition expressionPosition);

  /** The text range of the expression to evaluate at the offset (for value tooltips); none by default. */
  public com.intellij.openapi.util.TextRange getExpressionRangeAtOffset(com.intellij.openapi.project.Project project,
                                                                       com.intellij.openapi.editor.Document document,
                                                                       int offset, boolean sideEffectsAllowed) {
    return null;
  }

  public boolean isCodeFragmentEvaluationSupported() {
    return true;
  }
}

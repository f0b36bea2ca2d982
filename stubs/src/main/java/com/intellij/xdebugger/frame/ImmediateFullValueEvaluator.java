// Stand-in for the IDE platform's ImmediateFullValueEvaluator: a full-value evaluator whose value is already known.
package com.intellij.xdebugger.frame;

import org.jetbrains.annotations.NotNull;

public class ImmediateFullValueEvaluator extends XFullValueEvaluator {
  private final String myFullValue;

  public ImmediateFullValueEvaluator(@NotNull String fullValue) {
    myFullValue = fullValue;
  }

  @Override
  public void startEvaluation(@NotNull XFullValueEvaluationCallback callback) {
    callback.evaluated(myFullValue);
  }
}

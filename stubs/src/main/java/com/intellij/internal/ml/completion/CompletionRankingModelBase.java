// Stand-in for the IDE platform's CompletionRankingModelBase: a completion ranking model over its metadata.
package com.intellij.internal.ml.completion;

import com.intellij.internal.ml.DecisionFunction;
import com.intellij.internal.ml.ModelMetadata;

public abstract class CompletionRankingModelBase implements DecisionFunction {
  protected final ModelMetadata myMetadata;

  protected CompletionRankingModelBase(ModelMetadata metadata) {
    myMetadata = metadata;
  }
}

// Stand-in for the IDE platform's ML DecisionFunction: a model that scores a feature vector.
package com.intellij.internal.ml;

public interface DecisionFunction {
  double predict(double[] features);
}

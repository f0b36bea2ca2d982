// Stand-in for the IDE platform's MLFeatureValue: one value of a completion ranking feature.
package com.intellij.codeInsight.completion.ml;

public final class MLFeatureValue {
  private final Object myValue;

  private MLFeatureValue(Object value) {
    myValue = value;
  }

  /** A value that is one of a fixed set of categories. */
  public static <T extends Enum<T>> MLFeatureValue categorical(T value) {
    return new MLFeatureValue(value);
  }

  public Object getValue() {
    return myValue;
  }
}

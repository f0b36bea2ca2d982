// Stand-in for the IDE platform's ContextFeatureProvider: features of the completion context that ranking uses.
package com.intellij.codeInsight.completion.ml;

import com.intellij.codeInsight.lookup.Lookup;
import java.util.Map;

public interface ContextFeatureProvider {
  String getName();

  Map<String, MLFeatureValue> calculateFeatures(Lookup lookup);
}

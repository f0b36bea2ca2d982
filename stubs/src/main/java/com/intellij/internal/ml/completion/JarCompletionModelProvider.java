// Stand-in for the IDE platform's JarCompletionModelProvider: a language's completion ranking model read from a resource folder.
package com.intellij.internal.ml.completion;

import com.intellij.internal.ml.DecisionFunction;
import com.intellij.internal.ml.ModelMetadata;
import com.intellij.lang.Language;

public abstract class JarCompletionModelProvider {
  private final String myDisplayName;
  private final String myResourceDirectory;

  protected JarCompletionModelProvider(String displayName, String resourceDirectory) {
    myDisplayName = displayName;
    myResourceDirectory = resourceDirectory;
  }

  protected abstract DecisionFunction createModel(ModelMetadata metadata);

  public abstract boolean isEnabledByDefault();

  public abstract boolean isLanguageSupported(Language language);
}

// Stand-in for the IDE platform's DelegatingFormattingModelBuilder: a model builder that may leave its text to the host language's formatter.
package com.intellij.formatting;

import com.intellij.psi.PsiElement;

public interface DelegatingFormattingModelBuilder extends FormattingModelBuilder {
  boolean dontFormatMyModel();

  default boolean dontFormatMyModel(PsiElement element) {
    return dontFormatMyModel();
  }
}

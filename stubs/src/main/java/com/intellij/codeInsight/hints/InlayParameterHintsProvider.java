// Stand-in for the IDE platform's InlayParameterHintsProvider: gives the parameter name hints shown inside calls.
package com.intellij.codeInsight.hints;

import com.intellij.psi.PsiElement;

import java.util.List;
import java.util.Set;

public interface InlayParameterHintsProvider {
  List<InlayInfo> getParameterHints(PsiElement element);

  HintInfo getHintInfo(PsiElement element);

  Set<String> getDefaultBlackList();

  default List<Option> getSupportedOptions() {
    return List.of();
  }

  default String getBlacklistExplanationHTML() {
    return "";
  }

  /** The text shown for a hint: the name followed by a colon. */
  default String getInlayPresentation(String inlayText) {
    return inlayText + ":";
  }
}

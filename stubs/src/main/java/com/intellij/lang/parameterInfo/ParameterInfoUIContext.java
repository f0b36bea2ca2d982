// Stand-in for the IDE platform's ParameterInfoUIContext: one row of a parameter-info popup.
package com.intellij.lang.parameterInfo;

import com.intellij.psi.PsiElement;

import java.awt.Color;

public interface ParameterInfoUIContext {
  String setupUIComponentPresentation(String text, int highlightStartOffset, int highlightEndOffset, boolean isDisabled,
                                      boolean strikeout, boolean isDisabledBeforeHighlight, Color background);

  boolean isUIComponentEnabled();

  void setUIComponentEnabled(boolean enabled);

  int getCurrentParameterIndex();

  PsiElement getParameterOwner();

  Color getDefaultParameterColor();
}

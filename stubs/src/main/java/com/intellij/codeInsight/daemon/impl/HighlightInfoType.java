// Stand-in for the IDE platform's HighlightInfoType: the kind of a highlight, with its severity and colour key.
package com.intellij.codeInsight.daemon.impl;

import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.editor.colors.TextAttributesKey;
import com.intellij.psi.PsiElement;

public interface HighlightInfoType {
  HighlightInfoType INFORMATION = new HighlightInfoTypeImpl(HighlightSeverity.INFORMATION, null);
  HighlightInfoType UNUSED_SYMBOL =
    new HighlightInfoTypeImpl(HighlightSeverity.WARNING, TextAttributesKey.createTextAttributesKey("NOT_USED_ELEMENT_ATTRIBUTES"));

  HighlightSeverity getSeverity(PsiElement psiElement);

  TextAttributesKey getAttributesKey();

  class HighlightInfoTypeImpl implements HighlightInfoType {
    private final HighlightSeverity mySeverity;
    private final TextAttributesKey myAttributesKey;

    public HighlightInfoTypeImpl(HighlightSeverity severity, TextAttributesKey attributesKey) {
      mySeverity = severity;
      myAttributesKey = attributesKey;
    }

    @Override
    public HighlightSeverity getSeverity(PsiElement psiElement) {
      return mySeverity;
    }

    @Override
    public TextAttributesKey getAttributesKey() {
      return myAttributesKey;
    }
  }
}

// Stand-in for the IDE platform's PsiElementRenderingInfo: how an element is shown in a list of targets.
package com.intellij.ide.util;

import com.intellij.psi.PsiElement;

public interface PsiElementRenderingInfo<T extends PsiElement> {
  String getPresentableText(T element);

  /** Text shown beside the element, such as where it lives; none by default. */
  default String getContainerText(T element) {
    return null;
  }
}

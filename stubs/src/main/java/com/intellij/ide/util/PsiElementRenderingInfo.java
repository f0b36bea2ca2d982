// Stand-in for the IDE platform's PsiElementRenderingInfo: how an element is shown in a list of targets.
package com.intellij.ide.util;

import com.intellij.platform.backend.presentation.TargetPresentation;
import com.intellij.psi.PsiElement;

public interface PsiElementRenderingInfo<T extends PsiElement> {
  String getPresentableText(T element);

  /** Text shown beside the element, such as where it lives; none by default. */
  default String getContainerText(T element) {
    return null;
  }

  /** The presentation of an element: its text, and its container text as the location. */
  static <T extends PsiElement> TargetPresentation targetPresentation(T element, PsiElementRenderingInfo<? super T> info) {
    return TargetPresentation.builder(info.getPresentableText(element)).locationText(info.getContainerText(element)).presentation();
  }
}

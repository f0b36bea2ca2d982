// Stand-in for the IDE platform's NavigatablePsiElement: an element one can go to: its file opens at its offset.
package com.intellij.psi;

import com.intellij.navigation.NavigationItem;

public interface NavigatablePsiElement extends PsiElement, NavigationItem {
  @Override
  default void navigate(boolean requestFocus) {
    com.intellij.platform.backend.navigation.NavigationRequest request = navigationRequest();
    if (request != null) new com.intellij.openapi.fileEditor.OpenFileDescriptor(getProject(), request.getFile(), request.getOffset()).navigate(requestFocus);
  }

  @Override
  default boolean canNavigate() {
    return navigationRequest() != null;
  }
}

// Stand-in for the IDE platform's NavigatablePsiElement: an element one can go to.
package com.intellij.psi;

import com.intellij.navigation.NavigationItem;

public interface NavigatablePsiElement extends PsiElement, NavigationItem {
}

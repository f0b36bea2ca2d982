// Stand-in for the IDE platform's FakePsiElement: a PSI element that stands for something outside any file.
package com.intellij.psi.impl;

import com.intellij.psi.PsiElement;

public abstract class FakePsiElement implements PsiElement {
}

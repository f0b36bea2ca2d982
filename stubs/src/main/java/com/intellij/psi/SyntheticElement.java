// Stand-in for the IDE platform's SyntheticElement: marks an element that stands in no file's text.
package com.intellij.psi;

public interface SyntheticElement extends PsiElement {
}

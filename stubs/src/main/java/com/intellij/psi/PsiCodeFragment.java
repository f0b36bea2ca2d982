// Stand-in for the IDE platform's PsiCodeFragment: a piece of code parsed in the context of an element.
package com.intellij.psi;

public interface PsiCodeFragment extends PsiFile {
}

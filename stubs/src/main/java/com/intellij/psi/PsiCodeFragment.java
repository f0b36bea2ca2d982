// Stand-in for the IDE platform's PsiCodeFragment: a piece of code parsed on its own, with a context element.
package com.intellij.psi;

public interface PsiCodeFragment extends PsiFile {
}

// Stand-in for the IDE platform's RegExpBoundary: an element of a parsed regular expression.
package org.intellij.lang.regexp.psi;

import com.intellij.psi.PsiElement;

public interface RegExpBoundary extends PsiElement {
}

// Stand-in for the IDE platform's RegExpElement: an element of a parsed regular expression.
package org.intellij.lang.regexp.psi;

import com.intellij.psi.PsiElement;

public interface RegExpElement extends PsiElement {
}

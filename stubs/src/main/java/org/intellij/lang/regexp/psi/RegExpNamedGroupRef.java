// Stand-in for the IDE platform's RegExpNamedGroupRef: an element of a parsed regular expression.
package org.intellij.lang.regexp.psi;

import com.intellij.psi.PsiElement;

public interface RegExpNamedGroupRef extends PsiElement {
}

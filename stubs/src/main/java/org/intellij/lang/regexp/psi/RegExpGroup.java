// Stand-in for the IDE platform's RegExpGroup: an element of a parsed regular expression.
package org.intellij.lang.regexp.psi;

import com.intellij.psi.PsiElement;

public interface RegExpGroup extends PsiElement {
}

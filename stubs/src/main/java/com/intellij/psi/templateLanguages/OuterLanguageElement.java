// Stand-in for the IDE platform's OuterLanguageElement: a piece of a template file that belongs to the other language.
package com.intellij.psi.templateLanguages;

import com.intellij.psi.PsiElement;

public interface OuterLanguageElement extends PsiElement {
}

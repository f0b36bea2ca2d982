// Stand-in for the CSS plugin's CssElement: any element of a CSS tree.
package com.intellij.psi.css;

import com.intellij.psi.PsiElement;

public interface CssElement extends PsiElement {
}

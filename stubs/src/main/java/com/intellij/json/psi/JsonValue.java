// Stand-in for the IDE platform's JsonValue: any JSON value in the PSI tree.
package com.intellij.json.psi;

import com.intellij.psi.PsiElement;

public interface JsonValue extends PsiElement {
}

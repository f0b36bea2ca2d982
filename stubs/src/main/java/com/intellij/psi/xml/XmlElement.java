// Stand-in for the IDE platform's XmlElement: any node of an XML PSI tree.
package com.intellij.psi.xml;

import com.intellij.psi.PsiElement;

public interface XmlElement extends PsiElement {
}

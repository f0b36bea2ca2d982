// Stand-in for the IDE platform's XmlRecursiveElementVisitor: walks a tree and calls visitXmlTag on each tag.
package com.intellij.psi;

import com.intellij.psi.xml.XmlTag;

import org.jetbrains.annotations.NotNull;

public abstract class XmlRecursiveElementVisitor extends PsiRecursiveElementVisitor {
  @Override
  public void visitElement(PsiElement element) {
    if (element instanceof XmlTag tag) {
      visitXmlTag(tag);
    }
    else {
      super.visitElement(element);
    }
  }

  /** Visits the tag; the default goes on into its children. */
  public void visitXmlTag(@NotNull XmlTag tag) {
    super.visitElement(tag);
  }
}

// Stand-in for the IDE platform's PsiElementVisitor: a visitor over PSI elements.
package com.intellij.psi;

/**
 * Unlike the platform's visitor, this stub has no visitDirectory or visitPlainText.
 */
public abstract class PsiElementVisitor {
  public static final PsiElementVisitor EMPTY_VISITOR = new PsiElementVisitor() {
  };

  public void visitElement(PsiElement element) {
  }

  public void visitFile(PsiFile file) {
    visitElement(file);
  }

  public void visitWhiteSpace(PsiWhiteSpace space) {
    visitElement(space);
  }

  public void visitComment(PsiComment comment) {
    visitElement(comment);
  }

  public void visitErrorElement(PsiErrorElement element) {
    visitElement(element);
  }
}

/*
 * Wraps a run of selected PHP statements in a new statement parsed from a text template.
 * surroundElements builds that statement with createStatement, inserts it after the last selected
 * element, and moves the selected elements into the container that getInsertInto picks. It then
 * runs the postProcess hook, reformats the new statement's range and returns the selection range
 * the subclass computes. Subclasses supply the template, the container, the post-processing and
 * the selection range by overriding these hooks.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.lang.ASTNode;
import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Statement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

abstract class PhpStatementSurrounder<T extends PsiElement> implements Surrounder {
  @Override
  public boolean isApplicable(@NotNull final PsiElement[] psiElements) {
    for (final PsiElement element : psiElements) {
      if (PhpLangUtil.isShortEchoTagStatement(element) || PhpPsiUtil.isOfType(element, PhpElementTypes.CASE, PhpElementTypes.CASE_DEFAULT)) {
        return false;
      }
    }
    // An empty array is accepted. Otherwise a selection that starts with a closing brace or ends
    // with an opening brace is rejected; the variable named second holds the last element's type.
    if (psiElements.length > 0) {
      final IElementType firstElementType = psiElements[0].getNode().getElementType();
      final IElementType secondElementType = psiElements[psiElements.length - 1].getNode().getElementType();
      if (firstElementType == PhpTokenTypes.chRBRACE || secondElementType == PhpTokenTypes.chLBRACE) {
        return false;
      }
    }
    return true;
  }

  @Override
  public TextRange surroundElements(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiElement[] psiElements)
    throws IncorrectOperationException {
    return surroundElements(project, psiElements);
  }

  public TextRange surroundElements(@NotNull final Project project, @NotNull final PsiElement[] psiElements) {
    final T statement = createStatement(project, psiElements);

    // The new statement becomes the next sibling of the last selected element, so it sits where
    // the selection was once the elements are moved out.
    final PsiElement lastElement = psiElements[psiElements.length - 1];
    final PsiElement parent = lastElement.getParent();
    final T newMethodCall = (T)parent.addAfter(statement, lastElement);

    final PsiElement insertInto = getInsertInto(newMethodCall);
    // This child is taken once, before the loop, and is a fixed anchor: every copy goes in front
    // of it, so the order holds. Selecting A then B gives A, B, then the anchor.
    final PsiElement lastChild = insertInto.getLastChild();
    for (PsiElement element : psiElements) {
      // Whitespace is neither moved nor deleted. Every other element is copied, deleted, and its
      // copy inserted.
      if (!(element instanceof PsiWhiteSpace)) {
        PsiElement copy = element.copy();
        element.delete();
        insertInto.addBefore(copy, lastChild);
      }
    }

    postProcess(newMethodCall);

    // The pointer is taken before formatting, which can replace the element; it still resolves to
    // the rewritten statement afterwards.
    final SmartPsiElementPointer<T> newMethodCallPointer = SmartPointerManager.getInstance(project).createSmartPsiElementPointer(newMethodCall);
    final PsiFile file = newMethodCall.getContainingFile();
    final PsiDocumentManager documentManager = PsiDocumentManager.getInstance(project);
    final Document document = documentManager.getDocument(file);

    if (document != null) {
      // The marker follows the statement's offsets through postponed formatting, so the reformat
      // covers its current text. It is disposed in finally even if formatting throws.
      final RangeMarker marker = document.createRangeMarker(newMethodCall.getTextRange());
      try {
        PostprocessReformattingAspect.getInstance(project).doPostponedFormatting(file.getViewProvider());
        final CodeStyleManager codeStyleManager = CodeStyleManager.getInstance(project);
        codeStyleManager.reformatText(file, marker.getStartOffset(), marker.getEndOffset());
      }
      finally {
        marker.dispose();
      }

      // Committing brings the PSI back in step with the reformatted text before the selection
      // range is read from it.
      if (documentManager.isUncommited(document)) {
        documentManager.commitDocument(document);
      }
    }

    return getSurroundSelectionRange(newMethodCallPointer.getElement());
  }

  @NotNull
  protected T createStatement(@NotNull Project project, @NotNull PsiElement[] psiElements) {
    // The cast is unchecked, so the template must parse to a statement of type T.
    final Statement statement = PhpPsiElementFactory.createStatement(project, getStatementTemplate(project, psiElements));
    return (T)statement;
  }

  @NonNls
  protected String getStatementTemplate(Project project, PsiElement[] psiElements) {
    return getStatementTemplate(project, psiElements[0]);
  }

  protected PsiElement getInsertInto(T statement) {
    return getInsertIntoNode(statement.getNode()).getPsi();
  }

  // The node-based forms that the statement surrounders of the older base implement (template for the first selected
  // element, the node to insert into, the range from the statement's node); each pair's forms call each other, so a
  // surrounder implements one of them.
  @NonNls
  protected String getStatementTemplate(Project project, PsiElement context) {
    return getStatementTemplate(project, new PsiElement[]{context});
  }

  protected ASTNode getInsertIntoNode(ASTNode statementNode) {
    return getInsertInto((T)statementNode.getPsi()).getNode();
  }

  protected TextRange getSurroundSelectionRange(ASTNode statementNode) {
    return getSurroundSelectionRange((T)statementNode.getPsi());
  }

  protected void postProcess(T statement) {
  }

  protected TextRange getSurroundSelectionRange(T methodCall) {
    return getSurroundSelectionRange(methodCall.getNode());
  }
}

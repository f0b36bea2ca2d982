/*
 * Wraps a run of selected PHP statements in a new statement parsed from a template that each
 * subclass supplies. isApplicable turns down selections that hold a short echo tag statement,
 * start with a closing brace or end with an opening brace. surroundElements parses the template in
 * a scratch file and places the new statement right after the last selected element. It then moves
 * copies of the selected nodes into the node the subclass names and formats the result. It returns
 * the range that the subclass picks. Subclasses provide the template, the node to insert into and
 * the final range, and the hooks are called in that order.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.lang.ASTNode;
import com.intellij.lang.surroundWith.Surrounder;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.GroupStatement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

abstract class PhpStatementSurrounder implements Surrounder {

  /**
   * Any short echo tag statement in the selection makes it ineligible. An empty array skips both
   * checks and is accepted.
   */
  public boolean isApplicable(@NotNull PsiElement[] elements) {
    for (PsiElement element : elements) {
      if (PhpLangUtil.isShortEchoTagStatement(element)) {
        return false;
      }
    }
    if (elements.length > 0) {
      IElementType firstType = elements[0].getNode().getElementType();
      IElementType lastType = elements[elements.length - 1].getNode().getElementType();
      // A selection that starts with '}' or ends with '{' would carry only one brace of a pair
      // into the new statement.
      if (firstType == PhpTokenTypes.chRBRACE || lastType == PhpTokenTypes.chLBRACE) {
        return false;
      }
    }
    return true;
  }

  public TextRange surroundElements(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement[] elements)
    throws IncorrectOperationException {
    // Generate statement string.

    final PsiFile dummyFile =
      PsiFileFactory.getInstance(project).createFileFromText("dummpy.php", "<?\n" + getStatementTemplate(project, elements[0]));
    // Only the first statement of the scratch file's first group is used, so the template text
    // must parse to at least one statement.
    final PsiElement statementElement = ((GroupStatement)dummyFile.getChildren()[0]).getStatements()[0];
    final ASTNode insertedNode = statementElement.getNode();
    assert insertedNode != null;

    final PsiElement lastElement = elements[elements.length - 1];
    final PsiElement container = lastElement.getParent();
    final ASTNode prevNode = lastElement.getNode();
    assert prevNode != null;

    final ASTNode containerNode = container.getNode();
    assert containerNode != null;

    // The anchor is the node after the last selected element, so the new statement lands just
    // after the selection. When that element has no next sibling the anchor is null, and addChild
    // appends at the end.
    containerNode.addChild(insertedNode, prevNode.getTreeNext());

    final ASTNode insertInto = getInsertIntoNode(insertedNode);
    // The anchor is read once, before the loop. Each moved copy therefore goes in ahead of the
    // same last child, and the selection keeps its order.
    final ASTNode insertBefore = insertInto.getLastChildNode();

    // Add parented nodes.
    for (int i = 0; i < elements.length; i++) {
      final PsiElement element = elements[i];
      final ASTNode childNode = element.getNode();

      if (childNode != null) {
        // The copy is taken first because removeChild detaches the original node.
        ASTNode childNodeCopy = childNode.copyElement();
        // Removal is requested from the container that holds the original node.
        containerNode.removeChild(childNode);
        insertInto.addChild(childNodeCopy, insertBefore);
      }
    }

    // Ensure automatic formatting.
    PostprocessReformattingAspect.getInstance(project).doPostponedFormatting(statementElement.getContainingFile().getViewProvider());
    final CodeStyleManager csManager = CodeStyleManager.getInstance(project);
    csManager.reformat(statementElement);

    PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
    Document doc = manager.getDocument(statementElement.getContainingFile());
    // The document is committed only when it has uncommitted changes, so PSI and text agree before
    // the range is computed.
    if (doc != null && manager.isUncommited(doc)) {
      manager.commitDocument(doc);
    }

    // Set range for the end.
    return getSurroundSelectionRange(insertedNode);
  }

  /**
   * The returned text is parsed after a "<?\n" prefix. The context is the first selected element.
   */
  @NonNls
  protected abstract String getStatementTemplate(Project project, PsiElement context);

  protected abstract ASTNode getInsertIntoNode(ASTNode statementNode);

  protected abstract TextRange getSurroundSelectionRange(ASTNode statementNode);
}

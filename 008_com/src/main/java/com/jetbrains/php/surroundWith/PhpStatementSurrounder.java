/*
 * Base for surrounders that wrap the selected PHP elements in a statement built from a text
 * template. surroundElements parses the template in a scratch file and inserts the resulting
 * statement after the last selected element. It then moves copies of the selection into the node
 * chosen by getInsertIntoNode, reformats and commits the document. Last, it asks
 * getSurroundSelectionRange for the caret range. Subclasses supply the three hooks, and the range
 * hook runs last, so it may still edit the tree.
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
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

abstract class PhpStatementSurrounder implements Surrounder {

  /**
   * Rejects any selection that holds a short echo tag statement or a switch case or default label.
   */
  public boolean isApplicable(@NotNull PsiElement[] elements) {

    for (PsiElement element : elements) {
      if (PhpLangUtil.isShortEchoTagStatement(element) || PhpPsiUtil.isOfType(element, PhpElementTypes.CASE, PhpElementTypes.CASE_DEFAULT))
        return false;
    }

    // A selection that starts on a closing brace or ends on an opening brace would split a block,
    // so it is refused; an empty selection passes this check.
    if (elements.length > 0) {
      IElementType first = elements[0].getNode().getElementType();
      IElementType last = elements[elements.length - 1].getNode().getElementType();
      if (first == PhpTokenTypes.chRBRACE || last == PhpTokenTypes.chLBRACE)
        return false;
    }

    return true;
  }

  public TextRange surroundElements(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement[] elements)
    throws IncorrectOperationException {

    // elements[0] is the insertion point handed to the template, so an empty array fails here.
    final PsiFile dummyFile = PsiFileFactory.getInstance(project).createFileFromText("dummpy.php", "<?\n" + getStatementTemplate(project, elements[0]));
    final PsiElement parentStatement = ((GroupStatement) dummyFile.getChildren()[0]).getStatements()[0];

    final ASTNode statementNode = parentStatement.getNode();
    assert statementNode != null;

    final PsiElement lastElement = elements[elements.length - 1];
    final PsiElement parent = lastElement.getParent();
    final ASTNode lastNode = lastElement.getNode();
    assert lastNode != null;

    final ASTNode parentNode = parent.getNode();
    assert parentNode != null;
    // The new statement goes right after the last element before any element is removed, so its
    // place does not depend on the nodes being moved.
    parentNode.addChild(statementNode, lastNode.getTreeNext());

    final ASTNode insertIntoNode = getInsertIntoNode(statementNode);
    // Each moved copy is added before this last child (a closing brace for brace bodies), so the
    // original order holds: a selection a, b gives a, b, }.
    final ASTNode positionNode = insertIntoNode.getLastChildNode();
    
    for (PsiElement next : elements) {
      ASTNode nextNode = next.getNode();
      if (nextNode != null) {
        ASTNode copyNext = nextNode.copyElement();
        // The copy is taken before the original is removed from its old parent.
        parentNode.removeChild(nextNode);
        insertIntoNode.addChild(copyNext, positionNode);
      }
    }

    final PsiFile file = parentStatement.getContainingFile();
    PostprocessReformattingAspect.getInstance(project).doPostponedFormatting(file.getViewProvider());
    final CodeStyleManager csManager = CodeStyleManager.getInstance(project);
    csManager.reformat(parentStatement);

    PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
    final Document document = manager.getDocument(file);
    // The document is committed so its text matches the changed tree before the subclass computes
    // offsets from the node.
    if (document != null && manager.isUncommited(document)) {
      manager.commitDocument(document);
    }

    // Called after the reformat and commit, so the offsets reflect the final layout.
    return getSurroundSelectionRange(statementNode);
  }

  @NonNls
  protected abstract String getStatementTemplate(Project project, PsiElement insertionPoint);

  protected abstract ASTNode getInsertIntoNode(ASTNode statementNode);

  protected abstract TextRange getSurroundSelectionRange(ASTNode statementNode);
}

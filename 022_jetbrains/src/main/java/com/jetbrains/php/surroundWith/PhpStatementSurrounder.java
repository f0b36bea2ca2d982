/*
 * Base for the statement surrounders. isApplicable rejects selections that cannot be wrapped.
 * surroundElements parses the subclass's template after a `<?\n` opening tag and places the parsed
 * statement after the last selected element. It then moves copies of the selected nodes into the
 * node named by getInsertIntoNode. Next it reformats the new statement and commits the document.
 * Only then does it call getSurroundSelectionRange, which subclasses use to compute the caret and,
 * in some cases, to delete template placeholders.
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
import com.jetbrains.php.lang.psi.elements.GroupStatement;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

abstract class PhpStatementSurrounder implements Surrounder {

  /**
   * Returns false if any element is a short echo tag statement or a switch case/default. Returns
   * false if the selection starts with `}` or ends with `{`, since moving only half of a brace
   * pair would break the block structure. An empty array passes.
   */
  public boolean isApplicable(@NotNull PsiElement[] elements) {
    for (PsiElement element : elements) {
      // short echo tag statements and switch cases can't be surrounded
      if (PhpLangUtil.isShortEchoTagStatement(element)) return false;
      if (element.getNode().getElementType() == PhpElementTypes.CASE  || element.getNode().getElementType() == PhpElementTypes.CASE_DEFAULT) {
        return false;
      }
    }
    if (elements.length > 0) {
      IElementType firstType = elements[0].getNode().getElementType();
      IElementType lastType = elements[elements.length - 1].getNode().getElementType();
      if (firstType == PhpTokenTypes.chRBRACE || lastType == PhpTokenTypes.chLBRACE) {
        return false;
      }
    }
    return true;
  }

  public TextRange surroundElements(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiElement[] elements)
    throws IncorrectOperationException {
    // The `<?\n` prefix makes the parser read the template as PHP code; the first selected element
    // is passed as context for templates that depend on it.
    PsiFile dummyPsiFile = PsiFileFactory.getInstance(project).createFileFromText("dummpy.php", "<?\n" + getStatementTemplate(project, elements[0]));
    GroupStatement statementGroup = (GroupStatement) dummyPsiFile.getChildren()[0];
    PsiElement statement = statementGroup.getStatements()[0];
    ASTNode statementNode = statement.getNode();
    assert statementNode != null;

    PsiElement lastElement = elements[elements.length-1];

    PsiElement container = lastElement.getParent();
    ASTNode lastNode = lastElement.getNode();
    assert lastNode != null;
    ASTNode containerNode = container.getNode();
    assert containerNode != null;
    // The new statement goes right after the last selected element, so every element is assumed to
    // share that element's parent, which is also the node they are removed from.
    containerNode.addChild(statementNode, lastNode.getTreeNext());

    ASTNode insertIntoNode = getInsertIntoNode(statementNode);
    // The anchor is fixed before the loop, so copies land before it in selection order. For a
    // braced body this is its `}`: selecting s1, s2 into `{}` yields `{s1 s2}`.
    ASTNode insertBeforeNode = insertIntoNode.getLastChildNode();
    for (PsiElement element : elements) {
      final ASTNode child = element.getNode();
      if (child != null) {
        // The copy is made before the original is removed, and the copy is what gets inserted.
        final ASTNode childCopy = child.copyElement();
        containerNode.removeChild(child);
        insertIntoNode.addChild(childCopy, insertBeforeNode);
      }
    }

    // Pending reformatting from the tree edits is run first; then the whole new statement is
    // reformatted.
    PostprocessReformattingAspect.getInstance(project).doPostponedFormatting(statement.getContainingFile().getViewProvider());
    CodeStyleManager csManager = CodeStyleManager.getInstance(project);

    csManager.reformat(statement);

    final PsiDocumentManager manager = PsiDocumentManager.getInstance(project);
    Document document = manager.getDocument(statement.getContainingFile());
    // The document is committed if needed before the subclass hook reads offsets or edits the
    // tree, so that tree and text agree.
    if (document != null && manager.isUncommited(document)) {
      manager.commitDocument(document);
    }

    return getSurroundSelectionRange(statementNode);
  }

  /**
   * Returns the text of one PHP statement without an opening tag; context is the first selected
   * element.
   */
  @NonNls
  protected abstract String getStatementTemplate(final Project project, PsiElement context);

  /**
   * Returns the composite node inside the parsed statement that receives the moved statements; its
   * last child at that moment is the insertion anchor.
   */
  protected abstract ASTNode getInsertIntoNode(ASTNode statementNode);
  /**
   * Called last, after formatting and commit; returns the caret or selection range and may still
   * edit the statement.
   */
  protected abstract TextRange getSurroundSelectionRange(ASTNode statementNode);

}

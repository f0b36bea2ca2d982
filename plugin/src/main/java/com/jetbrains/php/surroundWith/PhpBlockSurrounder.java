/*
 * Provides the "{ }" surround, which wraps selected statements in a bare block. It overrides
 * surroundElements and never calls the base version. It parses an empty block in a scratch file,
 * inserts it after the selection, moves copies of the selected nodes in before its closing brace
 * and reformats only the block. It returns an empty range just after that brace. The template,
 * insert-into and range hooks return "{}", the statement node itself and its full range.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.impl.source.PostprocessReformattingAspect;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.psi.elements.GroupStatement;

import org.jetbrains.annotations.NotNull;

public class PhpBlockSurrounder extends PhpStatementSurrounder {
  public String getTemplateDescription() {
    return "{ }";
  }

  public TextRange surroundElements(@NotNull Project project, @NotNull Editor editor, @NotNull PsiElement[] elements)
    throws IncorrectOperationException {

    // The first statement of the scratch file is the empty group statement "{}".
    final PsiFile dummyFile = PsiFileFactory.getInstance(project).createFileFromText("dummpy.php", "<?{}\n");
    final PsiElement groupStmt = ((GroupStatement)dummyFile.getChildren()[0]).getStatements()[0];
    final ASTNode insertedNode = groupStmt.getNode();
    assert insertedNode != null;

    final PsiElement lastElement = elements[elements.length - 1];
    final PsiElement container = lastElement.getParent();
    final ASTNode prevNode = lastElement.getNode();
    assert prevNode != null;
    // The last child of "{}" is its closing brace. It is taken before any insertion, serves as the
    // anchor for the moved nodes and then locates the caret.
    final ASTNode closeBr = insertedNode.getLastChildNode();

    final ASTNode containerNode = container.getNode();
    assert containerNode != null;

    // Inserting before the last element's next sibling puts the block right after the selection.
    containerNode.addChild(insertedNode, prevNode.getTreeNext());

    // Add parented nodes.
    for (int i = 0; i < elements.length; i++) {
      final PsiElement element = elements[i];
      final ASTNode childNode = element.getNode();

      if (childNode != null) {
        ASTNode childNodeCopy = childNode.copyElement();
        containerNode.removeChild(childNode);
        // Each copy goes in before the closing brace, so the selected statements keep their order
        // inside the block.
        insertedNode.addChild(childNodeCopy, closeBr);
      }
    }
    PostprocessReformattingAspect.getInstance(project).doPostponedFormatting(container.getContainingFile().getViewProvider());

    final CodeStyleManager csManager = CodeStyleManager.getInstance(project);
    // Only the text from the block's offset to its end is reformatted, not the whole file.
    csManager.reformatText(groupStmt.getContainingFile(), groupStmt.getTextOffset(), groupStmt.getTextRange().getEndOffset());
    // The brace offset is read after reformatting. Example: a brace that ends up at offset 40
    // gives a caret range of 41 to 41, just past the brace.
    int rangePos = closeBr.getStartOffset() + 1;
    return new TextRange(rangePos, rangePos);
  }

  protected String getStatementTemplate(Project project, PsiElement context) {
    return "{}";
  }

  protected ASTNode getInsertIntoNode(final ASTNode statementNode) {
    return statementNode;
  }

  /**
   * Selects the whole statement node.
   */
  protected TextRange getSurroundSelectionRange(final ASTNode statementNode) {
    return statementNode.getTextRange();
  }
}

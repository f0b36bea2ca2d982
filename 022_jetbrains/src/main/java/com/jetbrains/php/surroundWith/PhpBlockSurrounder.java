/*
 * Wraps a selected run of PHP statements in a bare `{ }` block. It parses `<?{}\n` into a
 * throwaway PHP file and takes the empty block from it. The block is inserted right after the last
 * selected element. Copies of each selected node are then moved in before the block's closing
 * brace, and the originals are deleted. Pending formatting is flushed, only the block's text span
 * is reformatted, and the caret goes just past the closing brace.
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
  /**
   * Label shown for this choice in the Surround With list.
   */
  public String getTemplateDescription() {
    return "{ }";
  }

  /**
   * Replaces the base flow entirely. elements must be non-empty, because the last element is read
   * by index. Every element must be a child of the last element's parent, because removeChild is
   * called on that one container.
   */
  public TextRange surroundElements(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiElement[] elements)
    throws IncorrectOperationException {
    PsiFile dummyPsiFile = PsiFileFactory.getInstance(project)
      .createFileFromText("dummpy.php", "<?{}\n");
    // The parsed file's first child is cast to GroupStatement, and its first statement is the `{}`
    // block node that gets grafted into the real file.
    GroupStatement statementGroup = (GroupStatement) dummyPsiFile.getChildren()[0];
    PsiElement statement = statementGroup.getStatements()[0];
    ASTNode block = statement.getNode();
    assert block != null;

    PsiElement lastElement = elements[elements.length-1];

    PsiFile file = lastElement.getContainingFile();
    PsiElement container = lastElement.getParent();
    ASTNode lastNode = lastElement.getNode();
    assert lastNode != null;
    // The closing brace is captured before anything moves, so each copy is added in front of it
    // and selection order is kept: selecting A then B gives `{A B}`.
    ASTNode closeBr = block.getLastChildNode();
    ASTNode containerNode = container.getNode();
    assert containerNode != null;
    // Inserting before the last node's next sibling puts the block directly after the selection;
    // if there is no next sibling, it is appended at the end.
    containerNode.addChild(block, lastNode.getTreeNext());

    for (PsiElement element : elements) {
      final ASTNode child = element.getNode();
      if (child != null) {
        // A copy is inserted rather than the node itself, because the original is still attached
        // to the container and is removed there first.
        final ASTNode childCopy = child.copyElement();
        containerNode.removeChild(child);
        block.addChild(childCopy, closeBr);
      }
    }

    PostprocessReformattingAspect.getInstance(project)
      .doPostponedFormatting(container.getContainingFile().getViewProvider());
    CodeStyleManager csManager = CodeStyleManager.getInstance(project);

    csManager.reformatText(file,
      statement.getTextOffset(),
      statement.getTextRange().getEndOffset());

    // Example: if the `}` starts at offset 40, the caret goes to an empty range at 41, right after
    // the brace.
    final int rangePos = closeBr.getStartOffset() + 1;
    return new TextRange(rangePos, rangePos);
  }

  /**
   * Base-class hooks: the template is a plain `{}`, the block itself is the insertion target, and
   * the selection covers the whole statement.
   */
  protected String getStatementTemplate(final Project project, PsiElement context) {
    return "{}";
  }

  protected ASTNode getInsertIntoNode(ASTNode statementNode) {
    return statementNode;
  }

  protected TextRange getSurroundSelectionRange(ASTNode statementNode) {
    return statementNode.getTextRange();
  }
}

/*
 * Wraps the selected PHP statements in a bare brace block. A "{}" block is parsed from a throwaway
 * file and spliced into the tree right after the last selected element. Each selected node is then
 * copied before the block's closing brace and removed from its old place. The block is reformatted
 * and an empty caret range is returned. The template hooks return the same braces, the whole node
 * as the insertion target and its full range.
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

  public TextRange surroundElements(@NotNull Project project,
                                   @NotNull Editor editor,
                                   @NotNull PsiElement[] elements) throws IncorrectOperationException {
    // The "<?" prefix makes the parser produce a group statement whose first statement is the
    // empty block.
    final PsiFile dummyFile = PsiFileFactory.getInstance(project).createFileFromText("dummpy.php", "<?{}\n");
    final PsiElement dummyBlock = ((GroupStatement) dummyFile.getChildren()[0]).getStatements()[0];

    final ASTNode blockNode = dummyBlock.getNode();
    assert blockNode != null;

    final PsiElement lastElement = elements[elements.length - 1];
    final PsiFile file = lastElement.getContainingFile();
    final PsiElement parent = lastElement.getParent();
    final ASTNode lastNode = lastElement.getNode();
    assert lastNode != null;

    // add after the last node
    final ASTNode closeBr = blockNode.getLastChildNode();

    ASTNode parentNode = parent.getNode();
    assert parentNode != null;
    // The block is inserted after the last element before any removal, which keeps a stable
    // anchor; getTreeNext may be null, and then the block is appended at the end of the parent.
    parentNode.addChild(blockNode, lastNode.getTreeNext());

    for (PsiElement next : elements) {
      ASTNode nextNode = next.getNode();
      if (nextNode != null) {
        ASTNode copyNext = nextNode.copyElement();
        parentNode.removeChild(nextNode);
        blockNode.addChild(copyNext, closeBr);
      }
    }

    // Pending formatting is flushed first, so reformatText works on offsets that match the current
    // tree.
    PostprocessReformattingAspect.getInstance(project).doPostponedFormatting(parent.getContainingFile().getViewProvider());
    final CodeStyleManager csManager = CodeStyleManager.getInstance(project);
    csManager
      .reformatText(file, dummyBlock.getTextOffset(), dummyBlock.getTextRange().getEndOffset());
    // Empty range one past the closing brace's start, e.g. a brace at offset 40 gives 41.
    int rangePos = closeBr.getStartOffset() + 1;
    return new TextRange(rangePos, rangePos);
  }

  @Override
  protected String getStatementTemplate(Project project, PsiElement insertionPoint) {
    return "{}";
  }

  @Override
  protected ASTNode getInsertIntoNode(ASTNode statementNode) {
    return statementNode;
  }

  @Override
  protected TextRange getSurroundSelectionRange(ASTNode statementNode) {
    return statementNode.getTextRange();
  }

  public boolean isApplicable(@NotNull PsiElement[] elements) {
    return super.isApplicable(elements);
  }
}

/*
 * Wraps the selected statements in the declaration "function f(){}". The selection is moved into
 * the function's body, a group statement found by scanning the children backwards from the last.
 * The name identifier "f" is found by scanning forward from the first child. It is then removed,
 * and an empty range at its former offset is returned, so the caret sits where the user types the
 * name.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;

import org.jetbrains.annotations.NotNull;

public class PhpFunctionSurrounder extends PhpStatementSurrounder {
  @Override
  protected String getStatementTemplate(Project project, PsiElement insertionPoint) {
    return "function f(){}";
  }

  /** The template is a function declaration, which is no Statement: it is taken from the parsed template as its file's first
   * statement, as the part 008 base that this surrounder fits does. */
  @Override
  protected PsiElement createStatement(@NotNull Project project, @NotNull PsiElement[] elements) {
    // The "<?" prefix makes the declaration the first statement of the scratch file's group
    // statement.
    PsiFile dummyFile = PsiFileFactory.getInstance(project).createFileFromText("dummy.php", "<?\n" + getStatementTemplate(project, elements[0]));
    return ((GroupStatement)dummyFile.getChildren()[0]).getStatements()[0];
  }

  @Override
  protected ASTNode getInsertIntoNode(ASTNode statementNode) {
    Function f = (Function) statementNode.getPsi();

    return getStatement(f).getNode();
  }

  @Override
  protected TextRange getSurroundSelectionRange(ASTNode statementNode) {
    Function f = (Function) statementNode.getPsi();

    PsiElement identifier = getIdentifier(f);
    // The offset is read before the identifier is removed.
    int identPos = getIdentifier(f).getTextOffset();

    ASTNode forNode = f.getNode();
    forNode.removeChild(identifier.getNode());

    return new TextRange(identPos, identPos);
  }

  public String getTemplateDescription() {
    return "function";
  }

  /**
   * Scans backwards from the last child and returns the first group statement it meets, or null if
   * there is none; the body follows the parameter list, so the backward scan reaches it first.
   */
  private PsiElement getStatement(Function f) {
    PsiElement e = f.getLastChild();
    while (e != null) {
      if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(e.getNode().getElementType())) {
        return e;
      }
      e = e.getPrevSibling();
    }

    return null;
  }

  /**
   * Returns the first IDENTIFIER token among the children, the function name in the template, or
   * null.
   */
  private PsiElement getIdentifier(Function f) {
    PsiElement e = f.getFirstChild();
    while (e != null) {
      if (PhpPsiUtil.isOfType(e, PhpTokenTypes.IDENTIFIER)) {
        return e;
      }

      e = e.getNextSibling();
    }

    return null;
  }

  public TextRange surroundElements(@NotNull Project project, @NotNull Editor editor,
                                    @NotNull PsiElement[] elements) throws IncorrectOperationException {
    return super.surroundElements(project, editor, elements);
  }

  public boolean isApplicable(@NotNull PsiElement[] strings) {
    return super.isApplicable(strings);
  }
}

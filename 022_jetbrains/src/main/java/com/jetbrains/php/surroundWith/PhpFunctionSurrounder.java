/*
 * Wraps statements in a function declaration built from `function f(){}`. The statements are moved
 * into the function's group-statement body. After formatting and commit, the placeholder name `f`
 * is deleted. The caret is left where the name stood, so the user types the real name next.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.Function;

public class PhpFunctionSurrounder extends PhpStatementSurrounder {
  protected String getStatementTemplate(final Project project, PsiElement context) {
    return "function f(){}";
  }

  protected ASTNode getInsertIntoNode(ASTNode statementNode) {
    Function f = (Function) statementNode.getPsi();
    return getStatement(f).getNode();
  }

  protected TextRange getSurroundSelectionRange(ASTNode statementNode) {
    Function f = (Function) statementNode.getPsi();
    PsiElement identifier = getIdentifier(f);
    // The offset is taken before the identifier is removed, because a detached node has no place
    // in the file.
    int identPos = getIdentifier(f).getTextOffset();
    f.getNode().removeChild(identifier.getNode());
    return new TextRange(identPos, identPos);
  }

  public String getTemplateDescription() {
    return "function";
  }

  /**
   * Walks backward from the last child and returns the last child whose type is in
   * ANY_GROUP_STATEMENT, which is the braced body; returns null if there is none.
   */
  private PsiElement getStatement(Function f) {
    for (PsiElement e = f.getLastChild(); e != null; e = e.getPrevSibling()) {
      if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(e.getNode().getElementType())) {
        return e;
      }
    }
    return null;
  }

  /**
   * Walks forward and returns the first IDENTIFIER token among the function's direct children,
   * which in the template is the name `f`; returns null if there is none.
   */
  private PsiElement getIdentifier(Function f) {
    for (PsiElement e = f.getFirstChild(); e != null; e = e.getNextSibling()) {
      if (e.getNode().getElementType() == PhpTokenTypes.IDENTIFIER) {
        return e;
      }
    }
    return null;
  }
}

/*
 * Wraps selected PHP statements in an empty function declaration built from the template "function
 * f(){}". The function's brace body is returned as the place the statements go. The selection
 * range is found by deleting the placeholder name, so the caret lands where a name can be typed.
 */
package com.jetbrains.php.surroundWith;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;

public class PhpFunctionSurrounder extends PhpStatementSurrounder {

  @Override
  protected String getStatementTemplate(Project project, PsiElement context) {
    return "function f(){}";
  }

  @Override
  protected ASTNode getInsertIntoNode(ASTNode statementNode) {
    Function f = (Function)statementNode.getPsi();

    // Walks the children from the last one backwards, so the trailing group statement (the braces)
    // is found rather than anything before it.
    return getStatement(f).getNode();
  }

  @Override
  protected TextRange getSurroundSelectionRange(ASTNode statementNode) {
    Function f = (Function)statementNode.getPsi();
    //set cursor right after "function"
    PsiElement identifier = getIdentifier(f);
    // The offset is read before the identifier node is removed, so the empty range points to where
    // the name was.
    int identPos = getIdentifier(f).getTextOffset();

    f.getNode().removeChild(identifier.getNode());

    return new TextRange(identPos, identPos);
  }

  @Override
  public String getTemplateDescription() {
    return "function";
  }

  private PsiElement getStatement(Function f) {
    for (PsiElement e = f.getLastChild(); e != null; e = e.getPrevSibling()) {
      if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(e.getNode().getElementType())) {
        return e;
      }
    }
    return null;
  }

  private PsiElement getIdentifier(Function f) {
    for (PsiElement e = f.getFirstChild(); e != null; e = e.getNextSibling()) {
      if (PhpPsiUtil.isOfType(e, PhpTokenTypes.IDENTIFIER)) {
        return e;
      }
    }
    return null;
  }
}

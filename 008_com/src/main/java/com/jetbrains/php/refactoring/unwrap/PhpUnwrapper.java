/*
 * Supplies PHP unwrap actions that lift the body out of an enclosing construct and then remove the
 * construct. doUnwrap looks first for a group statement child, then for a single statement, hands
 * the chosen range to the platform context's extract, and deletes the element last. Subclasses
 * that return a closing token type from getClosingElementType also accept the colon-delimited form
 * with no braces. unwrap marks every element that the operation returns for reformatting.
 */
package com.jetbrains.php.refactoring.unwrap;

import com.intellij.codeInsight.unwrap.AbstractUnwrapper;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.impl.source.codeStyle.CodeEditUtil;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.IncorrectOperationException;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Statement;

import java.util.List;

import org.jetbrains.annotations.Nullable;

public abstract class PhpUnwrapper extends AbstractUnwrapper<PhpUnwrapper.Context> {

  public PhpUnwrapper(String description) {
    super(description);
  }

  @Override
  public List<PsiElement> unwrap(Editor editor, PsiElement element) throws IncorrectOperationException {
    // The elements come back from the base unwrap. Each one is marked for reformat because it has
    // moved out of its block and keeps the indentation it had there.
    List<PsiElement> res = super.unwrap(editor, element);
    for (PsiElement e : res) {
      CodeEditUtil.markToReformat(e.getNode(), true);
    }
    return res;
  }

  @Override
  protected Context createContext() {
    return new Context();
  }

  @Override
  protected void doUnwrap(PsiElement element, Context context) throws IncorrectOperationException {
    // A group (block) child is preferred over a bare statement child. Only the first child that
    // matches is used.
    GroupStatement gs = (GroupStatement) PhpPsiUtil.getChildByCondition(element, GroupStatement.INSTANCEOF);
    if (gs != null) {
      context.extractGroupStatement(this, gs, element);
    } else {
      Statement st = (Statement) PhpPsiUtil.getChildByCondition(element, Statement.INSTANCEOF);
      context.extractSingleStatement(st, element);
    }
    // Deletion comes after extraction, because the extracted range lies inside the element. If the
    // alternative-syntax check rejects the group, nothing is extracted but the element is still
    // deleted here.
    context.delete(element);
  }

  /**
   * The default of null turns alternative syntax off: isClosingElement is then always false, and
   * extractGroupStatement always takes the brace path.
   */
  @Nullable
  public IElementType getClosingElementType() {
    return null;
  }

  public boolean isClosingElement(PsiElement element) {
    IElementType closingElementType = getClosingElementType();
    if (closingElementType != null) {
      return PhpPsiUtil.isOfType(element, closingElementType);
    }
    return false;
  }

  protected static class Context extends AbstractContext {

    /**
     * The group is accepted only if a colon comes before it and the closing token comes after it
     * or after its parent, with whitespace skipped in both cases. If the colon is missing, the
     * result is false whatever follows.
     */
    public boolean isAcceptableGroupStatement(PhpUnwrapper unwrapper, GroupStatement gs) {
      if (gs == null) return false;
      // rough logic: a colon before the group and a closing element right after it or after its parent
      PsiElement colon = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(gs, true);
      PsiElement closingElementSibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(gs, true);
      PsiElement closingElementUncle = PhpPsiUtil.getNextSiblingIgnoreWhitespace(gs.getParent(), true);
      if (colon != null && PhpPsiUtil.isOfType(colon, PhpTokenTypes.opCOLON)) {
        return unwrapper.isClosingElement(closingElementSibling) || unwrapper.isClosingElement(closingElementUncle);
      } else {
        return false;
      }
    }

    public void extractGroupStatementAlternativeSyntax(PhpUnwrapper unwrapper, GroupStatement gs, PsiElement from) {
      if (isAcceptableGroupStatement(unwrapper, gs)) {
        // An alternative-syntax group has no braces to strip, so its whole child range, from first
        // to last, is extracted.
        extract(gs.getFirstChild(), gs.getLastChild(), from);
      }
    }

    public void extractGroupStatement(PhpUnwrapper unwrapper, GroupStatement gs, PsiElement from) {
      PsiElement child = gs.getFirstChild();
      // The alternative path is taken only when the group does not open with "{" and this
      // unwrapper defines a closing type. Every other case goes to the brace path.
      if (!PhpPsiUtil.isOfType(child, PhpTokenTypes.chLBRACE) && unwrapper.getClosingElementType() != null) {  // alternative syntax
        extractGroupStatementAlternativeSyntax(unwrapper, gs, from);
      } else {
        extractGroupStatementBraceSyntax(gs, from);
      }
    }

    public void extractGroupStatementBraceSyntax(GroupStatement gs, PsiElement from) {
      if (gs == null) return;
      PsiElement lbrace = gs.getFirstChild();
      PsiElement rbrace = gs.getLastChild();
      if (lbrace != null && rbrace != null && PhpPsiUtil.isOfType(lbrace, PhpTokenTypes.chLBRACE)
        && PhpPsiUtil.isOfType(rbrace, PhpTokenTypes.chRBRACE)) {
        // Only the children strictly between the two braces are extracted; the braces themselves
        // stay behind. If either brace is missing, nothing is extracted.
        extract(lbrace.getNextSibling(), rbrace.getPrevSibling(), from);
      }
    }

    public void extractSingleStatement(Statement singleStatement, PsiElement from) {
      extract(singleStatement, singleStatement, from);
    }

    @Override
    protected boolean isWhiteSpace(PsiElement element) {
      return element instanceof PsiWhiteSpace;
    }
  }
}

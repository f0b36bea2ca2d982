/*
 * Base for the PHP unwrappers, built on the platform's AbstractUnwrapper. The default doUnwrap
 * finds the wrapper's body, hands it to a Context that extracts it from the wrapper, then deletes
 * the wrapper, and unwrap marks the returned elements for reformatting. Context chooses between
 * brace bodies and colon bodies by asking the unwrapper, through getClosingElementType and
 * isClosingElement, which keywords close its body.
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
    List<PsiElement> res = super.unwrap(editor, element);

    // Each returned element is marked for reformatting so that code moved out of the wrapper is
    // laid out for its new nesting level.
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
    // Only direct children are searched, and a group body takes precedence over a single
    // statement.
    GroupStatement gs = (GroupStatement) PhpPsiUtil.getChildByCondition(element, GroupStatement.INSTANCEOF);
    if (gs != null) {
      context.extractGroupStatement(this, gs, element);
    } else {
      Statement st = (Statement) PhpPsiUtil.getChildByCondition(element, Statement.INSTANCEOF);
      context.extractSingleStatement(st, element);
    }
    // The wrapper is deleted only after extraction; deleting it first would take the body with it.
    context.delete(element);
  }

  @Nullable
  public IElementType getClosingElementType() {
    // Null means the wrapper has no colon form, so extractGroupStatement only extracts group
    // bodies that start with '{'.
    return null;
  }

  public boolean isClosingElement(PsiElement element) {
    IElementType closingElementType = getClosingElementType();
    // With no closing type nothing counts as closing, so a colon body is never accepted.
    if (closingElementType != null) {
      return PhpPsiUtil.isOfType(element, closingElementType);
    }
    return false;
  }

  /**
   * Holds the PHP-specific extraction steps; each takes from, the wrapper node that the extracted
   * code replaces.
   */
  protected static class Context extends AbstractUnwrapper.AbstractContext {
    // Alternative syntax: the group is preceded by ':' and followed by its closing keyword (or an else/elseif)
    public boolean isAcceptableGroupStatement(PhpUnwrapper unwrapper, GroupStatement gs) {
      if (gs == null) {
        return false;
      }

      PsiElement colon = PhpPsiUtil.getPrevSiblingIgnoreWhitespace(gs, true);
      PsiElement closingElementSibling = PhpPsiUtil.getNextSiblingIgnoreWhitespace(gs, true);
      // Looks one level up as well, so a closing element that follows the body's parent rather
      // than the body itself also counts.
      PsiElement closingElementUncle = PhpPsiUtil.getNextSiblingIgnoreWhitespace(gs.getParent(), true);
      if (colon != null && PhpPsiUtil.isOfType(colon, PhpTokenTypes.opCOLON)) {
        return unwrapper.isClosingElement(closingElementSibling) || unwrapper.isClosingElement(closingElementUncle);
      }
      return false;
    }

    public void extractGroupStatementAlternativeSyntax(PhpUnwrapper unwrapper, GroupStatement gs, PsiElement from) {
      if (isAcceptableGroupStatement(unwrapper, gs)) {
        // A colon body has no delimiters inside the group, so the whole child range is extracted;
        // a group that fails the check extracts nothing.
        extract(gs.getFirstChild(), gs.getLastChild(), from);
      }
    }

    public void extractGroupStatement(PhpUnwrapper unwrapper, GroupStatement gs, PsiElement from) {
      PsiElement child = gs.getFirstChild();
      // The colon path runs only when the body does not open with '{' and the unwrapper has a
      // closing keyword: 'while ($x): foo(); endwhile;' takes it, while a do-while body without
      // '{' takes the brace path and extracts nothing.
      if (child != null && child.getNode().getElementType() != PhpTokenTypes.chLBRACE && unwrapper.getClosingElementType() != null) {
        extractGroupStatementAlternativeSyntax(unwrapper, gs, from);
      } else {
        extractGroupStatementBraceSyntax(gs, from);
      }
    }

    public void extractGroupStatementBraceSyntax(GroupStatement gs, PsiElement from) {
      if (gs == null) return;
      PsiElement lbrace = gs.getFirstChild();
      PsiElement rbrace = gs.getLastChild();
      // Both ends must be braces; otherwise nothing is extracted.
      if (lbrace != null && rbrace != null &&
          lbrace.getNode().getElementType() == PhpTokenTypes.chLBRACE && rbrace.getNode().getElementType() == PhpTokenTypes.chRBRACE) {

        // The range between the braces, whitespace included, so '{ a(); b(); }' yields 'a();
        // b();'.
        extract(lbrace.getNextSibling(), rbrace.getPrevSibling(), from);
      }
    }

    public void extractSingleStatement(Statement singleStatement, PsiElement from) {
      // A one-element range whose first and last element is the same statement.
      extract(singleStatement, singleStatement, from);
    }

    @Override
    protected boolean isWhiteSpace(PsiElement element) {
      // Only PsiWhiteSpace nodes count, so comments are not treated as whitespace.
      return element instanceof PsiWhiteSpace;
    }
  }
}

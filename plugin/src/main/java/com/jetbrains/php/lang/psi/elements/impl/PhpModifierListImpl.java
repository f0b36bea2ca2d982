/*
 * Answers modifier queries for a PHP modifier list by searching the child tokens of its AST node.
 * A visibility keyword that is followed by a `set` keyword, with only whitespace and parentheses
 * between them, counts as a set-operation modifier, and the three visibility checks ignore it. The
 * static helpers find such modifiers in both directions. They can locate one on a modifier list,
 * on a promoted field parameter, or on a field, which they reach through its parent field list.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.TokenType;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpModifierListImpl extends PhpASTElementImpl implements PhpModifierList {
  public PhpModifierListImpl(ASTNode node) {
    super(node);
  }

  protected void accept(@NotNull PhpElementVisitor phpElementVisitor) {
    phpElementVisitor.visitPhpModifierList(this);
  }

  @Override
  public boolean hasPublic() {
    return getVisibilityModifier(PhpTokenTypes.kwPUBLIC) != null;
  }

  @Override
  public boolean hasProtected() {
    return getVisibilityModifier(PhpTokenTypes.kwPROTECTED) != null;
  }

  @Override
  public boolean hasPrivate() {
    return getVisibilityModifier(PhpTokenTypes.kwPRIVATE) != null;
  }

  @Nullable
  private ASTNode getVisibilityModifier(IElementType kw) {
    // Returns the first child token of kind kw that is not a set-operation modifier. For `public
    // private(set)`, hasPublic is true and hasPrivate is false, because the private token is
    // followed by set and is filtered out.
    return ContainerUtil.find(getNode().getChildren(TokenSet.create(kw)), it -> !isSetOperationModifier(it));
  }

  @Override
  public boolean hasFinal() {
    return getNode().findChildByType(PhpTokenTypes.kwFINAL) != null;
  }

  @Override
  public boolean hasAbstract() {
    return getNode().findChildByType(PhpTokenTypes.kwABSTRACT) != null;
  }

  @Override
  public boolean hasStatic() {
    return getNode().findChildByType(PhpTokenTypes.kwSTATIC) != null;
  }

  @Override
  public boolean hasReadonly() {
    // Readonly detection is delegated to FieldImpl.getReadonlyKeyword rather than done by a
    // child-token search like the other checks.
    return FieldImpl.getReadonlyKeyword(this) != null;
  }

  @Override
  public String toString() {
    return PhpPsiElementImpl.toStringWithValue(this, getText());
  }

  public static boolean isSetOperationModifier(@Nullable PsiElement modifier) {
    return modifier != null && isSetOperationModifier(modifier.getNode());
  }

  public static boolean isSetOperationModifier(@Nullable ASTNode node) {
    // Only visibility keywords can qualify, so null and any other token give false.
    if (!PhpPsiUtil.isOfType(node, PhpTokenTypes.tsVISIBILITY_MODIFIERS)) {
      return false;
    }
    ASTNode sibling = node.getTreeNext();
    // Skips whitespace and both parentheses, so `private(set)`, `private ( set )` and `private
    // set` all match, while any other token ends the scan with false.
    while (sibling != null && PhpPsiUtil.isOfType(sibling, TokenType.WHITE_SPACE, PhpTokenTypes.chRPAREN, PhpTokenTypes.chLPAREN)) {
      sibling = sibling.getTreeNext();
    }

    return sibling != null && sibling.getElementType() == PhpTokenTypes.kwSET;
  }

  @Nullable
  public static PsiElement getSetOperationModifierPsiElement(@Nullable PsiElement element) {
    if (element == null) {
      return null;
    }
    if (element instanceof PhpModifierList) {
      // Only the first set keyword among the list's children is examined.
      ASTNode operation = ((PhpModifierList)element).getNode().findChildByType(PhpTokenTypes.kwSET);
      if (operation == null) return null;
      // Walks backwards from set over whitespace and parentheses; if the token reached is not a
      // visibility keyword, or there is none, the result is null.
      ASTNode sibling = operation.getTreePrev();
      while (sibling != null && PhpPsiUtil.isOfType(sibling, TokenType.WHITE_SPACE, PhpTokenTypes.chRPAREN, PhpTokenTypes.chLPAREN)) {
        sibling = sibling.getTreePrev();
      }
      return PhpPsiUtil.isOfType(sibling, PhpTokenTypes.tsVISIBILITY_MODIFIERS) ? sibling.getPsi() : null;
    }
    if (element instanceof PhpPromotedFieldParameterImpl) {
      PhpPromotedFieldParameterImpl promotedParameter = (PhpPromotedFieldParameterImpl)element;
      // On a promoted parameter the visibility tokens are direct children of the parameter, so the
      // first one followed by set is returned.
      return ContainerUtil.find(PhpPsiUtil.getChildrenOfType(promotedParameter, PhpTokenTypes.tsVISIBILITY_MODIFIERS),
                                it -> isSetOperationModifier(it));
    }
    if (element instanceof FieldImpl) {
      FieldImpl field = (FieldImpl)element;
      // A field keeps its modifiers on the enclosing field list, so the lookup recurses with that
      // list's modifier list; a field without a list gives null.
      PhpClassFieldsList list = field.getParentList();
      if (list == null) {
        return null;
      }
      return getSetOperationModifierPsiElement(list.getModifierList());
    }
    return null;
  }
}

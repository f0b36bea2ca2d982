package com.jetbrains.php.lang.psi.elements.impl;

import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiComment;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.List;
import java.util.function.Predicate;

/**
 * The fields or class constants of one declaration statement, with the modifiers and attributes they share.
 */
public class PhpClassFieldsListImpl extends PhpPsiElementImpl<StubElement> implements PhpClassFieldsList {
  public PhpClassFieldsListImpl(ASTNode node) {
    super(node);
  }

  public PhpClassFieldsListImpl(StubElement stub, @NotNull IStubElementType nodeType) {
    super(stub, nodeType);
  }

  @Override
  public @NotNull List<Field> getFields() {
    return PsiTreeUtil.getChildrenOfTypeAsList(this, Field.class);
  }

  @Override
  public @Nullable PhpModifierList getModifierList() {
    return PsiTreeUtil.getChildOfType(this, PhpModifierList.class);
  }

  /**
   * The first child node that is no blank, comment or attribute list: the keyword or modifier a declaration starts with.
   */
  public static @Nullable ASTNode getFirstChildNodeSkippingAttributes(@NotNull PsiElement element) {
    return getFirstNonWhitespaceChildSkippingCondition(element, node -> node.getElementType() == PhpElementTypes.ATTRIBUTES_LIST);
  }

  /**
   * The first child node that is no blank, comment or empty node (such as a modifier list with no modifiers) and that
   * {@code skip} does not match.
   */
  public static @Nullable ASTNode getFirstNonWhitespaceChildSkippingCondition(@NotNull PsiElement element, @NotNull Predicate<ASTNode> skip) {
    for (ASTNode node = element.getNode().getFirstChildNode(); node != null; node = node.getTreeNext()) {
      PsiElement psi = node.getPsi();
      if (psi instanceof PsiWhiteSpace || psi instanceof PsiComment || node.getTextLength() == 0 || skip.test(node)) continue;
      // A class's modifiers (abstract, final, readonly) stand in a modifier list: its keywords are read as the class's own.
      if (element instanceof PhpClass && node.getElementType() == PhpElementTypes.MODIFIER_LIST) {
        ASTNode modifier = getFirstNonWhitespaceChildSkippingCondition(psi, skip);
        if (modifier == null) continue;
        return modifier;
      }
      return node;
    }
    return null;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpClassFieldsList(this);
  }
}

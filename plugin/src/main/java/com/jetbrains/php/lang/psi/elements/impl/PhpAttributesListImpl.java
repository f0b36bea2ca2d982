/*
 * Holds one #[...] group and returns the attributes written in it. getAttributes walks the direct
 * children and keeps only those that are attributes, so their order matches the source.
 */
package com.jetbrains.php.lang.psi.elements.impl;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;

/**
 * One #[...] group: the attributes written in it, in order.
 */
public class PhpAttributesListImpl extends PhpPsiElementImpl implements PhpAttributesList {
  public PhpAttributesListImpl(ASTNode node) {
    super(node);
  }

  @Override
  public @NotNull Collection<@NotNull PhpAttribute> getAttributes() {
    List<PhpAttribute> result = new ArrayList<>();
    // Walking siblings skips separators such as commas, brackets and whitespace. An empty group
    // yields an empty list.
    for (PsiElement child = getFirstChild(); child != null; child = child.getNextSibling()) {
      if (child instanceof PhpAttribute) result.add((PhpAttribute)child);
    }
    return result;
  }

  @Override
  protected void accept(@NotNull PhpElementVisitor visitor) {
    visitor.visitPhpAttributesList(this);
  }
}

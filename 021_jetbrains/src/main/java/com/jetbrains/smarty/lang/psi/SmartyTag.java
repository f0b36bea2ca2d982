/*
 * PSI element for a Smarty tag node. It reports whether the tag's second child is a
 * predefined-function token and takes the tag name from its first such token. It also looks up
 * attribute values by name and routes Smarty recursive visitors to their tag-specific callback.
 */
package com.jetbrains.smarty.lang.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.smarty.SmartyRecursiveElementVisitor;
import com.jetbrains.smarty.lang.SmartyTokenTypes;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmartyTag extends SmartyCompositeElement {
  public SmartyTag(@NotNull final ASTNode node) {
    super(node);
  }

  public boolean isFunction() {
    final PsiElement firstChild = getFirstChild();
    if (firstChild == null) return false;
    // Only the second child is checked, so a tag whose function token is its first child returns
    // false.
    final PsiElement element = firstChild.getNextSibling();
    if (element == null) return false;
    final ASTNode astNode = element.getNode();
    if (astNode == null) return false;
    return astNode.getElementType() == SmartyTokenTypes.PREDEFINED_FUNCTION;
  }

  @NotNull
  public String getName() {
    final PsiElement element = findChildByType(SmartyTokenTypes.PREDEFINED_FUNCTION);
    // A tag with no predefined-function child gets the empty string, which keeps the @NotNull
    // contract.
    String text = element == null ? "" : element.getText() == null ? "" : element.getText();
    return text;
  }

  @Nullable
  public PsiElement getAttributeValue(@NotNull String attributeName) {
    SmartyAttribute[] smartyAttributes = findChildrenByClass(SmartyAttribute.class);
    for (SmartyAttribute smartyAttribute : smartyAttributes) {
      // The first attribute whose name matches wins, and later attributes with the same name are
      // never examined.
      if (attributeName.equals(smartyAttribute.getName())) {
        return smartyAttribute.getValue();
      }
    }

    return null;
  }

  @Override
  public void accept(@NotNull final PsiElementVisitor visitor) {
    if (visitor instanceof SmartyRecursiveElementVisitor) {
      ((SmartyRecursiveElementVisitor)visitor).visitSmartyTag(this);
    }
    else {
      super.accept(visitor);
    }
  }
}

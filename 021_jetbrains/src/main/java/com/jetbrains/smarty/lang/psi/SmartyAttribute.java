/*
 * Wraps a Smarty tag attribute node and reads its name and value from its children. A name is
 * returned only when the first two non-whitespace children are an identifier followed by an equals
 * token; otherwise the name is an empty string. The value is the child of the attribute-value
 * type, if there is one.
 */
package com.jetbrains.smarty.lang.psi;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiWhiteSpace;
import com.jetbrains.smarty.lang.SmartyTokenTypes;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class SmartyAttribute extends SmartyCompositeElement {

  public SmartyAttribute(@NotNull ASTNode node) {
    super(node);
  }

  @NotNull
  public String getName() {
    PsiElement psiChild = getFirstChild();
    // Collects the non-whitespace children in order so spaces around "=" don't break the pattern:
    // children "foo", " ", "=", "bar" become [foo, =, bar].
    List<PsiElement> result = new ArrayList<PsiElement>();
    while (psiChild != null) {
      if (!(psiChild instanceof PsiWhiteSpace)) {
        result.add(psiChild);
      }
      psiChild = psiChild.getNextSibling();
    }
    // With fewer than two such children there can be no "name=" prefix, so the method falls
    // through to "".
    if (result.size() >= 2) {
      ASTNode firstChild = result.get(0).getNode();
      ASTNode secondChild = result.get(1).getNode();
      if (firstChild != null && firstChild.getElementType() == SmartyTokenTypes.IDENTIFIER &&
          secondChild != null && secondChild.getElementType() == SmartyTokenTypes.EQ) {
        String text = firstChild.getText();
        return text != null ? text : "";
      }
    }
    return "";
  }

  @Nullable // May be null if attribute is not assigned any value
  public PsiElement getValue() {
    return findChildByType(SmartyCompositeElementTypes.ATTRIBUTE_VALUE);
  }
}

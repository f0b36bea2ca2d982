/*
 * Reads a param doc tag's details from its children. The variable name and variadic flag come from
 * the first doc-variable child, and the optional flag comes from the text of the last child.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;

import org.jetbrains.annotations.Nullable;

public class PhpDocParamTagImpl extends PhpDocTagImpl implements PhpDocParamTag {
  public PhpDocParamTagImpl(ASTNode astNode) {
    super(astNode);
  }

  /**
   * Returns the empty string, not null, when the tag has no variable child.
   */
  @Nullable
  public String getVarName() {
    final PhpDocVariable var = PsiTreeUtil.getChildOfType(this, PhpDocVariable.class);
    return var != null ? var.getName() : "";
  }

  @Override
  public boolean isOptional() {
    // This is a substring test, so any last child whose text contains "optional", such as
    // "(optional)", counts.
    return getLastChild().getText().indexOf("optional") >= 0;
  }

  @Override
  public boolean isVariadic() {
    final PhpDocVariable var = PsiTreeUtil.getChildOfType(this, PhpDocVariable.class);
    // Variadic only when the variable's first child is exactly the "..." token, as in "...$args".
    return var != null && var.getFirstChild().getText().equals("...");
  }
}

/*
 * Reads an @param tag: its name comes from the first PhpDocVariable child without the '$', or ""
 * when there is none.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;

import org.jetbrains.annotations.Nullable;

public class PhpDocParamTagImpl extends PhpDocTagImpl implements PhpDocParamTag {
  public PhpDocParamTagImpl(ASTNode node) {
    super(node);
  }

  @Nullable
  public String getName() {
    PhpDocVariable phpDocVariable = PsiTreeUtil.getChildOfType(this, PhpDocVariable.class);
    return phpDocVariable != null? phpDocVariable.getName() : "";
  }

  public boolean isOptional() {
    // Case-sensitive substring test on the last child's text: "optional" anywhere in it counts,
    // "Optional" does not.
    return this.getLastChild().getText().indexOf("optional") >= 0;
  }
}

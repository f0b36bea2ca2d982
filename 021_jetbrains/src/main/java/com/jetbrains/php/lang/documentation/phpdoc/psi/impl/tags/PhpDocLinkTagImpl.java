/*
 * Exposes a link tag's URL as the text of its first PSI child, or null when the tag has no PSI
 * child.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLinkTag;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;

import org.jetbrains.annotations.Nullable;

public class PhpDocLinkTagImpl extends PhpDocTagImpl implements PhpDocLinkTag {

  public PhpDocLinkTagImpl(ASTNode astNode) {
    super(astNode);
  }

  @Nullable
  public String getURL() {
    PhpPsiElement content = this.getFirstPsiChild();
    return content != null ? content.getText() : null;
  }
}

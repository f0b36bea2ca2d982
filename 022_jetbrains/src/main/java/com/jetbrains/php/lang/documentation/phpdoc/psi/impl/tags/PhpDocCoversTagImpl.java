/*
 * Represents a covers doc tag as a plain tag node; name, type and value lookups all come from
 * PhpDocTagImpl.
 */
package com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocCoversTag;

public class PhpDocCoversTagImpl extends PhpDocTagImpl implements PhpDocCoversTag {
  public PhpDocCoversTagImpl(ASTNode astNode) {
    super(astNode);
  }
}

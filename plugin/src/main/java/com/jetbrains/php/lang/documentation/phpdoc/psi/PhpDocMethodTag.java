package com.jetbrains.php.lang.documentation.phpdoc.psi;

import com.intellij.lang.ASTNode;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import org.jetbrains.annotations.Nullable;

/**
 * A @method tag that declares a method.
 */
public interface PhpDocMethodTag extends PhpDocTag {
  @Nullable ASTNode getNameNode();
}

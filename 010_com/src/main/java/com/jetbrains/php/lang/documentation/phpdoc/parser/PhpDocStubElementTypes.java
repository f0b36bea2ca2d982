/*
 * Declares the PHPDoc comment and tag node types as IElementType, so code that uses them depends
 * only on the base type. DOC_COMMENT and phpDocSpecialTag use their own element type classes, and
 * the rest are plain PhpDocElementType. PhpDocLexer also merges runs of phpDocSpecialTag tokens.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocCommentElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocMethodTagElementType;

public interface PhpDocStubElementTypes {

  IElementType DOC_COMMENT = new PhpDocCommentElementType("DOC_COMMENT");

  IElementType phpDocSpecialTag = new PhpDocMethodTagElementType("phpDocSpecialTag");

  IElementType phpDocTag = new PhpDocElementType("phpDocTag");

  IElementType phpDocReturn = new PhpDocElementType("phpDocReturn");

  IElementType phpDocMixin = new PhpDocElementType("phpDocMixin");

  IElementType phpDocThrows = new PhpDocElementType("phpDocThrows");
  IElementType phpDocParam = new PhpDocElementType("phpDocParam");
  IElementType phpDocProperty = new PhpDocElementType("phpDocProperty");
  /**
   * The method signature parser marks parsed signatures with this type. For "foo() bar($x)", only
   * "bar($x)" gets it.
   */
  IElementType phpDocMethod = new PhpDocElementType("phpDocMethod");
}

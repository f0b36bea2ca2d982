/*
 * Declares shared stub element type constants for PHPDoc comments, tags, doc-declared properties
 * and doc-declared methods. The type parameters of each constant pair the stub class with the PSI
 * class of that node.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser;

import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocCommentElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocCommentStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocMethodElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocMethodStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocMethodTagElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocParamTagElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocPropertyElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocPropertyStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagElementType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.stubs.PhpDocTagStub;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.stubs.PhpStubElementType;

public interface PhpDocStubElementTypes {
  PhpStubElementType<PhpDocCommentStub, PhpDocComment> DOC_COMMENT = new PhpDocCommentElementType("DOC_COMMENT");
  /**
   * phpDocSpecialTag shares the PhpDocTagStub and PhpDocTag types with the general tags but is
   * built by PhpDocMethodTagElementType.
   */
  PhpStubElementType<PhpDocTagStub, PhpDocTag> phpDocSpecialTag = new PhpDocMethodTagElementType("phpDocSpecialTag");
  /**
   * phpDocTag, phpDocReturn, phpDocMixin and phpDocThrows all use PhpDocTagElementType and differ
   * only in the name passed to it. Each field is a separate instance, so each is a distinct
   * element type with the same stub and PSI classes.
   */
  PhpStubElementType<PhpDocTagStub, PhpDocTag> phpDocTag = new PhpDocTagElementType("phpDocTag");
  PhpStubElementType<PhpDocTagStub, PhpDocTag> phpDocReturn = new PhpDocTagElementType("phpDocReturn");
  PhpStubElementType<PhpDocTagStub, PhpDocTag> phpDocMixin = new PhpDocTagElementType("phpDocMixin");
  PhpStubElementType<PhpDocTagStub, PhpDocTag> phpDocThrows = new PhpDocTagElementType("phpDocThrows");
  /**
   * phpDocParam has its own element type class but keeps the generic tag stub and PSI types.
   */
  PhpStubElementType<PhpDocTagStub, PhpDocTag> phpDocParam = new PhpDocParamTagElementType("phpDocParam");
  /**
   * Properties and methods declared through doc comments use dedicated stub and PSI classes
   * instead of the tag ones.
   */
  PhpStubElementType<PhpDocPropertyStub, PhpDocProperty> phpDocProperty = new PhpDocPropertyElementType("phpDocProperty");
  PhpStubElementType<PhpDocMethodStub, PhpDocMethod> phpDocMethod = new PhpDocMethodElementType("phpDocMethod");
}

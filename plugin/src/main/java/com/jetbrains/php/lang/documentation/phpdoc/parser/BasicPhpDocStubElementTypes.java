/*
 * Declares the stub-backed PhpDoc element types that other element-type interfaces inherit, such
 * as PhpDocElementTypes. Each constant is looked up by its name string from
 * PhpDocStubElementTypeFactory, so the string must match a name the factory knows.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser;

import com.intellij.openapi.progress.Cancellation;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocStubElementTypeFactory;

public interface BasicPhpDocStubElementTypes {

  /**
   * Only this lookup runs inside Cancellation.forceNonCancellableSectionInClassInitializer, so
   * creating DOC_COMMENT during interface initialization runs as a non-cancellable section; the
   * other constants below are fetched directly.
   */
  IElementType DOC_COMMENT = Cancellation.forceNonCancellableSectionInClassInitializer(
    () -> PhpDocStubElementTypeFactory.getElementType("DOC_COMMENT")
  );

  IElementType phpDocSpecialTag = PhpDocStubElementTypeFactory.getElementType("phpDocSpecialTag");
  IElementType phpDocTag = PhpDocStubElementTypeFactory.getElementType("phpDocTag");
  IElementType phpDocReturn = PhpDocStubElementTypeFactory.getElementType("phpDocReturn");
  IElementType phpDocMixin = PhpDocStubElementTypeFactory.getElementType("phpDocMixin");
  IElementType phpDocThrows = PhpDocStubElementTypeFactory.getElementType("phpDocThrows");
  IElementType phpDocParam = PhpDocStubElementTypeFactory.getElementType("phpDocParam");
  IElementType phpDocProperty = PhpDocStubElementTypeFactory.getElementType("phpDocProperty");
  IElementType phpDocMethod = PhpDocStubElementTypeFactory.getElementType("phpDocMethod");

}

/*
 * Declares the composite element types that the PhpDoc tag parsers use for tag values, types,
 * references, variables, strings, method types, templates and attribute lists. It also inherits
 * the PhpDoc token types and the stub-backed element types, so parsers can reach every PhpDoc type
 * through this one interface.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser;

import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocElementType;
import com.jetbrains.php.lang.psi.PhpElementType;

public interface PhpDocElementTypes extends PhpDocTokenTypes, BasicPhpDocStubElementTypes {
  /**
   * Overriding isLeftBound to true changes how PsiBuilder places an empty tag-value node next to
   * the surrounding whitespace.
   */
  PhpDocElementType phpDocTagValue = new PhpDocElementType("PhpDocTagValue") {
    @Override
    public boolean isLeftBound() {
      return true;
    }
  };

  PhpDocElementType phpDocType = new PhpDocElementType("PhpDocType");
  PhpDocElementType phpDocRef = new PhpDocElementType("PhpDocRef");
  PhpDocElementType phpDocVariable = new PhpDocElementType("PhpDocVariable");
  PhpDocElementType phpDocString = new PhpDocElementType("PhpDocString");
  PhpDocElementType phpDocMethodType = new PhpDocElementType("phpDocMethodType");
  /**
   * Unlike its neighbours, this one is a PhpElementType, not a PhpDocElementType.
   */
  PhpElementType phpDocTemplate = new PhpElementType("phpDocTemplate");
  PhpDocElementType phpDocAttributeList = new PhpDocElementType("PhpDocAttributeList");
}

/*
 * Gathers the PHPDoc tree node types in one interface. By extending the token and stub type
 * interfaces, it lets one reference reach every PHPDoc token and node type; each constant is
 * created once, when the interface is first initialised.
 */
package com.jetbrains.php.lang.documentation.phpdoc.parser;

import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocElementType;
import com.jetbrains.php.lang.psi.PhpElementType;

public interface PhpDocElementTypes extends PhpDocTokenTypes, PhpDocStubElementTypes {

  /**
   * This is the only type here that overrides isLeftBound, which changes how the builder binds
   * this node to nearby whitespace.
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
  PhpElementType phpDocTemplate = new PhpElementType("phpDocTemplate");

  PhpDocElementType phpDocAttributeList = new PhpDocElementType("PhpDocAttributeList");
}

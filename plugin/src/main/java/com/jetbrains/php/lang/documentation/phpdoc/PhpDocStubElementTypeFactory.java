package com.jetbrains.php.lang.documentation.phpdoc;

import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocStubElementTypes;

import org.jetbrains.annotations.NotNull;

/**
 * Hands out the PHPDoc stub element types by name, so that the basic element type interface and
 * the stub element type interface share the very same instances.
 */
public final class PhpDocStubElementTypeFactory {
  private PhpDocStubElementTypeFactory() {
  }

  public static @NotNull IElementType getElementType(@NotNull String name) {
    return switch (name) {
      case "DOC_COMMENT" -> PhpDocStubElementTypes.DOC_COMMENT;
      case "phpDocSpecialTag" -> PhpDocStubElementTypes.phpDocSpecialTag;
      case "phpDocTag" -> PhpDocStubElementTypes.phpDocTag;
      case "phpDocReturn" -> PhpDocStubElementTypes.phpDocReturn;
      case "phpDocMixin" -> PhpDocStubElementTypes.phpDocMixin;
      case "phpDocThrows" -> PhpDocStubElementTypes.phpDocThrows;
      case "phpDocParam" -> PhpDocStubElementTypes.phpDocParam;
      case "phpDocProperty" -> PhpDocStubElementTypes.phpDocProperty;
      case "phpDocMethod" -> PhpDocStubElementTypes.phpDocMethod;
      default -> throw new IllegalArgumentException("Unknown PHPDoc element type: " + name);
    };
  }
}

package com.jetbrains.php.lang.parser;

import com.intellij.psi.tree.IElementType;

/**
 * The stub element types the grammar itself builds, under the names the newer parser parts use;
 * they are the same types as in {@link PhpStubElementTypes}.
 */
public interface BasicPhpStubElementTypes {
  IElementType ATTRIBUTE = PhpStubElementTypes.ATTRIBUTE;
  IElementType CLASS = PhpStubElementTypes.CLASS;
  IElementType FUNCTION = PhpStubElementTypes.FUNCTION;
  IElementType NAMESPACE = PhpStubElementTypes.NAMESPACE;
  IElementType NOT_PROMOTED_PARAMETER = PhpStubElementTypes.NOT_PROMOTED_PARAMETER;
  IElementType USE = PhpStubElementTypes.USE;
  IElementType USE_LIST = PhpStubElementTypes.USE_LIST;
}

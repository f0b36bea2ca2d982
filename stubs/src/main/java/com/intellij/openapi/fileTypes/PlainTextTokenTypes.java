// Stand-in for the IDE platform's PlainTextTokenTypes: the token type of plain text.
package com.intellij.openapi.fileTypes;

import com.intellij.psi.tree.IElementType;

public interface PlainTextTokenTypes {
  IElementType PLAIN_TEXT = new IElementType("PLAIN_TEXT", PlainTextLanguage.INSTANCE);
}

// Stand-in for the IDE platform's JsonElementTypes: the tokens and composite elements of a JSON tree.
package com.intellij.json;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;

public interface JsonElementTypes {
  IFileElementType FILE = new IFileElementType("JSON_FILE", JsonLanguage.INSTANCE);
  IElementType L_CURLY = new IElementType("{", JsonLanguage.INSTANCE);
  IElementType R_CURLY = new IElementType("}", JsonLanguage.INSTANCE);
  IElementType L_BRACKET = new IElementType("[", JsonLanguage.INSTANCE);
  IElementType R_BRACKET = new IElementType("]", JsonLanguage.INSTANCE);
  IElementType COMMA = new IElementType(",", JsonLanguage.INSTANCE);
  IElementType COLON = new IElementType(":", JsonLanguage.INSTANCE);
  /**
   * One STRING type stands for both quote kinds, WORD for numbers, true, false, null and bare
   * names, and COMMENT for both comment kinds; the platform keeps a separate token type for each
   * of these.
   */
  IElementType STRING = new IElementType("STRING", JsonLanguage.INSTANCE);
  IElementType WORD = new IElementType("WORD", JsonLanguage.INSTANCE);
  IElementType COMMENT = new IElementType("COMMENT", JsonLanguage.INSTANCE);
  IElementType OBJECT = new IElementType("OBJECT", JsonLanguage.INSTANCE);
  IElementType ARRAY = new IElementType("ARRAY", JsonLanguage.INSTANCE);
  IElementType PROPERTY = new IElementType("PROPERTY", JsonLanguage.INSTANCE);
  IElementType STRING_LITERAL = new IElementType("STRING_LITERAL", JsonLanguage.INSTANCE);
  IElementType LITERAL = new IElementType("LITERAL", JsonLanguage.INSTANCE);
}

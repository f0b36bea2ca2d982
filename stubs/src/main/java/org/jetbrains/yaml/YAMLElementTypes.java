// Stand-in for the YAML plug-in's YAMLElementTypes and YAMLTokenTypes: the tokens and composite elements of a YAML tree.
package org.jetbrains.yaml;

import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.IFileElementType;

public interface YAMLElementTypes {
  IFileElementType FILE = new IFileElementType("YAML_FILE", YAMLLanguage.INSTANCE);
  IElementType SCALAR_TEXT = new IElementType("SCALAR_TEXT", YAMLLanguage.INSTANCE);
  IElementType PUNCTUATION = new IElementType("PUNCTUATION", YAMLLanguage.INSTANCE);
  IElementType COMMENT = new IElementType("COMMENT", YAMLLanguage.INSTANCE);
  IElementType MAPPING = new IElementType("Mapping", YAMLLanguage.INSTANCE);
  IElementType KEY_VALUE_PAIR = new IElementType("Key value pair", YAMLLanguage.INSTANCE);
  IElementType SEQUENCE = new IElementType("Sequence", YAMLLanguage.INSTANCE);
  IElementType SEQUENCE_ITEM = new IElementType("Sequence item", YAMLLanguage.INSTANCE);
  IElementType SCALAR = new IElementType("Scalar", YAMLLanguage.INSTANCE);
}

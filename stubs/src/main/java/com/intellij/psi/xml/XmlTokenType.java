// Stand-in for the IDE platform's XmlTokenType: token types of XML.
package com.intellij.psi.xml;

import com.intellij.psi.tree.IElementType;

public interface XmlTokenType {
  IElementType XML_END_TAG_START = new IElementType("XML_END_TAG_START", null);
  IElementType XML_TAG_END = new IElementType("XML_TAG_END", null);
  IElementType XML_DATA_CHARACTERS = new IElementType("XML_DATA_CHARACTERS", null);
  IElementType XML_ATTRIBUTE_VALUE_TOKEN = new IElementType("XML_ATTRIBUTE_VALUE_TOKEN", null);
}

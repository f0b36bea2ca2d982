// Stand-in for the IDE platform's XmlElementType: element types of the XML and HTML trees.
package com.intellij.psi.xml;

import com.intellij.psi.tree.IElementType;

public interface XmlElementType extends XmlTokenType {
  IElementType XML_PROLOG = new IElementType("XML_PROLOG", null);
  IElementType XML_TEXT = new IElementType("XML_TEXT", null);
  IElementType XML_COMMENT = new IElementType("XML_COMMENT", null);
  IElementType HTML_TAG = new IElementType("HTML_TAG", null);
  IElementType HTML_RAW_TEXT = new IElementType("HTML_RAW_TEXT", null);
}

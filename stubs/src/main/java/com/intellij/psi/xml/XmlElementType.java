// Stand-in for the IDE platform's XmlElementType: element types of the XML and HTML trees.
package com.intellij.psi.xml;

import com.intellij.psi.tree.IElementType;

public interface XmlElementType {
  IElementType XML_TEXT = new IElementType("XML_TEXT", null);
  IElementType HTML_RAW_TEXT = new IElementType("HTML_RAW_TEXT", null);
  IElementType XML_COMMENT = new IElementType("XML_COMMENT", null);
}

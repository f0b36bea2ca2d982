// Stand-in for the IDE platform's XmlTag: an XML tag.
package com.intellij.psi.xml;

public interface XmlTag extends XmlElement {
  String getName();

  String getAttributeValue(String name);

  XmlAttribute[] getAttributes();

  XmlTag[] getSubTags();
}

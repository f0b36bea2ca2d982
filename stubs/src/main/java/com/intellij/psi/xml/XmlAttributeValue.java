// Stand-in for the IDE platform's XmlAttributeValue: the quoted value of an XML attribute.
package com.intellij.psi.xml;

public interface XmlAttributeValue extends XmlElement {
  String getValue();
}

// Stand-in for the IDE platform's XmlDocument: the document node of an XML file.
package com.intellij.psi.xml;

public interface XmlDocument extends XmlElement {
  XmlTag getRootTag();
}

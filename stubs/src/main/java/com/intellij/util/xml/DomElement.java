// Stand-in for the IDE platform's DomElement: a typed view of an XML tag or attribute.
package com.intellij.util.xml;

import com.intellij.psi.xml.XmlElement;
import com.intellij.psi.xml.XmlTag;

public interface DomElement {
  XmlTag getXmlTag();

  XmlElement getXmlElement();

  String getXmlElementName();

  DomElement getParent();

  XmlTag ensureTagExists();

  /** The nearest element of the class, starting at this one unless strict. */
  default <T extends DomElement> T getParentOfType(Class<T> requiredClass, boolean strict) {
    for (DomElement e = strict ? getParent() : this; e != null; e = e.getParent()) {
      if (requiredClass.isInstance(e)) return requiredClass.cast(e);
    }
    return null;
  }
}

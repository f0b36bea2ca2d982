// Stand-in for the IDE platform's DomTarget: the navigation target of a named DOM element.
package com.intellij.util.xml;

import com.intellij.pom.PomTarget;
import com.intellij.psi.xml.XmlAttributeValue;

public class DomTarget implements PomTarget {
  private final GenericDomValue<?> myNameElement;

  private DomTarget(GenericDomValue<?> nameElement) {
    myNameElement = nameElement;
  }

  /** The target named by the element's name attribute, if it has one. */
  public static DomTarget getTarget(DomElement element) {
    try {
      Object name = element.getClass().getMethod("findName").invoke(element);
      return name instanceof GenericDomValue ? getTarget(element, (GenericDomValue<?>)name) : null;
    }
    catch (ReflectiveOperationException e) {
      return null;
    }
  }

  public static DomTarget getTarget(DomElement element, GenericDomValue<?> nameElement) {
    return nameElement == null || nameElement.getStringValue() == null ? null : new DomTarget(nameElement);
  }

  public int getTextOffset() {
    XmlAttributeValue value = myNameElement instanceof GenericAttributeValue
                              ? ((GenericAttributeValue<?>)myNameElement).getXmlAttributeValue() : null;
    return value != null ? value.getTextOffset() : myNameElement.getXmlTag().getTextOffset();
  }
}

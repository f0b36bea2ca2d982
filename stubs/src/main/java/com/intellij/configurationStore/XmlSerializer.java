// Stand-in for the IDE platform's configurationStore serializer: writes a bean's options into a new element.
package com.intellij.configurationStore;

import org.jdom.Element;

public final class XmlSerializer {
  private XmlSerializer() {
  }

  public static Element serialize(Object bean) {
    Element element = new Element(bean.getClass().getSimpleName());
    com.intellij.util.xmlb.XmlSerializer.serializeInto(bean, element, null);
    return element;
  }
}

// Stand-in for the IDE platform's JDOMExternalizerUtil: reads and writes named values as <option name=".." value=".."/>.
package com.intellij.openapi.util;

import org.jdom.Element;

/**
 * Null is written as empty text; reading takes the first option of that name.
 */
public final class JDOMExternalizerUtil {
  private JDOMExternalizerUtil() {
  }

  public static void writeField(Element root, String fieldName, String value) {
    root.addContent(new Element("option").setAttribute("name", fieldName).setAttribute("value", value == null ? "" : value));
  }

  public static String readField(Element parent, String fieldName) {
    return readField(parent, fieldName, null);
  }

  public static String readField(Element parent, String fieldName, String defaultValue) {
    for (Object child : parent.getChildren("option")) {
      Element option = (Element)child;
      if (fieldName.equals(option.getAttributeValue("name"))) {
        String value = option.getAttributeValue("value");
        return value != null ? value : defaultValue;
      }
    }
    return defaultValue;
  }
}

/*
 * Turns phpdbg's XML reply to an evaluation into a PhpdbgProperty tree plus any stream output.
 * deserialize lets the base class read the request id and severity, then parseProperty takes the
 * root's name and uses the first child whose tag appears in PhpdbgProperty.TYPES as the value.
 * Arrays and objects with a positive num count recurse through parseChildElements, which calls
 * parseProperty on each element or property child, so nesting follows the XML depth.
 */
package com.jetbrains.php.debug.phpdbg.messages.requests;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.StringUtilRt;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.debug.phpdbg.messages.PhpdbgProperty;

import java.io.IOException;
import java.util.List;

import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpdbgEvaluateResponse extends PhpdbgResponse {
  private PhpdbgProperty myProperty;
  private String myOutputValue;

  @Override
  public PhpdbgResponse deserialize(Document packet) throws IOException {
    super.deserialize(packet);
    final Element element = packet.getRootElement();
    myProperty = parseProperty(element);

    // The text of a stream child becomes the output value; without one it is an empty string,
    // never null, which the evaluate handler compares against its error marker.
    final Element output = element.getChild("stream");
    myOutputValue = output == null ? "" : output.getText();

    return this;
  }

  @Nullable
  private static Element getPropertyElement(final Element root) {
    for (String type : PhpdbgProperty.TYPES) {
      Element child = root.getChild(type);
      if (child != null) return child;
    }
    return null;
  }

  @NotNull
  private PhpdbgProperty parseProperty(final Element element) {
    final String name = element.getAttributeValue("name");
    final Element content = getPropertyElement(element);

    if (content != null) {
      final String type = content.getName();
      final String clazz = content.getAttributeValue("class");
      final String rawValue = StringUtil.notNullize(content.getAttributeValue("value"));
      // A missing or non-numeric length falls back to the raw value's length, e.g. value "abc"
      // with no length gives 3.
      final int valueSize = StringUtilRt.parseInt(content.getAttributeValue("length"), rawValue.length());
      // A missing num means 0, which makes hasChildren false and skips child parsing.
      final int childCount = StringUtilRt.parseInt(content.getAttributeValue("num"), 0);
      final boolean hasChildren = childCount > 0;


      List<PhpdbgProperty> children = null;
      if (hasChildren) {
        // Only array and object have known child tags; for any other type with num > 0,
        // hasChildren stays true while children stays null.
        String elementName = StringUtil.equals(type, "array") ? "element" : StringUtil.equals(type, "object") ? "property" : null;
        if (StringUtil.isNotEmpty(elementName)) {
          children = parseChildElements(content, elementName);
        }
      }

      // name fills both name slots; address, the constant flag and the ref count are not read from
      // this reply, so they are passed as null, false and 0.
      final PhpdbgProperty property = new PhpdbgProperty(name, name, type, clazz, null, rawValue, valueSize, false, hasChildren, 0,
                                                         childCount, children);
      if (property == null) {
        throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                      "com/jetbrains/php/debug/phpdbg/messages/requests/PhpdbgEvaluateResponse",
                                                      "parseProperty"));
      }
      return property;
    }

    final PhpdbgProperty property = new PhpdbgProperty(name, name, "", null, null, "", 0, false, false, 0, 0, null);
    if (property == null) {
      throw new IllegalStateException(String.format("@NotNull method %s.%s must not return null",
                                                    "com/jetbrains/php/debug/phpdbg/messages/requests/PhpdbgEvaluateResponse",
                                                    "parseProperty"));
    }
    return property;
  }

  /**
   * Reads only the direct children with the given tag, in document order. The list size comes from
   * the XML itself and can differ from the num count passed separately.
   */
  private List<PhpdbgProperty> parseChildElements(@NotNull final Element array, @NotNull final String name) {
    final List<Element> elements = array.getChildren(name);
    final List<PhpdbgProperty> properties = ContainerUtil.newArrayList();

    for (Element element : elements) {
      properties.add(parseProperty(element));
    }

    return properties;
  }


  public PhpdbgProperty getProperty() {
    return myProperty;
  }

  public String getOutputValue() {
    return myOutputValue;
  }
}

/*
 * Reads the reply to info vars, globals or constants into one PhpdbgProperty built from the root
 * element's attributes. The base class parses the request id and severity first. Unlike the
 * evaluate response, no child elements are read, so the property never has children.
 */
package com.jetbrains.php.debug.phpdbg.messages.requests;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.StringUtilRt;
import com.jetbrains.php.debug.phpdbg.messages.PhpdbgProperty;

import java.io.IOException;

import org.jdom.Document;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;

public class PhpdbgGetVariablesResponse extends PhpdbgResponse {
  private PhpdbgProperty myProperty;

  @Override
  public PhpdbgResponse deserialize(Document packet) throws IOException {
    super.deserialize(packet);
    myProperty = parseProperty(packet.getRootElement());
    return this;
  }

  private static PhpdbgProperty parseProperty(@NotNull final Element element) throws IOException {
    // Only a root element tagged constant marks the property as a constant.
    final boolean isConstant = StringUtil.equals(element.getName(), "constant");
    final String shortName = element.getAttributeValue("name");
    final String type = element.getAttributeValue("type");
    final String className = element.getAttributeValue("instanceof");
    final String myAddress = element.getAttributeValue("address");
    final int myRefCount = StringUtilRt.parseInt(element.getAttributeValue("refcount"), 0);
    final String myRawValue = element.getAttributeValue("value");
    // Length falls back to the value's own length, or 0 with no value attribute, e.g. value
    // "hello" without length gives 5.
    final int myValueSize = StringUtilRt.parseInt(element.getAttributeValue("length"), myRawValue == null ? 0 : myRawValue.length());

    // Child count is fixed at 0 and the children list is null; the raw value stays null when the
    // value attribute is absent.
    return new PhpdbgProperty(shortName, shortName, type, className, myAddress, myRawValue, myValueSize, isConstant, false, myRefCount, 0,
                              null);
  }

  public PhpdbgProperty getProperty() {
    return myProperty;
  }
}

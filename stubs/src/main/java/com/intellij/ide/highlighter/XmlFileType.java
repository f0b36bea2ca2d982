// Stand-in for the IDE platform's XmlFileType: the XML file type.
package com.intellij.ide.highlighter;

public final class XmlFileType {
  public static final XmlFileType INSTANCE = new XmlFileType();

  private XmlFileType() {
  }

  public String getDefaultExtension() {
    return "xml";
  }
}

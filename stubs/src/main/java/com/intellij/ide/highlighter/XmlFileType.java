// Stand-in for the IDE platform's XmlFileType: the XML file type.
package com.intellij.ide.highlighter;

import com.intellij.lang.xml.XMLLanguage;
import com.intellij.openapi.fileTypes.LanguageFileType;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

/**
 * XML file type; this stub's getIcon gives null, unlike the platform's XML icon.
 */
public final class XmlFileType extends LanguageFileType {
  public static final XmlFileType INSTANCE = new XmlFileType();

  private XmlFileType() {
    super(XMLLanguage.INSTANCE);
  }

  @NotNull
  @Override
  public String getName() {
    return "XML";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "XML";
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return "xml";
  }

  @Override
  public Icon getIcon() {
    return null;
  }
}

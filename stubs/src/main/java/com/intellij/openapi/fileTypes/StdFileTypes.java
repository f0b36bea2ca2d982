// Stand-in for the IDE platform's StdFileTypes: the standard file types by name.
package com.intellij.openapi.fileTypes;

import com.intellij.ide.highlighter.HtmlFileType;
import com.intellij.ide.highlighter.XmlFileType;

public class StdFileTypes extends FileTypes {
  public static final LanguageFileType HTML = HtmlFileType.INSTANCE;
  public static final LanguageFileType XML = XmlFileType.INSTANCE;
}

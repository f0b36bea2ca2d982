// Stand-in for the IDE platform's CssFileType: the file type of CSS files.
package com.intellij.psi.css;

import com.intellij.lang.css.CSSLanguage;

import javax.swing.Icon;

public class CssFileType extends com.intellij.openapi.fileTypes.LanguageFileType {
  public static final CssFileType INSTANCE = new CssFileType();

  private CssFileType() {
    super(CSSLanguage.INSTANCE);
  }

  @Override
  public String getName() {
    return "CSS";
  }

  @Override
  public String getDescription() {
    return "CSS";
  }

  @Override
  public String getDefaultExtension() {
    return "css";
  }

  @Override
  public Icon getIcon() {
    return null;
  }
}

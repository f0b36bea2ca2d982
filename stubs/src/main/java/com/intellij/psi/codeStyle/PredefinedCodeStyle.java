// Stand-in for the IDE platform's PredefinedCodeStyle: a named set of code style values a user can apply to a language.
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;
import com.intellij.openapi.extensions.ExtensionPointName;

public abstract class PredefinedCodeStyle {
  public static final ExtensionPointName<PredefinedCodeStyle> EP_NAME = ExtensionPointName.create("com.intellij.predefinedCodeStyle");

  private final String myName;
  private final Language myLanguage;

  protected PredefinedCodeStyle(String name, Language language) {
    myName = name;
    myLanguage = language;
  }

  public String getName() {
    return myName;
  }

  public Language getLanguage() {
    return myLanguage;
  }

  public abstract void apply(CodeStyleSettings settings);
}

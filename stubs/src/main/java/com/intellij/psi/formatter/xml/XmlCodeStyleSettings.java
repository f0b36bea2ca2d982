// Stand-in for the IDE platform's XmlCodeStyleSettings: XML's own code style options.
package com.intellij.psi.formatter.xml;

import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.intellij.psi.codeStyle.CustomCodeStyleSettings;

public class XmlCodeStyleSettings extends CustomCodeStyleSettings {
  public boolean XML_LEGACY_SETTINGS_IMPORTED = false;

  public XmlCodeStyleSettings(CodeStyleSettings container) {
    super("XmlCodeStyleSettings", container);
  }
}

// Stand-in for the IDE platform's SettingsAwareBlock: a formatter block that knows the code style settings it formats with.
package com.intellij.psi.formatter.common;

import com.intellij.formatting.Block;
import com.intellij.psi.codeStyle.CodeStyleSettings;

public interface SettingsAwareBlock extends Block {
  CodeStyleSettings getSettings();
}

// Stand-in for the IDE platform's DisplayPriority: where a settings page sorts among its kind.
package com.intellij.psi.codeStyle;

public enum DisplayPriority {
  KEY_LANGUAGE_SETTINGS, COMMON_SETTINGS, LANGUAGE_SETTINGS, OTHER_SETTINGS
}

// Stand-in for the IDE platform's CodeStyleSettingsCustomizable: the code style page a language fills with options (no page is shown here).
package com.intellij.psi.codeStyle;

public interface CodeStyleSettingsCustomizable {
  int[] WRAP_VALUES = {CommonCodeStyleSettings.DO_NOT_WRAP, CommonCodeStyleSettings.WRAP_AS_NEEDED,
    CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM, CommonCodeStyleSettings.WRAP_ALWAYS};
  int[] WRAP_VALUES_FOR_SINGLETON = {CommonCodeStyleSettings.DO_NOT_WRAP, CommonCodeStyleSettings.WRAP_AS_NEEDED,
    CommonCodeStyleSettings.WRAP_ALWAYS};
  int[] BRACE_PLACEMENT_VALUES = {CommonCodeStyleSettings.END_OF_LINE, CommonCodeStyleSettings.NEXT_LINE_IF_WRAPPED,
    CommonCodeStyleSettings.NEXT_LINE, CommonCodeStyleSettings.NEXT_LINE_SHIFTED, CommonCodeStyleSettings.NEXT_LINE_SHIFTED2};

  /** Where a custom option goes relative to another option. */
  enum OptionAnchor {NONE, BEFORE, AFTER}

  default void showStandardOptions(String... optionNames) {
  }

  default void renameStandardOption(String fieldName, String newTitle) {
  }

  default void moveStandardOption(String fieldName, String newGroup) {
  }

  /** The remaining arguments are the optional anchor and anchor field, then the optional choice titles and values. */
  default void showCustomOption(Class<? extends CustomCodeStyleSettings> settingsClass, String fieldName, String title, String groupName,
                                Object... options) {
  }
}

// Stand-in for the IDE platform's WrappingUtil: the wrap type for a code style wrap option.
package com.intellij.psi.formatter;

import com.intellij.formatting.WrapType;
import com.intellij.psi.codeStyle.CommonCodeStyleSettings;

public final class WrappingUtil {
  private WrappingUtil() {
  }

  public static WrapType getWrapType(int setting) {
    return switch (setting) {
      case CommonCodeStyleSettings.WRAP_AS_NEEDED -> WrapType.NORMAL;
      case CommonCodeStyleSettings.WRAP_ALWAYS -> WrapType.ALWAYS;
      case CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM, CommonCodeStyleSettings.WRAP_AS_NEEDED | CommonCodeStyleSettings.WRAP_ON_EVERY_ITEM ->
        WrapType.CHOP_DOWN_IF_LONG;
      default -> WrapType.NONE;
    };
  }
}

// Stand-in for the IDE platform's IconUtil: common icons (blank here).
package com.intellij.util;

import com.intellij.util.ui.EmptyIcon;

import javax.swing.Icon;

public final class IconUtil {
  private IconUtil() {
  }

  public static Icon getAddIcon() {
    return EmptyIcon.create(16);
  }
}

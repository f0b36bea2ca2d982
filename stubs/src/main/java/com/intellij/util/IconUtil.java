// Stand-in for the IDE platform's IconUtil: shared icons (here: none are drawn).
package com.intellij.util;

import javax.swing.Icon;

public class IconUtil {
  public static Icon getAddIcon() {
    return null;
  }

  public static Icon getRemoveIcon() {
    return null;
  }

  public static Icon getAddClassIcon() {
    return null;
  }
}

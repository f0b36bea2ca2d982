// Stand-in for the IDE platform's CommonQuickFixBundle: texts shared by quick fixes.
package com.intellij.codeInspection;

import com.intellij.DynamicBundle;

public final class CommonQuickFixBundle {
  private static final DynamicBundle INSTANCE = new DynamicBundle(CommonQuickFixBundle.class, "messages.CommonQuickFixBundle");

  private CommonQuickFixBundle() {
  }

  public static String message(String key, Object... params) {
    return INSTANCE.getMessage(key, params);
  }
}

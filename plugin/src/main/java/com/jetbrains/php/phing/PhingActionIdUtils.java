package com.jetbrains.php.phing;

import org.jetbrains.annotations.NonNls;

/**
 * Action ids under which a target can be run from the keymap.
 */
public final class PhingActionIdUtils {
  @NonNls private static final String PREFIX = "Phing_";

  private PhingActionIdUtils() {
  }

  public static String getActionId(PhingBuildTarget target) {
    return PREFIX + target.getContextBuildFile().getFile().getPath() + "_" + target.getName();
  }
}

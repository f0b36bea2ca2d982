package com.jetbrains.php.config.interpreters;

import com.jetbrains.php.config.phpInfo.PhpInfo;
import icons.PhpIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.Nullable;

/**
 * The icon of an interpreter, chosen from what phpinfo told about it; local interpreters show the
 * PHP icon. Holds no state, so one instance serves all.
 */
public class PhpInterpreterIconProvider {
  public static final PhpInterpreterIconProvider INSTANCE = new PhpInterpreterIconProvider();

  public Icon getIcon(@Nullable PhpInfo phpInfo) {
    return PhpIcons.PhpIcon;
  }
}

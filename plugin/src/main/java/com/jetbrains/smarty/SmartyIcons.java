/*
 * Holds the Smarty file-type icon, loaded from the plugin's resources through IconLoader.
 */
package com.jetbrains.smarty;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

/** The Smarty plugin's icons. */
public final class SmartyIcons {
  public static final Icon FILETYPE_ICON = IconLoader.getIcon("/icons/smarty.svg", SmartyIcons.class);

  private SmartyIcons() {
  }
}

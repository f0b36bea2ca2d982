// Stand-in for the IDE platform's IconLoader: icons by resource path, through the icon manager.
package com.intellij.openapi.util;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

public final class IconLoader {
  private IconLoader() {
  }

  public static Icon getIcon(String path) {
    String p = path.startsWith("/") ? path.substring(1) : path;
    return IconManager.getInstance().loadRasterizedIcon(p, IconLoader.class.getClassLoader(), 0, 0);
  }
}

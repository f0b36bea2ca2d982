// Stand-in for the IDE platform's IconLoader: icons for the images a class's loader ships (none is drawn).
package com.intellij.openapi.util;

import com.intellij.ui.IconManager;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public final class IconLoader {
  /** The image at the path, looked up on the class path that the platform's classes are on. */
  public static @NotNull Icon getIcon(@NotNull String path) {
    return getIcon(path, IconLoader.class);
  }

  public static @NotNull Icon getIcon(@NotNull String path, @NotNull Class<?> aClass) {
    String resource = path.startsWith("/") ? path.substring(1) : path;
    return IconManager.getInstance().loadRasterizedIcon(resource, aClass.getClassLoader(), 0, 0);
  }

}

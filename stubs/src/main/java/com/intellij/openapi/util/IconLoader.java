// Stand-in for the IDE platform's IconLoader: icons for the images a class's loader ships (none is drawn).
package com.intellij.openapi.util;

import com.intellij.ui.IconManager;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public final class IconLoader {
  public static @NotNull Icon getIcon(@NotNull String path, @NotNull Class<?> aClass) {
    String resource = path.startsWith("/") ? path.substring(1) : path;
    return IconManager.getInstance().loadRasterizedIcon(resource, aClass.getClassLoader(), 0, 0);
  }
}

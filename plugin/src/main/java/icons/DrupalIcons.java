/*
 * Holds the plugin's icons as constants, each created once when the class initializes by passing
 * its resource path and two numbers to the platform IconManager.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class DrupalIcons {

  @NotNull
  public static final Icon Drupal = load("icons/drupal.svg", -1790915610, 0);
  @NotNull
  public static final Icon ImplementedHook = load("icons/implementedHook.svg", -1019848455, 2);
  @NotNull
  public static final Icon ImplementingHook = load("icons/implementingHook.svg", 341004845, 2);

  @NotNull
  private static Icon load(@NotNull String path, int cacheKey, int flags) {
      // This class's loader is passed so the path resolves against the plugin's own resources.
      return IconManager.getInstance().loadRasterizedIcon(path, DrupalIcons.class.getClassLoader(), cacheKey, flags);
  }
}

/*
 * Each icon is loaded through IconManager with this class's class loader and with flags 0; the
 * cache key comes from its path.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Holds the WordPress support's icons as constants, loaded once when the class is first used.
 */
public final class WordPressIcons {
  @NotNull
  public static final Icon HookElement = load("icons/wordpress/hookElement.svg", 0);
  @NotNull
  public static final Icon ImplementedHook = load("icons/wordpress/implementedHook.svg", 0);
  @NotNull
  public static final Icon ImplementingHook = load("icons/wordpress/implementingHook.svg", 0);
  @NotNull
  public static final Icon WordPress = load("icons/wordpress/wordpress.svg", 0);

  @NotNull
  private static Icon load(@NotNull String path, int flags) {
    // The cache key is path.hashCode(), so it depends only on the path string and each icon here
    // gets its own key.
    return IconManager.getInstance().loadRasterizedIcon(path, WordPressIcons.class.getClassLoader(), path.hashCode(), flags);
  }
}

package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Icons of the Doctrine Query Language support, loaded once when the class is first used.
 */
public final class DqlIcons {
  public static final @NotNull Icon Dql = load("icons/dql/dql.svg", 0, 0);

  private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, DqlIcons.class.getClassLoader(), cacheKey, flags);
  }
}

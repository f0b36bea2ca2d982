package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Icons of the Codeception support, loaded once when the class is first used.
 */
public final class CodeceptionIcons {
  public static final @NotNull Icon Codeception = load("icons/codeception/codeception.svg", 0, 0);

  private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, CodeceptionIcons.class.getClassLoader(), cacheKey, flags);
  }
}

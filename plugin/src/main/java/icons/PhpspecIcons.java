package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Icons of the PhpSpec support, loaded once when the class is first used.
 */
public final class PhpspecIcons {
  public static final @NotNull Icon Phpspec = load("icons/phpspec.svg", 0, 0);

  private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
    return IconManager.getInstance().loadRasterizedIcon(path, PhpspecIcons.class.getClassLoader(), cacheKey, flags);
  }
}

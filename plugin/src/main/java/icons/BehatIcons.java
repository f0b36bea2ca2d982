/*
 * Exposes one Behat icon, loaded once at class initialization from a bundled SVG through the IDE's
 * icon manager.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class BehatIcons {
  @NotNull
  public static final Icon Behat = load("icons/behat.svg", -1623068106, 0);

  @NotNull
  private static Icon load(@NotNull String path, int cacheKey, int flags) {
    // The path is resolved with this class's loader, so the SVG must ship in this plugin's
    // resources.
    Icon icon = IconManager.getInstance()
      .loadRasterizedIcon(path, BehatIcons.class.getClassLoader(), cacheKey,
                          flags);

    return icon;
  }
}

/*
 * Loads two PNG icons once, when the class initializes, through the platform's IconManager, and
 * holds them in static constants.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class CommandLineToolIcons {

  @NotNull
  private static Icon load(@NotNull String path, int cacheKey, int flags) {
    // Resolves the path with this class's class loader; both constants pass zero for cacheKey and
    // flags.
    return IconManager.getInstance().loadRasterizedIcon(path, CommandLineToolIcons.class.getClassLoader(), cacheKey, flags);
  }

  /**
   * Command line tools console
   */
  @NotNull
  public static final Icon Command_line_tools_console = load("icons/command_line_tools_console.png", 0, 0);
  /**
   * Command line tools tool window
   */
  @NotNull
  public static final Icon Command_line_tools_toolwindow = load("icons/command_line_tools_toolwindow.png", 0, 0);
}

/*
 * Loads two raster icons once, when the class is first initialized, by passing resource paths to
 * the platform IconManager.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Class containing all CommandLineTool icons for use in different UI.
 *
 */
public final class CommandLineToolIcons {
    @NotNull public static final Icon Command_line_tools_console = load("icons/command_line_tools_console.png", 0L, 0);
    @NotNull public static final Icon Command_line_tools_toolwindow = load("icons/command_line_tools_toolwindow.png", 0L, 0);

    private static @NotNull Icon load(@NotNull String path, long cacheKey, int flags) {
        // This class's loader resolves the path against its own module's resources; the cache key
        // and flags pass through unchanged.
        Icon icon = IconManager.getInstance().loadRasterizedIcon(path, CommandLineToolIcons.class.getClassLoader(), cacheKey, flags);
        return icon;
    }
}

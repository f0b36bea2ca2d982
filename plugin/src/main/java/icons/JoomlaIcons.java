/*
 * Holds the plugin icon, loaded once from an SVG resource through the IDE icon manager when the
 * class initializes.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class JoomlaIcons {
    @NotNull
    public static final Icon Joomla = load("icons/Joomla.svg", -2058589885, 0);

    @NotNull
    private static Icon load(@NotNull String path, int cacheKey, int flags) {
        // The path is resolved through this class's own class loader.
        return IconManager.getInstance().loadRasterizedIcon(path, JoomlaIcons.class.getClassLoader(), cacheKey, flags);
    }
}

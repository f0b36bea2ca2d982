/*
 * Exposes one Joomla icon, loaded once when the class initializes, from an SVG resource through
 * the platform's IconManager.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class JoomlaIcons {

    public static final @NotNull Icon Joomla = load("icons/Joomla.svg", -3801021646006727290L, 0);

    private static @NotNull Icon load(@NotNull String path, long cacheKey, int flags) {
        // Passing this class's loader makes the path resolve against the resources packaged
        // alongside this class.
        Icon icon = IconManager.getInstance().loadRasterizedIcon(path, JoomlaIcons.class.getClassLoader(), cacheKey, flags);
        return icon;
    }
}

/*
 * Holds the plugin's Phing icons as constants, loaded when this class is initialised. Each icon
 * goes through load with its resource path, a cache key and flags.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class PhingIcons {
    public static final @NotNull Icon ClosedPhingKeymap = load("icons/phing/closedPhingKeymap.svg", 635193685, 0);
    public static final @NotNull Icon Phing = load("icons/phing/phing.svg", 857701985, 0);
    public static final @NotNull Icon PhingToolWindow = load("icons/phing/phingToolWindow.svg", -2106143387, 2);
    public static final @NotNull Icon Target = load("icons/phing/target.svg", -631505465, 2);
    public static final @NotNull Icon Target_hiding = load("icons/phing/target_hiding.svg", -1362372842, 2);

    private static @NotNull Icon load(@NotNull String path, int cacheKey, int flags) {
        // The resource is resolved through this class's own class loader, so the paths are looked
        // up among this plugin's resources.
        return IconManager.getInstance().loadRasterizedIcon(path, PhingIcons.class.getClassLoader(), cacheKey, flags);
    }
}

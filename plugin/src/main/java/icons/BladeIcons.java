/*
 * Declares icon constants built once when the class initializes, each through the load helper,
 * which asks the platform IconManager for a rasterized icon from an SVG resource.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class BladeIcons {

    @NotNull
    public static final Icon Blade = load("icons/blade.svg", -458411834, 0);

    @NotNull
    public static final Icon Directive = load("icons/directive.svg", -1707812003, 0);

    @NotNull
    public static final Icon Section = load("icons/section.svg", 10604316, 0);

    /**
     * Paths resolve through this class's own class loader.
     */
    @NotNull
    private static Icon load(@NotNull String path, int cacheKey, int flags) {
        return IconManager.getInstance().loadRasterizedIcon(path, BladeIcons.class.getClassLoader(), cacheKey, flags);
    }
}

/*
 * Holds the plugin's icon, loaded once during class initialization through the platform
 * IconManager.
 */
package com.jetbrains.php.phpspec;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class PhpspecIcons {
    /**
     * Looks the path up among this class's class loader resources; cacheKey and flags pass
     * straight through.
     */
    @NotNull
    private static Icon load(@NotNull String path, long cacheKey, int flags) {
        return IconManager.getInstance().loadRasterizedIcon(path, PhpspecIcons.class.getClassLoader(), cacheKey, flags);
    }

    @NotNull
    public static final Icon Phpspec = load("icons/phpspec.svg", 2487752906788665753L, 0);
}

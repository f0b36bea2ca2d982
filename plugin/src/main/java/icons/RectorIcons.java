/*
 * Exposes one plugin icon, loaded once at class initialization from an SVG resource through the
 * platform's icon manager.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class RectorIcons {

	@NotNull
	public static final Icon Rector = load("icons/rector.svg", 117489765, 0);

	@NotNull
	private static Icon load(@NotNull String path, int cacheKey, int flags) {
		// This class's class loader resolves the path against the plugin's own resources.
		return IconManager.getInstance().loadRasterizedIcon(path, RectorIcons.class.getClassLoader(), cacheKey, flags);
	}
}

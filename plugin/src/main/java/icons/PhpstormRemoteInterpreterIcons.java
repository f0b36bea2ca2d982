/*
 * Loads two interpreter icons from SVG resources into static constants once, when the class
 * initializes, by sending each path, numeric key and flags through the IDE icon manager.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class PhpstormRemoteInterpreterIcons {
    public static final @NotNull Icon RemoteHHVM_interpreter = load("icons/remoteHHVM_interpreter.svg", -7334504180946135220L, 0);
    public static final @NotNull Icon RemotePHP_interpreter = load("icons/remotePHP_interpreter.svg", -4449377568350917153L, 0);

    /**
     * Resources are resolved with this class's own class loader.
     */
    private static @NotNull Icon load(final @NotNull String path, final long cacheKey, final int flags) {
        final Icon icon = IconManager.getInstance().loadRasterizedIcon(path, PhpstormRemoteInterpreterIcons.class.getClassLoader(), cacheKey, flags);
        return icon;
    }
}

/*
 * Holds the REST client's small icon as a constant, loaded once through IconManager with this
 * class's class loader, key 0 and flags 0.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class RestClientIcons {
  public static final @NotNull Icon Rest_client_icon_small = load("icons/restClient/rest_client_icon_small.svg");

  private static @NotNull Icon load(@NotNull String path) {
    return IconManager.getInstance().loadRasterizedIcon(path, RestClientIcons.class.getClassLoader(), 0, 0);
  }
}

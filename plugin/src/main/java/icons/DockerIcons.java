/*
 * Holds Docker icons as constants, each loaded once through IconManager with this class's class
 * loader and no cache key or flags.
 */
package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public final class DockerIcons {
  public static final @NotNull Icon Docker = load("icons/docker/docker.svg");
  public static final @NotNull Icon ContainersList_2 = load("icons/docker/containersList.svg");

  private static @NotNull Icon load(@NotNull String path) {
    return IconManager.getInstance().loadRasterizedIcon(path, DockerIcons.class.getClassLoader(), 0, 0);
  }
}

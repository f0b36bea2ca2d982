// Stand-in for the IDE platform's icon manager: hands out icons for images that a class loader
// ships, as the icon holders in package icons ask for them. No image is decoded or drawn.
package com.intellij.ui;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import javax.swing.Icon;
import java.awt.Component;
import java.awt.Graphics;
import java.net.URL;

public final class IconManager {
  private static final IconManager INSTANCE = new IconManager();

  public static @NotNull IconManager getInstance() {
    return INSTANCE;
  }

  public @NotNull Icon loadRasterizedIcon(@NotNull String path, @NotNull ClassLoader classLoader, long cacheKey, int flags) {
    return new ResourceIcon(path, classLoader.getResource(path));
  }

  public @NotNull Icon loadRasterizedIcon(@NotNull String path, @NotNull ClassLoader classLoader, int cacheKey, int flags) {
    return loadRasterizedIcon(path, classLoader, (long)cacheKey, flags);
  }

  private final java.util.Map<PlatformIcons, Icon> myPlatformIcons = new java.util.EnumMap<>(PlatformIcons.class);

  /** The stock icon of that name: one blank icon per name, the same each time. */
  public synchronized @NotNull Icon getPlatformIcon(@NotNull PlatformIcons id) {
    return myPlatformIcons.computeIfAbsent(id, key -> new ResourceIcon(key.name(), null));
  }

  public @NotNull com.intellij.ui.icons.RowIcon createRowIcon(int iconCount) {
    return new RowIcon(iconCount);
  }

  /** An icon of the standard size that knows the image it was asked for; {@code url} is null where none ships. */
  public static final class ResourceIcon implements Icon {
    private final String path;
    private final URL url;

    ResourceIcon(@NotNull String path, @Nullable URL url) {
      this.path = path;
      this.url = url;
    }

    public @NotNull String getPath() {
      return path;
    }

    public @Nullable URL getUrl() {
      return url;
    }

    @Override
    public void paintIcon(Component c, Graphics g, int x, int y) {
    }

    @Override
    public int getIconWidth() {
      return 16;
    }

    @Override
    public int getIconHeight() {
      return 16;
    }

    @Override
    public String toString() {
      return path;
    }
  }

  /** An icon shown as the base icon until the evaluator's icon is ready; here the evaluator runs at once. */
  public <T> @NotNull Icon createDeferredIcon(@NotNull Icon base, T param, @NotNull java.util.function.Function<? super T, ? extends Icon> evaluator) {
    Icon icon = evaluator.apply(param);
    return icon != null ? icon : base;
  }
}

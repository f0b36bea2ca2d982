package icons;

import com.intellij.ui.IconManager;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

/**
 * Icons of the database tools; loaded once, when the class initialises.
 */
public final class DatabaseIcons {
  public static final @NotNull Icon Dbms = load("icons/database/dbms.svg");

  private static @NotNull Icon load(@NotNull String path) {
    return IconManager.getInstance().loadRasterizedIcon(path, DatabaseIcons.class.getClassLoader(), 0L, 0);
  }
}

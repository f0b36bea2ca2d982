// Stand-in for the database plug-in's DatabaseIcons: its icons, as blank placeholders.
package com.intellij.persistence;

import com.intellij.openapi.util.IconLoader;

import javax.swing.Icon;

public final class DatabaseIcons {
  public static final Icon DB_ICON = IconLoader.getIcon("/icons/database/db.svg");

  private DatabaseIcons() {
  }
}

/*
 * Lists the Joomla extension kinds a project can start as, each with its display text and the
 * folder name it uses.
 */
package com.jetbrains.php.joomla;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public enum JoomlaExtensionType {
  COMPONENT("Joomla! Component", "component"),
  MODULE("Joomla! Module", "module"),
  PLUGIN("Joomla! Plugin", "plugin"),
  TEMPLATE("Joomla! Template", "template"),
  /**
   * Has no folder name, so getFolderName returns null for this constant alone.
   */
  EMPTY_PROJECT("Empty Joomla! project", null);

  private final String myText;
  private final String myDirectoryName;

  JoomlaExtensionType(@NotNull String text, @Nullable String directoryName) {
    myText = text;
    myDirectoryName = directoryName;
  }

  public String getText() {
    return myText;
  }

  public String getFolderName() {
    return myDirectoryName;
  }
}

// Stand-in for the IDE platform's ProjectTemplate: an entry of the new-project wizard.
package com.intellij.platform;

import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public interface ProjectTemplate {
  @NotNull String getName();

  String getDescription();

  Icon getIcon();
}

package com.jetbrains.php.tools.quality;

import com.intellij.openapi.project.Project;

import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * The project-level options part of a quality tool's settings page. The validate callback re-checks the
 * tool's configuration when an option that affects it changes.
 */
public abstract class QualityToolsOptionsPanel {
  protected final @NotNull Project myProject;
  protected final @NotNull Runnable myValidate;
  protected final @NotNull QualityToolType<?> myQualityToolType;

  protected QualityToolsOptionsPanel(@NotNull Project project, @NotNull Runnable validate, @NotNull QualityToolType<?> qualityToolType) {
    myProject = project;
    myValidate = validate;
    myQualityToolType = qualityToolType;
  }

  public abstract JPanel getOptionsPanel();

  public abstract boolean isModified();

  public abstract void apply();

  public abstract void reset();
}

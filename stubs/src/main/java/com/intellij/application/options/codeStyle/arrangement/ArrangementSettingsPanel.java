// Stand-in for the IDE platform's ArrangementSettingsPanel: the code style page for a language's arrangement rules (no UI here).
package com.intellij.application.options.codeStyle.arrangement;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.codeStyle.CodeStyleSettings;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class ArrangementSettingsPanel {
  public ArrangementSettingsPanel(@NotNull CodeStyleSettings settings, @NotNull Language language) {
  }

  protected abstract int getRightMargin();

  @NotNull
  protected abstract FileType getFileType();

  @Nullable
  protected abstract String getPreviewText();
}

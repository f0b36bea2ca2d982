/*
 * Code style settings panel for PHP arrangement rules, tied to the PHP language and file type,
 * with an 80-column right margin.
 */
package com.jetbrains.php.arrangement;

import com.intellij.application.options.codeStyle.arrangement.ArrangementSettingsPanel;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLanguage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpArrangementPanel extends ArrangementSettingsPanel {

  public PhpArrangementPanel(@NotNull CodeStyleSettings settings) {
    super(settings, PhpLanguage.INSTANCE);
  }

  @Override
  protected int getRightMargin() {
    return 80;
  }

  @NotNull
  @Override
  protected FileType getFileType() {
    return PhpFileType.INSTANCE;
  }

  @Nullable
  @Override
  protected String getPreviewText() {
    // Returning null gives the panel no sample PHP text to preview.
    return null;
  }
}

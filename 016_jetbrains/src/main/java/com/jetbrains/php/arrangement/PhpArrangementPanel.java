/*
 * Configures the code-style arrangement settings panel for PHP. The constructor hands the settings
 * and the PHP language to the base panel, and the overrides report the PHP file type and a right
 * margin of 80 columns.
 */
package com.jetbrains.php.arrangement;

import com.intellij.application.options.codeStyle.arrangement.ArrangementSettingsPanel;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.psi.codeStyle.CodeStyleSettings;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.PhpLanguage;

import org.jetbrains.annotations.NotNull;

public class PhpArrangementPanel extends ArrangementSettingsPanel {
  public PhpArrangementPanel(@NotNull final CodeStyleSettings settings) {
    super(settings, PhpLanguage.INSTANCE);
  }

  protected int getRightMargin() {
    return 80;
  }

  @NotNull
  protected FileType getFileType() {
    FileType phpFileType = PhpFileType.INSTANCE;
    return phpFileType;
  }

  protected String getPreviewText() {
    return null;
  }

}

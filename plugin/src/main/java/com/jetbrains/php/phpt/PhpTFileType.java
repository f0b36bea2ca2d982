/*
 * Declares the single file type for PHPT files, tied to the PHPT language, with "phpt" as default
 * extension and the PHP icon.
 */
package com.jetbrains.php.phpt;

import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.NlsSafe;

import icons.PhpIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpTFileType extends LanguageFileType {

  public static final PhpTFileType INSTANCE = new PhpTFileType();

  /**
   * One constant serves as both name and description.
   */
  @NlsSafe private static final String PHPT = "PHPT";

  /**
   * Private, so INSTANCE stays the only instance.
   */
  private PhpTFileType() {
    super(PhpTLanguage.INSTANCE);
  }

  @NotNull
  @Override
  public String getName() {
    return PHPT;
  }

  @NotNull
  @Override
  public String getDescription() {
    return PHPT;
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return "phpt";
  }

  @Nullable
  @Override
  public Icon getIcon() {
    return PhpIcons.PhpIcon;
  }
}

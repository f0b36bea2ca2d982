/*
 * Registers the PHPT file type as a singleton bound to the PHPT language. It reports one shared
 * label as both name and description, phpt as the default extension, and the PHP icon.
 */
package com.jetbrains.php.phpt;

import com.intellij.openapi.fileTypes.LanguageFileType;
import com.intellij.openapi.util.NlsSafe;

import icons.PhpIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;

public class PhpTFileType extends LanguageFileType {
  public static final PhpTFileType INSTANCE = new PhpTFileType();
  /**
   * Returned by both getName and getDescription, so the two always match.
   */
  @NlsSafe private static final String PHPT = "PHPT";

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

  @Override
  public Icon getIcon() {
    return PhpIcons.PhpIcon;
  }
}

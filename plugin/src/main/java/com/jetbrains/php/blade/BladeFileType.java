/*
 * Defines the single Blade file type, bound to BladeLanguage, with its name, description, icon and
 * the two-part default extension blade.php.
 */
package com.jetbrains.php.blade;

import com.intellij.openapi.fileTypes.LanguageFileType;
import icons.BladeIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

/**
 * Blade templates: files named *.blade.php.
 */
public final class BladeFileType extends LanguageFileType {
  public static final BladeFileType INSTANCE = new BladeFileType();
  @NonNls public static final String DEFAULT_EXTENSION = "blade.php";

  /**
   * Private, so INSTANCE stays the only object of this type.
   */
  private BladeFileType() {
    super(BladeLanguage.INSTANCE);
  }

  @Override
  public @NotNull String getName() {
    return "Blade";
  }

  @Override
  public @NotNull String getDescription() {
    return "Blade template";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return DEFAULT_EXTENSION;
  }

  @Override
  public Icon getIcon() {
    return BladeIcons.Blade;
  }
}

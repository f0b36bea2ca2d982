// Stand-in for the YAML plugin's YAMLFileType: the file type of .yml/.yaml files, in the YAML language.
package org.jetbrains.yaml;

import com.intellij.openapi.fileTypes.LanguageFileType;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class YAMLFileType extends LanguageFileType {
  public static final YAMLFileType YML = new YAMLFileType();

  private YAMLFileType() {
    super(YAMLLanguage.INSTANCE);
  }

  @Override
  public @NotNull String getName() {
    return "YAML";
  }

  @Override
  public @NotNull String getDescription() {
    return "YAML";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "yml";
  }

  @Override
  public @Nullable Icon getIcon() {
    return null;
  }
}

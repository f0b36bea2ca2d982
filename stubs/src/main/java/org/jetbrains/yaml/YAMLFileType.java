// Stand-in for the YAML plugin's YAMLFileType: the file type of .yml/.yaml files.
package org.jetbrains.yaml;

import com.intellij.openapi.fileTypes.FileType;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class YAMLFileType implements FileType {
  public static final YAMLFileType YML = new YAMLFileType();

  private YAMLFileType() {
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

  @Override
  public boolean isBinary() {
    return false;
  }
}

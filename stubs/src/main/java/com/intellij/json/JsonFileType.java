// Stand-in for the IDE platform's JsonFileType: the JSON file type.
package com.intellij.json;

import com.intellij.openapi.fileTypes.LanguageFileType;
import org.jetbrains.annotations.NotNull;

import javax.swing.Icon;

public class JsonFileType extends LanguageFileType {
  public static final JsonFileType INSTANCE = new JsonFileType();

  protected JsonFileType() {
    super(JsonLanguage.INSTANCE);
  }

  @NotNull
  @Override
  public String getName() {
    return "JSON";
  }

  @NotNull
  @Override
  public String getDescription() {
    return "JSON";
  }

  @NotNull
  @Override
  public String getDefaultExtension() {
    return "json";
  }

  /**
   * Gives no icon in this stub, unlike the platform's JsonFileType, which shows the JSON file
   * icon.
   */
  @Override
  public Icon getIcon() {
    return null;
  }
}

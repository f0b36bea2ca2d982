// Stand-in for the RegExp plugin's RegExpFileType: the file type of regular expressions.
package org.intellij.lang.regexp;

import com.intellij.openapi.fileTypes.LanguageFileType;
import javax.swing.Icon;
import org.jetbrains.annotations.NotNull;

public final class RegExpFileType extends LanguageFileType {
  public static final RegExpFileType INSTANCE = new RegExpFileType();

  private RegExpFileType() {
    super(RegExpLanguage.INSTANCE);
  }

  @Override
  public @NotNull String getName() {
    return "RegExp";
  }

  @Override
  public @NotNull String getDescription() {
    return "Regular expression";
  }

  @Override
  public @NotNull String getDefaultExtension() {
    return "regexp";
  }

  /**
   * This stub gives no icon, while the plugin's file type returns its regexp icon.
   */
  @Override
  public Icon getIcon() {
    return null;
  }
}

// Stand-in for the IDE platform's CodeStyleSettings: code style of a project, per language.
package com.intellij.psi.codeStyle;

import com.intellij.lang.Language;
import com.intellij.openapi.fileTypes.FileType;

import java.util.HashMap;
import java.util.Map;

public class CodeStyleSettings implements Cloneable {
  private final Map<Class<?>, CustomCodeStyleSettings> myCustomSettings = new HashMap<>();

  /** One instance per class, made on first use through its (CodeStyleSettings) constructor. */
  public <T extends CustomCodeStyleSettings> T getCustomSettings(Class<T> aClass) {
    return aClass.cast(myCustomSettings.computeIfAbsent(aClass, c -> {
      try {
        return aClass.getConstructor(CodeStyleSettings.class).newInstance(this);
      }
      catch (ReflectiveOperationException e) {
        throw new IllegalStateException(e);
      }
    }));
  }

  private final Map<Language, CommonCodeStyleSettings> myCommonSettings = new HashMap<>();
  private final Map<FileType, CommonCodeStyleSettings.IndentOptions> myIndentOptions = new HashMap<>();

  public int RIGHT_MARGIN = 120;
  public final CommonCodeStyleSettings.IndentOptions OTHER_INDENT_OPTIONS = new CommonCodeStyleSettings.IndentOptions();

  /** One instance per language, so values set on it are kept; it starts from the defaults that the language's registered
   * code style provider gives. */
  public CommonCodeStyleSettings getCommonSettings(Language language) {
    CommonCodeStyleSettings common = myCommonSettings.get(language);
    if (common == null) {
      common = new CommonCodeStyleSettings(this);
      LanguageCodeStyleSettingsProvider provider = LanguageCodeStyleSettingsProvider.forLanguage(language);
      if (provider != null) provider.customizeDefaults(common, common.getIndentOptions());
      myCommonSettings.put(language, common);
    }
    return common;
  }

  /** A language with a registered code style provider keeps its indent options in its common settings. */
  public CommonCodeStyleSettings.IndentOptions getIndentOptions(FileType fileType) {
    if (fileType instanceof com.intellij.openapi.fileTypes.LanguageFileType languageFileType &&
        LanguageCodeStyleSettingsProvider.forLanguage(languageFileType.getLanguage()) != null) {
      return getCommonSettings(languageFileType.getLanguage()).getIndentOptions();
    }
    return myIndentOptions.computeIfAbsent(fileType, t -> new CommonCodeStyleSettings.IndentOptions());
  }

  /** A copy to edit apart from these settings: the stand-in copies the right margin; per-language values start from defaults. */
  @Override
  public CodeStyleSettings clone() {
    CodeStyleSettings copy = new CodeStyleSettings();
    copy.RIGHT_MARGIN = RIGHT_MARGIN;
    return copy;
  }

  public int getIndentSize(FileType fileType) {
    return getIndentOptions(fileType).INDENT_SIZE;
  }
}

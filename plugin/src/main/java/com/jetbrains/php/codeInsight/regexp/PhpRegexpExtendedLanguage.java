package com.jetbrains.php.codeInsight.regexp;

import com.intellij.lang.Language;
import org.intellij.lang.regexp.RegExpLanguage;

/**
 * PHP regular expressions written with the x modifier (/.../x), where white space and # comments
 * in the pattern are ignored.
 */
public final class PhpRegexpExtendedLanguage extends Language {
  public static final PhpRegexpExtendedLanguage INSTANCE = new PhpRegexpExtendedLanguage();

  private PhpRegexpExtendedLanguage() {
    super(RegExpLanguage.INSTANCE, "PhpRegExpExtended");
  }
}

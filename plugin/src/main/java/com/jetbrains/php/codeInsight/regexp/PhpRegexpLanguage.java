package com.jetbrains.php.codeInsight.regexp;

import com.intellij.lang.Language;
import org.intellij.lang.regexp.RegExpLanguage;

/**
 * The dialect of regular expressions that PHP's preg_* functions take (PCRE), injected into their
 * pattern strings.
 */
public final class PhpRegexpLanguage extends Language {
  public static final PhpRegexpLanguage INSTANCE = new PhpRegexpLanguage();

  private PhpRegexpLanguage() {
    super(RegExpLanguage.INSTANCE, "PhpRegExp");
  }
}

package com.jetbrains.php.lang;

import com.intellij.lang.Language;
import org.jetbrains.annotations.NotNull;

/**
 * The PHP language. {@link #INJECTABLE_INSTANCE} is the dialect used for PHP injected into other
 * text (e.g. a test file's sections), so an injected fragment gets its own file element type.
 */
public class PhpLanguage extends Language {
  public static final PhpLanguage INSTANCE = new PhpLanguage();
  public static final PhpLanguage INJECTABLE_INSTANCE = new PhpLanguage(INSTANCE, "InjectablePHP");

  private PhpLanguage() {
    super("PHP", "text/php", "application/x-php", "application/x-httpd-php");
  }

  private PhpLanguage(@NotNull PhpLanguage base, @NotNull String id) {
    super(base, id);
  }

  @NotNull
  @Override
  public String getDisplayName() {
    return "PHP";
  }
}

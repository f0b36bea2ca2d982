package com.jetbrains.php.tools.quality.phpCSFixer;

import com.intellij.util.ArrayUtil;
import com.intellij.util.PathUtil;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.Nullable;

/**
 * Knows the names of PHP CS Fixer's own config files, in the order the tool looks for them.
 */
public final class PhpCSFixerRulesetAnalyzer {
  @NonNls public static final String[] PHP_CS_CONFIG = {".php-cs-fixer.php", ".php-cs-fixer.dist.php", ".php_cs", ".php_cs.dist"};

  private PhpCSFixerRulesetAnalyzer() {
  }

  /** Whether the file at the path is a PHP CS Fixer config file, judged by its name. */
  public static boolean isCodingStandardFile(@Nullable String path) {
    return path != null && ArrayUtil.contains(PathUtil.getFileName(path), PHP_CS_CONFIG);
  }
}

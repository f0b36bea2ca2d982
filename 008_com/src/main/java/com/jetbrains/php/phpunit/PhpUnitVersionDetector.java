/*
 * Turns the text PHPUnit prints about itself into a PhpUnitVersion through the base detector's
 * parse hook; getInstance creates one instance on first use and returns it afterwards.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpTestFrameworkVersionDetector;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitVersionDetector extends PhpTestFrameworkVersionDetector<PhpUnitVersion> {
  private static final Logger LOG = Logger.getInstance("com.jetbrains.php.phpunit.PhpUnitVersion");
  private static final String PHPUNIT = "PHPUnit";
  private static PhpUnitVersionDetector myInstance;

  public static PhpUnitVersionDetector getInstance() {
    if (myInstance == null) {
      myInstance = new PhpUnitVersionDetector();
    }

    return myInstance;
  }

  @Override
  @NotNull

  protected String getTitle() {
    //noinspection ConstantConditions
    return PhpBundle.message("phpunit.getting.phpunit.version");
  }

  @Override
  @Nullable
  protected PhpUnitVersion parse(@Nullable String output) {
    // The first space-separated word must be PHPUnit, in any letter case; for example, "PHPUnit
    // 5.1" yields create("5.1"). Empty or null output, a single word, or a different first word is
    // logged and mapped to the unknown version.
    List<String> split = StringUtil.isNotEmpty(output) ? StringUtil.split(output.trim(), " ") : null;
    if (split != null && split.size() >= 2 && StringUtil.equalsIgnoreCase(split.get(0), PHPUNIT)) {
      return PhpUnitVersion.create(split.get(1).trim());
    }
    LOG.warn("Fail to detect PHPUnit version: " + output);
    return PhpUnitVersion.getUnknownVersion();
  }
}

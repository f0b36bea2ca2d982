/*
 * Finds the PHPUnit version by letting the shared test-framework version detector run the
 * executable, while this class supplies the display name, progress title and output parsing. parse
 * accepts output whose first word is "PHPUnit" and takes the second word as the version.
 * getPhpUnitVersion reduces the detected PhpUnitVersion to its version string.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpTestFrameworkVersionDetector;
import com.jetbrains.php.config.interpreters.PhpInterpreter;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnitVersionDetector extends PhpTestFrameworkVersionDetector<PhpUnitVersion> {
  private static final String PHPUNIT = "PHPUnit";
  /**
   * Created on the first getInstance call and reused afterwards.
   */
  private static PhpUnitVersionDetector myInstance;

  public static PhpUnitVersionDetector getInstance() {
    if (myInstance == null) {
      myInstance = new PhpUnitVersionDetector();
    }
    return myInstance;
  }

  /**
   * The version of the PHPUnit executable (e.g. a phar) that the interpreter runs; null when none is told.
   */
  @Nullable
  public static String getPhpUnitVersion(@NotNull Project project, @NotNull PhpInterpreter interpreter, @Nullable String executable)
    throws ExecutionException {
    PhpUnitVersion version = getInstance().getVersion(project, interpreter, executable);
    // Returns null when the detector reports no version.
    return version != null ? version.getVersion() : null;
  }

  @Override
  @NotNull
  protected String getPresentableName() {
    return PHPUNIT;
  }

  @Override
  @NotNull
  protected String getTitle() {
    return PhpBundle.message("phpunit.getting.phpunit.version");
  }

  @Override
  @NotNull
  protected PhpUnitVersion parse(@Nullable String output) throws ExecutionException {
    // For example, "PHPUnit 9.5.10 extra text" is trimmed and split on spaces into ["PHPUnit",
    // "9.5.10", ...]. The first token matches case-insensitively, so "9.5.10" is passed to
    // PhpUnitVersion.create.
    final List<String> split = StringUtil.isNotEmpty(output) ? StringUtil.split(output.trim(), " ") : null;
    if (null != split && split.size() >= 2 && StringUtil.equalsIgnoreCase(split.get(0), PHPUNIT)) {
      return PhpUnitVersion.create(split.get(1).trim());
    }
    // Null or empty output, a single token, or a different first word all end here, with the raw
    // output included in the message.
    throw new ExecutionException("Can not parse PHPUnit version output: " + output);
  }
}

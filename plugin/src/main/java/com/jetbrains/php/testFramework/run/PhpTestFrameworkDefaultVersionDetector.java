/*
 * Checks a test framework's version output for the base detector. The constructor supplies the
 * command-line options and display name that the base detector reads through the two getters.
 * parse then turns the tool's printed text into a bare version string. It rejects any output whose
 * first word is not the expected prefix, or whose last word does not begin with a digit.
 */
package com.jetbrains.php.testFramework.run;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.php.PhpTestFrameworkVersionDetector;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.openapi.util.text.StringUtil.equalsIgnoreCase;
import static com.intellij.openapi.util.text.StringUtil.isDecimalDigit;
import static com.intellij.openapi.util.text.StringUtil.notNullize;
import static com.intellij.openapi.util.text.StringUtil.split;
import static com.jetbrains.php.PhpBundle.message;

public class PhpTestFrameworkDefaultVersionDetector extends PhpTestFrameworkVersionDetector<String> {
  private static final Logger LOG = Logger.getInstance(PhpTestFrameworkDefaultVersionDetector.class);

  /**
   * Returned as is by getVersionOptions, so the array passed to the constructor is shared rather
   * than copied.
   */
  private final String[] myOptions;
  private final String myToolName;
  /**
   * Word that must open the version output, matched without regard to case.
   */
  private final String myPrefix;

  public PhpTestFrameworkDefaultVersionDetector(@NotNull final String[] options, @NotNull final String toolName, @NotNull final String prefix) {
    super();
    myOptions = options;
    myToolName = toolName;
    myPrefix = prefix;
  }

  @Override
  @NotNull
  protected String getPresentableName() {
    return myToolName;
  }

  @NotNull
  @Override
  protected String[] getVersionOptions() {
    return myOptions;
  }

  @NotNull
  @Override
  public String parse(@Nullable final String output) throws ExecutionException {
    // Null output becomes an empty string here, so it fails the two-token check below instead of
    // causing a null pointer error.
    final List<String> splitVersion = split(notNullize(output).trim(), " ");
    if (splitVersion.size() < 2) {
      final String message = message("php.test.framework.version.configuration.ui.can.not.parse.version", output);
      LOG.debug(message);
      throw new ExecutionException(message);
    }
    if (!equalsIgnoreCase(splitVersion.get(0), myPrefix)) {
      final String message = message("php.test.framework.version.configuration.ui.can.not.parse.version", output);
      LOG.debug(message);
      throw new ExecutionException(message);
    }
    // The version is taken from the last space-separated token, not the second, so with prefix
    // tool the output tool 1.2.3-beta gives 1.2.3-beta here and 1.2.3 after the dash split below.
    final String versionString = splitVersion.get(splitVersion.size() - 1).trim();
    final String realVersion = split(versionString, "-").get(0).trim();
    // The result must begin with a digit, so with prefix tool the output tool version unknown
    // passes the prefix check yet is rejected here because unknown is not a number.
    if (realVersion.isEmpty() || !isDecimalDigit(realVersion.charAt(0))) {
      final String message = message("php.test.framework.version.configuration.ui.can.not.parse.version", output);
      LOG.debug(message);
      throw new ExecutionException(message);
    }
    return realVersion;
  }
}

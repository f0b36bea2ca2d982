/*
 * A label whose text always matches the version it holds: setVersion stores the version and picks
 * the found or not-detected message, filled with the tool name.
 */
package com.jetbrains.php.testFramework.ui;

import com.jetbrains.php.PhpBundle;

import javax.swing.JLabel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Shows the detected version of a test framework, or that none was found.
 */
public class PhpTestFrameworkVersionLabel extends JLabel {
  private final String myToolName;
  private String myVersion;

  public PhpTestFrameworkVersionLabel(@NotNull String toolName) {
    myToolName = toolName;
    // Starts in the not-detected state rather than with empty text.
    setVersion(null);
  }

  @Nullable
  public String getVersion() {
    return myVersion;
  }

  public void setVersion(@Nullable String version) {
    myVersion = version;
    setText(version == null
            ? PhpBundle.message("php.test.framework.version.not.detected", myToolName)
            : PhpBundle.message("php.test.framework.version", myToolName, version));
  }
}

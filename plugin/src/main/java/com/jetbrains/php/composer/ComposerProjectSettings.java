/*
 * Immutable settings for creating a project from a Composer package. Values are supplied in one of
 * two ways: explicit Composer and PHP paths, or Composer execution data. Whichever way was not
 * used leaves its fields null, so callers must check which getters to rely on.
 */
package com.jetbrains.php.composer;

import com.jetbrains.php.composer.addDependency.ComposerPackage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerProjectSettings {

  private final boolean myDownload;
  private final String myComposerPath;
  private final ComposerPackage myComposerPackage;
  private final String myVersion;
  private final String myOptions;
  private final String myPhpPath;
  /**
   * Null when the explicit-path constructor was used.
   */
  private final ComposerDataService.ExecutionData myExecutionData;

  /**
   * Explicit-path form: execution data stays null, and version may be null to leave it
   * unspecified.
   */
  public ComposerProjectSettings(boolean download,
                                 String composerPath,
                                 ComposerPackage composerPackage,
                                 @Nullable String version,
                                 String options,
                                 String phpPath) {
    myDownload = download;
    myComposerPath = composerPath;
    myComposerPackage = composerPackage;
    myVersion = version;
    myOptions = options;
    myPhpPath = phpPath;
    myExecutionData = null;
  }

  /**
   * Execution-data form: the Composer path and PHP path stay null, and the non-null execution data
   * supplies how Composer is run.
   */
  public ComposerProjectSettings(boolean download,
                                 ComposerPackage aPackage,
                                 @Nullable String version,
                                 String options,
                                 @NotNull ComposerDataService.ExecutionData executionData) {
    myDownload = download;
    myComposerPath = null;
    myComposerPackage = aPackage;
    myVersion = version;
    myOptions = options;
    myPhpPath = null;
    myExecutionData = executionData;
  }

  public boolean isDownload() {
    return myDownload;
  }

  public String getExistingComposerPath() {
    return myComposerPath;
  }

  public ComposerPackage getPackage() {
    return myComposerPackage;
  }

  public String getVersion() {
    return myVersion;
  }

  public String getOptions() {
    return myOptions;
  }

  public String getPhpPath() {
    return myPhpPath;
  }

  public ComposerDataService.ExecutionData getExecutionData() {
    return myExecutionData;
  }
}

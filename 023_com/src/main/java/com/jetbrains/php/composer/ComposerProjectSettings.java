/*
 * Immutable holder for the choices made when creating a Composer project: whether to download,
 * which package and which optional version, extra options, and the execution data used to run
 * Composer. The constructor sets every field once, and the getters only read them.
 */
package com.jetbrains.php.composer;

import com.jetbrains.php.composer.addDependency.ComposerPackage;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerProjectSettings {

  private final boolean myDownload;
  private final ComposerPackage myComposerPackage;
  private final String myVersion;
  private final String myOptions;
  private final ComposerDataService.ExecutionData myExecutionData;

  public ComposerProjectSettings(boolean download,
                                 ComposerPackage aPackage,
                                 @Nullable String version,
                                 String options,
                                 @NotNull ComposerDataService.ExecutionData executionData) {
    myDownload = download;
    myComposerPackage = aPackage;
    // Version may be null and is stored as given, so callers of getVersion must handle null.
    myVersion = version;
    myOptions = options;
    myExecutionData = executionData;
  }

  public boolean isDownload() {
    return myDownload;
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

  public ComposerDataService.ExecutionData getExecutionData() {
    return myExecutionData;
  }
}

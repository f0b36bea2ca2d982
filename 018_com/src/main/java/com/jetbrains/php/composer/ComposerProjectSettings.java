/*
 * Holds the immutable choices from the create-project form, which
 * ComposerProjectGenerator.generateProject reads.
 */
package com.jetbrains.php.composer;

import com.jetbrains.php.composer.addDependency.ComposerPackage;

import org.jetbrains.annotations.Nullable;

public class ComposerProjectSettings {
  /**
   * When true the generator downloads composer.phar and ignores myComposerPath.
   */
  private final boolean myDownload;
  private final String myComposerPath;
  private final ComposerPackage myComposerPackage;
  /**
   * May be null; it is passed unchanged to the create-project command.
   */
  private final String myVersion;

  public ComposerProjectSettings(final boolean download, String composerPath, ComposerPackage composerPackage, @Nullable String version) {
    myDownload = download;
    myComposerPath = composerPath;
    myComposerPackage = composerPackage;
    myVersion = version;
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
}

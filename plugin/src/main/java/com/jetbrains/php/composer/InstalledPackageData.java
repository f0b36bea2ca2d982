package com.jetbrains.php.composer;

import org.jetbrains.annotations.NotNull;

/** A package that composer.lock lists as installed, with the version installed. */
public class InstalledPackageData {
  private final String myName;
  private final String myVersion;

  public InstalledPackageData(@NotNull String name, @NotNull String version) {
    myName = name;
    myVersion = version;
  }

  public @NotNull String getName() {
    return myName;
  }

  public @NotNull String getVersion() {
    return myVersion;
  }
}

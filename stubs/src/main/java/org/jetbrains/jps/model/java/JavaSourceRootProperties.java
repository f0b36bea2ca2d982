// Stand-in for the IDE platform's JavaSourceRootProperties: the package (here: namespace) prefix of a source root.
package org.jetbrains.jps.model.java;

public class JavaSourceRootProperties {
  private String myPackagePrefix;

  public JavaSourceRootProperties(String packagePrefix) {
    myPackagePrefix = packagePrefix == null ? "" : packagePrefix;
  }

  public String getPackagePrefix() {
    return myPackagePrefix;
  }

  public void setPackagePrefix(String packagePrefix) {
    myPackagePrefix = packagePrefix == null ? "" : packagePrefix;
  }

  /** Whether the root holds generated sources; the stand-in keeps none. */
  public boolean isForGeneratedSources() {
    return false;
  }
}

// Stand-in for the IDE platform's CoverageFileProvider: where a coverage run's data file is.
package com.intellij.coverage;

public interface CoverageFileProvider {
  String getCoverageDataFilePath();

  boolean ensureFileExists();
}

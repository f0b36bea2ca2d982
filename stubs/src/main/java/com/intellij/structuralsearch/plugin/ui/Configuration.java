// Stand-in for the IDE platform's structural search Configuration: a named, categorised search template.
package com.intellij.structuralsearch.plugin.ui;

import com.intellij.openapi.fileTypes.FileType;

/**
 * Concrete here, holding pattern and file type directly; the platform's Configuration is abstract.
 */
public class Configuration {
  public static final Configuration[] EMPTY_ARRAY = new Configuration[0];

  private final String myName;
  private final String myCategory;
  private final String myPattern;
  private final FileType myFileType;

  public Configuration(String name, String category, String pattern, FileType fileType) {
    myName = name;
    myCategory = category;
    myPattern = pattern;
    myFileType = fileType;
  }

  public String getName() {
    return myName;
  }

  public String getCategory() {
    return myCategory;
  }

  public String getPattern() {
    return myPattern;
  }

  public FileType getFileType() {
    return myFileType;
  }
}

// Stand-in for the IDE platform's PredefinedConfigurationUtil: builds the search templates a language offers out of the box.
package com.intellij.structuralsearch;

import com.intellij.openapi.fileTypes.FileType;
import com.intellij.structuralsearch.plugin.ui.Configuration;

public final class PredefinedConfigurationUtil {
  private PredefinedConfigurationUtil() {
  }

  public static Configuration createSearchTemplateInfo(String name, String criteria, String category, FileType fileType) {
    return new Configuration(name, category, criteria, fileType);
  }

  /** A template under a shown name; refName, the name it is referred to by, is not kept here. */
  public static Configuration createLegacyConfiguration(String name, String refName, String criteria, String category, FileType fileType) {
    return new Configuration(name, category, criteria, fileType);
  }
}

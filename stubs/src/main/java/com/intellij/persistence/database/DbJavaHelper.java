// Stand-in for the database plug-in's DbJavaHelper: Java support for data sources (libraries holding drivers); absent here.
package com.intellij.persistence.database;

import com.intellij.openapi.roots.libraries.Library;

import java.util.List;

public abstract class DbJavaHelper {
  /** No Java support is installed here. */
  public static DbJavaHelper getHelper() {
    return null;
  }

  public abstract List<Library> getLibrariesWithSubClasses(String className);
}

// Stand-in for the IDE platform's SourceFolder: a source root inside a content entry, kept by URL and package prefix.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

public class SourceFolder {
  private final String myUrl;
  private final String myPackagePrefix;
  private final org.jetbrains.jps.model.module.JpsModuleSourceRoot myJpsElement;

  public SourceFolder(String url, String packagePrefix) {
    this(url, packagePrefix, new org.jetbrains.jps.model.module.JpsModuleSourceRoot(
      org.jetbrains.jps.model.java.JavaSourceRootType.SOURCE, new org.jetbrains.jps.model.java.JavaSourceRootProperties(packagePrefix)));
  }

  public SourceFolder(String url, String packagePrefix, org.jetbrains.jps.model.module.JpsModuleSourceRoot jpsElement) {
    myUrl = url;
    myPackagePrefix = packagePrefix == null ? "" : packagePrefix;
    myJpsElement = jpsElement;
  }

  public org.jetbrains.jps.model.module.JpsModuleSourceRoot getJpsElement() {
    return myJpsElement;
  }

  public String getUrl() {
    return myUrl;
  }

  /** The folder, or null where nothing stands at the URL. */
  public VirtualFile getFile() {
    return VirtualFileManager.getInstance().findFileByUrl(myUrl);
  }

  public boolean isTestSource() {
    return myJpsElement.getRootType().isForTests();
  }

  public String getPackagePrefix() {
    return myPackagePrefix;
  }
}

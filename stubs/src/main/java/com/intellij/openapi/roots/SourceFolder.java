// Stand-in for the IDE platform's SourceFolder: a source root inside a content entry, kept by URL and package prefix.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

public class SourceFolder {
  private final String myUrl;
  private final String myPackagePrefix;

  public SourceFolder(String url, String packagePrefix) {
    myUrl = url;
    myPackagePrefix = packagePrefix == null ? "" : packagePrefix;
  }

  public String getUrl() {
    return myUrl;
  }

  /** The folder, or null where nothing stands at the URL. */
  public VirtualFile getFile() {
    return VirtualFileManager.getInstance().findFileByUrl(myUrl);
  }

  public String getPackagePrefix() {
    return myPackagePrefix;
  }
}

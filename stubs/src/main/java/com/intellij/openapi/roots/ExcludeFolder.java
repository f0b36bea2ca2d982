// Stand-in for the IDE platform's ExcludeFolder: a folder left out of a content entry, kept by URL.
package com.intellij.openapi.roots;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;

public class ExcludeFolder {
  private final String myUrl;

  public ExcludeFolder(String url) {
    myUrl = url;
  }

  public String getUrl() {
    return myUrl;
  }

  /** The folder, or null where nothing stands at the URL. */
  public VirtualFile getFile() {
    return VirtualFileManager.getInstance().findFileByUrl(myUrl);
  }
}

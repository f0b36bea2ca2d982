// Stand-in for the IDE platform's DownloadableFileDescription: one file a download fetches.
package com.intellij.util.download;

public interface DownloadableFileDescription {
  String getDefaultFileName();
}

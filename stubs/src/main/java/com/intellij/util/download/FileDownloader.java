// Stand-in for the IDE platform's FileDownloader: downloads files into the project; nothing is downloaded here.
package com.intellij.util.download;

import com.intellij.openapi.vfs.VirtualFile;

public interface FileDownloader {
  /** The downloaded files, or null when the download was cancelled or failed. */
  VirtualFile[] download();

  /** Sets the folder the files go to; the stand-in keeps nothing. */
  default FileDownloader toDirectory(String directoryForDownloadedFilesPath) {
    return this;
  }
}

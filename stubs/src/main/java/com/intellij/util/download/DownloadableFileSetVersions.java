// Stand-in for the IDE platform's DownloadableFileSetVersions: the versions of a file set, listed from a description file.
package com.intellij.util.download;

import java.util.List;

public interface DownloadableFileSetVersions<F extends DownloadableFileSetDescription> {
  /** Hands the known versions to the callback. */
  void fetchVersions(FileSetVersionsCallback<F> callback);

  abstract class FileSetVersionsCallback<F extends DownloadableFileSetDescription> {
    public abstract void onSuccess(List<? extends F> versions);

    public void onError(String errorMessage) {
    }
  }
}

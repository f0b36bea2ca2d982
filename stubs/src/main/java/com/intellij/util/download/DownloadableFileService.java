// Stand-in for the IDE platform's DownloadableFileService: lists downloadable file sets and downloads them; here no
// version is known and no file is fetched (nothing is downloaded from the network).
package com.intellij.util.download;

import com.intellij.openapi.project.Project;

import javax.swing.JComponent;
import java.net.URL;
import java.util.List;

public class DownloadableFileService {
  private static final DownloadableFileService INSTANCE = new DownloadableFileService();

  public static DownloadableFileService getInstance() {
    return INSTANCE;
  }

  public DownloadableFileSetVersions<DownloadableFileSetDescription> createFileSetVersions(String groupId, URL... localUrls) {
    return callback -> callback.onSuccess(List.of());
  }

  public FileDownloader createDownloader(DownloadableFileSetDescription description, Project project, JComponent parent) {
    return () -> null;
  }

  public DownloadableFileDescription createFileDescription(String downloadUrl, String fileName) {
    return () -> fileName;
  }

  public FileDownloader createDownloader(List<? extends DownloadableFileDescription> fileDescriptions, Project project,
                                         JComponent parent, String presentableDownloadName) {
    return () -> null;
  }
}

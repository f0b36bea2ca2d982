// Stand-in for the JavaScript plug-in's GithubDownloadUtil: a local cache of repository archives.
// Nothing is downloaded here; only an archive already in the cache can be used.
package com.intellij.lang.javascript.boilerplate;

import com.intellij.openapi.project.Project;
import com.intellij.platform.templates.github.GeneratorException;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.io.File;

public final class GithubDownloadUtil {
  public static @NotNull File findCacheFile(@NotNull String userName, @NotNull String repositoryName, @NotNull String cacheFileName) {
    File dir = new File(System.getProperty("java.io.tmpdir"), "github-cache/" + userName + "/" + repositoryName);
    return new File(dir, cacheFileName);
  }

  public static void downloadContentToFileWithProgressSynchronously(@Nullable Project project, @NotNull String url, @NotNull String progressTitle,
                                                                    @NotNull File outputFile, @NotNull String userName,
                                                                    @NotNull String repositoryName, boolean retryOnError)
    throws GeneratorException {
    if (!outputFile.isFile()) {
      throw new GeneratorException("Cannot download " + url + ": no network here and no cached copy");
    }
  }
}

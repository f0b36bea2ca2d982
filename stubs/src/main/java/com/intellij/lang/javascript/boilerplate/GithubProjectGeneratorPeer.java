// Stand-in for the JavaScript plug-in's GithubProjectGeneratorPeer: the archive address of a repository branch.
package com.intellij.lang.javascript.boilerplate;

import org.jetbrains.annotations.NotNull;

public final class GithubProjectGeneratorPeer {
  public static @NotNull String getGithubZipballUrl(@NotNull String userName, @NotNull String repositoryName, @NotNull String branch) {
    return "https://github.com/" + userName + "/" + repositoryName + "/zipball/" + branch;
  }
}

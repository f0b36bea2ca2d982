/*
 * Supplies the PHP side of the Docker Compose credentials editor: a fixed default helpers
 * directory inside the container, and the PHP contributor registered under the credentials
 * language extension point.
 */
package com.jetbrains.php.remote.docker.compose;

import com.intellij.docker.remote.DockerComposeCredentialsEditorLanguageContribution;
import com.intellij.docker.remote.php.DockerComposeCredentialsPhpContributor;
import com.intellij.remote.ext.CredentialsLanguageContribution;

import org.jetbrains.annotations.NotNull;

public class DockerComposeCredentialsEditorPhpContribution extends
                                           DockerComposeCredentialsEditorLanguageContribution<DockerComposeCredentialsPhpContributor> {

  /**
   * Absolute path inside the container, the same on every call.
   */
  public @NotNull String getDefaultHelpersPath() {
    return "/opt/.phpstorm_helpers";
  }

  /**
   * Fetches the registered extension instance by its exact class.
   */
  @Override
  public @NotNull DockerComposeCredentialsPhpContributor getLanguageContribution() {

    //noinspection DataFlowIssue
    return CredentialsLanguageContribution.EP_NAME.findExtension(DockerComposeCredentialsPhpContributor.class);
  }
}

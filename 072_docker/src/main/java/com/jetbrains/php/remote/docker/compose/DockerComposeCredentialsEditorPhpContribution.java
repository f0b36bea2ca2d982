/*
 * Lets the Docker Compose credentials editor get PHP-specific behaviour by returning the PHP
 * contributor as its language contribution.
 */
package com.jetbrains.php.remote.docker.compose;

import com.intellij.docker.remote.DockerComposeCredentialsEditorLanguageContribution;
import com.intellij.docker.remote.php.DockerComposeCredentialsPhpContributor;
import com.intellij.remote.ext.CredentialsLanguageContribution;

import org.jetbrains.annotations.NotNull;

public class DockerComposeCredentialsEditorPhpContribution extends DockerComposeCredentialsEditorLanguageContribution<DockerComposeCredentialsPhpContributor> {
  @Override
  public @NotNull DockerComposeCredentialsPhpContributor getLanguageContribution() {
    // Looks up the PHP contributor among the registered credentials language extensions by its
    // class.
    return CredentialsLanguageContribution.EP_NAME.findExtension(DockerComposeCredentialsPhpContributor.class);
  }
}

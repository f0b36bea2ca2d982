// Stand-in for the Docker plugin's DockerComposeCredentialsEditorLanguageContribution: a language's
// part in the Docker Compose credentials editor.
package com.intellij.docker.remote;

import com.intellij.remote.ext.CredentialsLanguageContribution;

public abstract class DockerComposeCredentialsEditorLanguageContribution<T extends CredentialsLanguageContribution<?>> {
  public abstract T getLanguageContribution();
}

// Stand-in for the IDE platform's CredentialsLanguageContribution: a language's part in a connection
// type. None are registered here.
package com.intellij.remote.ext;

import com.intellij.remote.CredentialsType;

public interface CredentialsLanguageContribution<T> {
  com.intellij.openapi.extensions.ExtensionPointName<CredentialsLanguageContribution> EP_NAME =
    com.intellij.openapi.extensions.ExtensionPointName.create("com.intellij.remote.credentialsLanguageContribution");

  CredentialsType<T> getType();
}

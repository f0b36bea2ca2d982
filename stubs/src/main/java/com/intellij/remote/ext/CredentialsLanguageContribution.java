// Stand-in for the IDE platform's CredentialsLanguageContribution: a language's part in a connection
// type. None are registered here.
package com.intellij.remote.ext;

import com.intellij.remote.CredentialsType;

public interface CredentialsLanguageContribution<T> {
  CredentialsType<T> getType();
}

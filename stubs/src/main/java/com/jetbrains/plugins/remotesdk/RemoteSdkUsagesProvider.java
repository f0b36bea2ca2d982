// Stand-in for the remote SDK plugin's RemoteSdkUsagesProvider: reports a language's remote SDKs for
// usage statistics.
package com.jetbrains.plugins.remotesdk;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteSdkAdditionalData;

import java.util.List;

public abstract class RemoteSdkUsagesProvider {
  public abstract Language getLanguage();

  public abstract List<RemoteSdkAdditionalData> getRemoteSdks(Project project);
}

/*
 * Supplies, for the PHP language, the remote SDK data of PHP interpreters. A non-null project
 * selects only project-level interpreters and null selects only the others. Interpreters whose
 * additional data is not RemoteSdkAdditionalData are dropped.
 */
package com.jetbrains.php.remote;

import com.intellij.lang.Language;
import com.intellij.openapi.project.Project;
import com.intellij.remote.RemoteSdkAdditionalData;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.plugins.remotesdk.RemoteSdkUsagesProvider;

import java.util.List;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSdkUsagesProvider extends RemoteSdkUsagesProvider {

  @Override
  public @Nullable Language getLanguage() {
    return PhpLanguage.INSTANCE;
  }

  @NotNull
  @Override
  public List<RemoteSdkAdditionalData> getRemoteSdks(@Nullable Project project) {
    final boolean isProjectLevel = project != null;
    final PhpInterpretersManagerImpl manager = PhpInterpretersManagerImpl.getInstance(project);

    return manager.getInterpreters().stream().filter(i -> i.isProjectLevel() == isProjectLevel)
      .map(PhpInterpreter::getSdkAdditionalData)
      .filter(sdk -> sdk instanceof RemoteSdkAdditionalData)
      .map(sdk -> (RemoteSdkAdditionalData)sdk)
      .collect(Collectors.toList());
  }
}

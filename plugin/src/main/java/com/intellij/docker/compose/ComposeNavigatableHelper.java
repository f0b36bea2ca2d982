package com.intellij.docker.compose;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.pom.Navigatable;
import com.intellij.psi.PsiFile;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Finds where a service is declared in a compose file. It needs the YAML support, which provides
 * it as an application service; without that there is none.
 */
public abstract class ComposeNavigatableHelper {
  public static @Nullable ComposeNavigatableHelper getInstance() {
    return ApplicationManager.getApplication().getService(ComposeNavigatableHelper.class);
  }

  public abstract @Nullable Navigatable findNavigatableComposeService(@NotNull PsiFile composeFile, @NotNull String serviceName);
}

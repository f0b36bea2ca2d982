// Stand-in for the IDE platform's ProximityLocation: the place completion items are weighed against (the caret's element and its project).
package com.intellij.psi.util;

import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.UserDataHolderBase;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.Nullable;

public class ProximityLocation extends UserDataHolderBase {
  private final PsiElement myPosition;
  private final Module myPositionModule;

  public ProximityLocation(@Nullable PsiElement position, @Nullable Module positionModule) {
    myPosition = position;
    myPositionModule = positionModule;
  }

  public @Nullable PsiElement getPosition() {
    return myPosition;
  }

  public @Nullable Module getPositionModule() {
    return myPositionModule;
  }

  public @Nullable Project getProject() {
    return myPosition == null ? null : myPosition.getProject();
  }
}

/*
 * Keeps one set of find-usages options per project, fetched as a project service, so every
 * PhpFindUsagesHandler in that project shares the same options object.
 */
package com.jetbrains.php.lang.findUsages;

import com.intellij.find.findUsages.FindUsagesHandler;
import com.intellij.find.findUsages.FindUsagesOptions;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFindUsagesConfiguration {
  @NotNull private final Project myProject;

  private FindUsagesOptions myFindUsagesOptions;

  public static PhpFindUsagesConfiguration getInstance(@NotNull Project project){
    return ServiceManager.getService(project, PhpFindUsagesConfiguration.class);
  }

  public PhpFindUsagesConfiguration(@NotNull final Project project) {
    myProject = project;
  }

  @NotNull
  public FindUsagesOptions getFindUsagesOptions(@Nullable DataContext dataContext) {
    // The options are created on the first request from that call's dataContext; later calls
    // return the same object and ignore their own dataContext.
    if (myFindUsagesOptions == null) {
      myFindUsagesOptions  = FindUsagesHandler.createFindUsagesOptions(myProject, dataContext);
    }
    return myFindUsagesOptions;
  }
}

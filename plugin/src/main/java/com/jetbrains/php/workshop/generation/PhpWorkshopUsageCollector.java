/*
 * Reports, for each project, which workshop kind is in use, as usage statistics under the PhpStorm
 * Workshop group. It reads the project's PhpStormWorkshopService and returns at most one usage.
 * That usage is Docker when the stored type is DOCKER and Vagrant for any other type.
 */
package com.jetbrains.php.workshop.generation;

import com.intellij.internal.statistic.AbstractProjectsUsagesCollector;
import com.intellij.internal.statistic.CollectUsagesException;
import com.intellij.internal.statistic.beans.GroupDescriptor;
import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.openapi.project.Project;

import java.util.Collections;
import java.util.Set;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpWorkshopUsageCollector extends AbstractProjectsUsagesCollector {
  @NonNls
  private static final String GROUP_ID = "PhpStorm Workshop";

  @NotNull
  @Override
  public GroupDescriptor getGroupId() {
    return GroupDescriptor.create(GROUP_ID, -100);
  }

  @NotNull
  @Override
  public Set<UsageDescriptor> getProjectUsages(@NotNull Project project) throws CollectUsagesException {
    // Default and disposed projects return an empty set before the service is looked up at all.
    if (project.isDefault() || project.isDisposed()) {
      return Collections.emptySet();
    }
    final PhpStormWorkshopService dataService = PhpStormWorkshopService.getInstance(project);
    // A disabled workshop reports nothing. An enabled project whose stored type is null falls
    // through to the Vagrant descriptor.
    if (!dataService.isEnabled()) return Collections.emptySet();

    if (dataService.getType() == PhpStormWorkshopState.PhpStormWorkshopType.DOCKER) {
      return Collections.singleton(new UsageDescriptor("PhpStorm Workshop Docker", 1));
    }
    return Collections.singleton(new UsageDescriptor("PhpStorm Workshop Vagrant", 1));
  }
}

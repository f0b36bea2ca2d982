/*
 * Exposes a service that reports which PHP language features a project uses. A nested collector
 * reads that result and turns each feature into a usage entry named after its enum constant, under
 * the "php-language-feature-usages" group.
 */
package com.jetbrains.php.config;

import com.intellij.internal.statistic.AbstractProjectsUsagesCollector;
import com.intellij.internal.statistic.beans.GroupDescriptor;
import com.intellij.internal.statistic.beans.UsageDescriptor;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;

import java.util.EnumSet;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;

public interface PhpLanguageFeatureUsagesTracker {

  @NotNull
  static PhpLanguageFeatureUsagesTracker getInstance() {
    // Looks up the implementation registered with the platform's ServiceManager for this
    // interface; no instance is built here.
    return ServiceManager.getService(PhpLanguageFeatureUsagesTracker.class);
  }

  @NotNull
  EnumSet<PhpLanguageFeature> getUsedFeatures(@NotNull Project project);


  class PhpLanguageFeatureUsagesCollector extends AbstractProjectsUsagesCollector {
    private static final GroupDescriptor GROUP_ID = GroupDescriptor.create("php-language-feature-usages");

    @NotNull
    @Override
    public GroupDescriptor getGroupId() {
      return GROUP_ID;
    }

    @NotNull
    @Override
    public Set<UsageDescriptor> getProjectUsages(@NotNull Project project) {
      // Maps each feature through name(), not toString(), so the keys are stable identifiers
      // rather than localized text. For example, {TRAITS, GENERATORS} becomes descriptors "TRAITS"
      // and "GENERATORS".
      return PhpLanguageFeatureUsagesTracker.getInstance()
        .getUsedFeatures(project).stream()
        .map(Enum::name)
        .map(UsageDescriptor::new)
        .collect(Collectors.toSet());
    }
  }
}

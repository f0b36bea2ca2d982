// Stand-in for the IDE platform's FileStructureGroupRuleProvider: offers a rule that groups usages by the file structure around them.
package com.intellij.usages.impl;

import com.intellij.openapi.project.Project;
import com.intellij.usages.rules.UsageGroupingRule;

public interface FileStructureGroupRuleProvider {
  UsageGroupingRule getUsageGroupingRule(Project project);
}

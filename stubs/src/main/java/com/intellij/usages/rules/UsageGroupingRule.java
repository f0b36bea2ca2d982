// Stand-in for the IDE platform's UsageGroupingRule: puts a usage into a group of the usage view (null: no group).
package com.intellij.usages.rules;

import com.intellij.usages.Usage;
import com.intellij.usages.UsageGroup;

public interface UsageGroupingRule {
  UsageGroup groupUsage(Usage usage);
}

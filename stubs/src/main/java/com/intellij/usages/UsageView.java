// Stand-in for the IDE platform's UsageView: the usage view, here only the data keys it offers.
package com.intellij.usages;

import com.intellij.openapi.actionSystem.DataKey;

public interface UsageView {
  DataKey<UsageTarget[]> USAGE_TARGETS_KEY = DataKey.create("usageTarget");
  DataKey<Usage[]> USAGES_KEY = DataKey.create("usages");
}

// Stand-in for the IDE platform's IntentionActionWithOptions: an intention action that offers sub-options.
package com.intellij.codeInsight.intention;

import org.jetbrains.annotations.NotNull;

import java.util.Collections;
import java.util.List;

public interface IntentionActionWithOptions extends IntentionAction {
  default @NotNull List<IntentionAction> getOptions() {
    return Collections.emptyList();
  }
}

// Stand-in for the IDE platform's PriorityAction: an intention or fix that says where it sorts in the list.
package com.intellij.codeInsight.intention;

import org.jetbrains.annotations.NotNull;

public interface PriorityAction {
  enum Priority { TOP, HIGH, NORMAL, LOW, BOTTOM }

  @NotNull Priority getPriority();
}

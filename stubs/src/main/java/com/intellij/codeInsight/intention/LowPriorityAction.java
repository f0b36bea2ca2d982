// Stand-in for the IDE platform's LowPriorityAction: marks an action listed after the others.
package com.intellij.codeInsight.intention;

public interface LowPriorityAction {
}

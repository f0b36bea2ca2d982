// Stand-in for the IDE platform's DumbAwareRunnable: a task that may run while indexes are being built.
package com.intellij.openapi.project;

public interface DumbAwareRunnable extends Runnable, DumbAware {
}

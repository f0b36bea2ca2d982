// Stand-in for the IDE platform's RunManagerListener: told of changes to run configurations.
package com.intellij.execution;

import com.intellij.util.messages.Topic;

public interface RunManagerListener {
  Topic<RunManagerListener> TOPIC = new Topic<>(RunManagerListener.class);

  default void beforeRunTasksChanged() {
  }
}

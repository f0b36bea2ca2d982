// Stand-in for the IDE platform's WorkspaceModelTopics: the message bus topic of workspace model changes.
package com.intellij.platform.backend.workspace;

import com.intellij.util.messages.Topic;

public final class WorkspaceModelTopics {
  public static final Topic<WorkspaceModelChangeListener> CHANGED = new Topic<>("Workspace model changed", WorkspaceModelChangeListener.class);
}

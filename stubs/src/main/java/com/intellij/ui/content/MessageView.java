// Stand-in for the IDE platform's MessageView: the Messages tool window of a project, whose tabs show the output of builds
// and tools.
package com.intellij.ui.content;

import com.intellij.openapi.project.Project;

import java.util.Map;
import java.util.WeakHashMap;

public final class MessageView {
  private static final Map<Project, MessageView> ourViews = new WeakHashMap<>();
  private final ContentManager myContentManager = new ContentManager();

  public static synchronized MessageView getInstance(Project project) {
    return ourViews.computeIfAbsent(project, p -> new MessageView());
  }

  public ContentManager getContentManager() {
    return myContentManager;
  }
}

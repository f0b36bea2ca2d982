// Stand-in for the IDE's PlaybackContext: where a test script runs (its project).
package com.intellij.openapi.ui.playback;

import com.intellij.openapi.project.Project;

public class PlaybackContext {
  private final Project myProject;

  public PlaybackContext(Project project) {
    myProject = project;
  }

  public Project getProject() {
    return myProject;
  }
}

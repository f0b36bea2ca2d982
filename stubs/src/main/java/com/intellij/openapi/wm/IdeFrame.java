// Stand-in for the IDE platform's IdeFrame: a main window of the IDE and the project it shows.
package com.intellij.openapi.wm;

import com.intellij.openapi.project.Project;

public interface IdeFrame {
  Project getProject();
}

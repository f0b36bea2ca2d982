// Stand-in for the web core's PhpFrameworkExclusionProvider: a framework's folders to exclude from a project.
package com.intellij.webcore.resourceRoots;

import com.intellij.openapi.project.Project;
import java.util.List;

public interface PhpFrameworkExclusionProvider {
  String getFrameworkName();

  /** Relative, slash-separated paths of the folders to exclude. */
  List<String> getExclusionDirectories(Project project);
}

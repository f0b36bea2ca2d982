/*
 * Answers for one project whether Zend Framework support applies, as a per-project service reached
 * through getInstance.
 */
package com.jetbrains.php.frameworks;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

/**
 * Detects Zend Framework projects by the presence of .zfproject.xml in the project base directory.
 */
public class ZendFrameworkMetaData {
  private final Project myProject;

  public ZendFrameworkMetaData(Project project) {
    this.myProject = project;
  }

  public static ZendFrameworkMetaData getInstance(Project project) {
    return ServiceManager.getService(project, ZendFrameworkMetaData.class);
  }

  public boolean isZendFrameworkEnabled() {
    final VirtualFile baseDir = myProject.getBaseDir();
    // With no base directory the check is false, and findChild only looks at the directory's
    // direct children, so a marker file deeper in the tree is not seen.
    if (baseDir != null) {
      final VirtualFile configFile = baseDir.findChild(".zfproject.xml");
      return configFile != null;
    }
    return false;
  }
}

/*
 * Reports whether a project uses Zend Framework by looking for a .zfproject.xml file directly
 * under the project's base directory; one instance per project comes from the service manager.
 */
package com.jetbrains.php.frameworks;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

public class ZendFrameworkMetaData {

  private final Project myProject;

  public ZendFrameworkMetaData(Project project) {
    myProject = project;
  }

  public static ZendFrameworkMetaData getInstance(Project project) {
    return ServiceManager.getService(project, ZendFrameworkMetaData.class);
  }

  public boolean isZendFrameworkEnabled() {
    VirtualFile baseDir = myProject.getBaseDir();
    // A project without a base directory counts as not using the framework.
    if (baseDir == null) {
      return false;
    }
    VirtualFile file = baseDir.findFileByRelativePath(".zfproject.xml");
    return file != null;
  }
}

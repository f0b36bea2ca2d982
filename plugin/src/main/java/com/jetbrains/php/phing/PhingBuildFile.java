/*
 * Pairs one build file of a project with the names of its targets to hide. The targets themselves
 * come from a PhingBuildFileParsedData that the constructor builds from this object and the
 * project. The hide set is kept here, and PhingStateService saves it with the file's path.
 */
package com.jetbrains.php.phing;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;

import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;

/**
 * A build file that the user added to the Phing tool window, with the targets marked to hide.
 */
public class PhingBuildFile {
  private final Project myProject;
  private final VirtualFile myFile;
  /**
   * Insertion-ordered, so the names are saved in the order they were added. A name added twice is
   * kept once.
   */
  private final Set<String> myTargetsToHide = new LinkedHashSet<>();
  private final PhingBuildFileParsedData myParsedData;

  public PhingBuildFile(Project project, VirtualFile file) {
    myProject = project;
    myFile = file;
    myParsedData = new PhingBuildFileParsedData(this, project);
  }

  public Project getProject() {
    return myProject;
  }

  public VirtualFile getFile() {
    return myFile;
  }

  /**
   * Turns false once the virtual file is no longer valid, for example after it is deleted.
   */
  public boolean exists() {
    return myFile.isValid();
  }

  public String getPresentableUrl() {
    return myFile.getPresentableUrl();
  }

  public List<PhingBuildTarget> getTargets() {
    return myParsedData.getTargets();
  }

  /**
   * Returns the live set, not a copy, so a caller that changes it changes what getState saves.
   */
  public Set<String> getTargetsToHide() {
    return myTargetsToHide;
  }

  public void addTargetToHide(String name) {
    myTargetsToHide.add(name);
  }
}

/*
 * Keeps the project's Phing executable path, its hide-targets flag and its list of build files,
 * and writes them to phing.xml through getState and reads them back through loadState. Build files
 * enter the list only through addBuildFile, which checks the root tag, returns early for a file
 * already present, and tells each listener. removeBuildFile and fireBuildFileChanged notify the
 * listeners in the same way. In the saved state, the hidden target names of each file are one
 * comma-joined string at the same index as that file's path.
 */
package com.jetbrains.php.phing;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.jetbrains.php.phing.dom.PhingUtils;
import com.jetbrains.php.phing.ui.explorer.PhingStateListener;

import java.io.File;
import java.util.ArrayList;
import java.util.List;
import java.util.concurrent.CopyOnWriteArrayList;

import org.jetbrains.annotations.Nullable;

/**
 * The project's Phing settings: the executable, the build files of the tool window and whether
 * marked targets are hidden.
 */
@State(name = "PhingSettings", storages = @Storage("phing.xml"))
public final class PhingStateService implements PersistentStateComponent<PhingStateService.State> {
  private final Project myProject;
  /**
   * Copy-on-write lists, so loadState can remove build files while looping over this list, and
   * listeners can be added or removed during a notification loop.
   */
  private final List<PhingBuildFile> myBuildFiles = new CopyOnWriteArrayList<>();
  private final List<PhingStateListener> myListeners = new CopyOnWriteArrayList<>();
  private String myPhingPath = "";
  private boolean myHideTargets;

  public PhingStateService(Project project) {
    myProject = project;
  }

  private PhingStateService() {
    this(null);
  }

  public static PhingStateService getInstance(Project project) {
    return ServiceManager.getService(project, PhingStateService.class);
  }

  /**
   * A path is usable when it names an existing file.
   */
  public static boolean isPhingPathInvalid(@Nullable String path) {
    // Null, empty, a folder or a path that does not exist all count as invalid, so only an
    // existing regular file passes.
    return StringUtil.isEmpty(path) || !new File(path).isFile();
  }

  public String getPhingPath() {
    return myPhingPath;
  }

  public void setPhingPath(String phingPath) {
    myPhingPath = phingPath;
  }

  public boolean isHideTargets() {
    return myHideTargets;
  }

  public void setHideTargets(boolean hideTargets) {
    myHideTargets = hideTargets;
  }

  public List<PhingBuildFile> getBuildFiles() {
    return myBuildFiles;
  }

  /**
   * Adds an XML file whose root tag is project; a file already added is left as it is.
   */
  public void addBuildFile(VirtualFile file) throws InvalidPhingFileException {
    XmlFile xmlFile = PhingUtils.getPhingXmlFile(file, myProject);
    XmlTag root = xmlFile == null ? null : xmlFile.getRootTag();
    // Refuses a file that PhingUtils gives no XML for, one with no root tag, or one whose root is
    // not project, and uses the file's presentable URL as the message.
    if (root == null || !"project".equals(root.getName())) {
      throw new InvalidPhingFileException(file.getPresentableUrl());
    }
    // Duplicates are found by VirtualFile equality, and a repeat returns without marking the file
    // or telling any listener.
    for (PhingBuildFile buildFile : myBuildFiles) {
      if (buildFile.getFile().equals(file)) return;
    }
    PhingUtils.markPhingFile(file);
    PhingBuildFile buildFile = new PhingBuildFile(myProject, file);
    myBuildFiles.add(buildFile);
    for (PhingStateListener listener : myListeners) {
      listener.buildFileAdded(buildFile);
    }
  }

  public void removeBuildFile(PhingBuildFile buildFile) {
    if (myBuildFiles.remove(buildFile)) {
      for (PhingStateListener listener : myListeners) {
        listener.buildFileRemoved(buildFile);
      }
    }
  }

  public void fireBuildFileChanged(PhingBuildFile buildFile) {
    for (PhingStateListener listener : myListeners) {
      listener.buildFileChanged(buildFile);
    }
  }

  public void addPhingStateListener(PhingStateListener listener) {
    myListeners.add(listener);
  }

  public void removePhingStateListener(PhingStateListener listener) {
    myListeners.remove(listener);
  }

  @Override
  public State getState() {
    State state = new State();
    state.phingPath = myPhingPath;
    state.hideTargets = myHideTargets;
    for (PhingBuildFile buildFile : myBuildFiles) {
      // Keeps the two lists aligned by index. For example, a file with hidden targets a and b
      // gives "a,b", and a file with none gives an empty string.
      state.buildFiles.add(buildFile.getFile().getPath());
      state.hiddenTargets.add(String.join(",", buildFile.getTargetsToHide()));
    }
    return state;
  }

  /**
   * Files that no longer exist or no longer pass as build files are dropped.
   */
  @Override
  public void loadState(State state) {
    myPhingPath = StringUtil.notNullize(state.phingPath);
    myHideTargets = state.hideTargets;
    // Each removal here also sends buildFileRemoved to every listener.
    for (PhingBuildFile buildFile : myBuildFiles) removeBuildFile(buildFile);
    for (int i = 0; i < state.buildFiles.size(); i++) {
      VirtualFile file = LocalFileSystem.getInstance().findFileByPath(state.buildFiles.get(i));
      // Skipping a path that no longer resolves also skips its hidden-target entry, because i
      // still moves on.
      if (file == null) continue;
      try {
        addBuildFile(file);
      }
      catch (InvalidPhingFileException e) {
        continue;
      }
      // A missing entry means no hidden targets. Splitting "" yields one empty string, which the
      // isEmpty check below drops.
      String hidden = i < state.hiddenTargets.size() ? state.hiddenTargets.get(i) : "";
      for (String name : hidden.split(",")) {
        // The file that addBuildFile has just appended is the last entry of the list.
        if (!name.isEmpty()) myBuildFiles.get(myBuildFiles.size() - 1).addTargetToHide(name);
      }
    }
  }

  /**
   * Bean whose public fields are what phing.xml holds. The defaults apply when the stored state
   * lacks a field.
   */
  public static final class State {
    public String phingPath = "";
    public boolean hideTargets;
    public List<String> buildFiles = new ArrayList<>();
    public List<String> hiddenTargets = new ArrayList<>();
  }
}

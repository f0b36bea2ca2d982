/*
 * Keeps the project's phar archives as a library root set, minus a user-chosen set of excluded
 * archives that is saved in the workspace file. collectRoots finds phar files through the file
 * type index in smart mode, and addPatchedRoots re-resolves them in PharFileSystem. getPhars then
 * returns those roots without the excluded ones. Listeners registered in projectOpened and removed
 * in projectClosed carry exclusions over to renamed, moved and copied archives and drop deleted
 * ones, then call modifyLibraries. The exclusion set is copy-on-write: each writer builds a new
 * set under EXCLUSION_WRITE_LOCK and swaps the volatile reference, so readers take no lock.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileCopyEvent;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.annotations.XCollection;
import com.jetbrains.php.config.library.PhpAdditionalLibraryManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Exclusions are stored under the name ExcludedPharFiles in the workspace file rather than the
 * project files.
 */
@com.intellij.openapi.components.State(name = "ExcludedPharFiles", storages = @Storage("$WORKSPACE_FILE$"))
public class PharLibraryManager extends PhpAdditionalLibraryManager implements PersistentStateComponent<PharLibraryManager.State> {
  private static final Logger LOG = Logger.getInstance(PharLibraryManager.class);
  public static final String PHAR_LIBRARY_NAME = "PHARS";
  /**
   * Serializes only the writers; readers go through the volatile myExcludedFiles directly, and
   * writers always copy the set before they change it.
   */
  private final Object EXCLUSION_WRITE_LOCK = new Object();
  // replaced as a whole under EXCLUSION_WRITE_LOCK, so readers never see a set being modified
  private volatile Set<VirtualFile> myExcludedFiles = new HashSet<>();

  /**
   * Both listeners are kept in fields so that projectClosed removes the same instances that
   * projectOpened registered.
   */
  private VirtualFileListener myLocalVFSListener;
  private VirtualFileListener myPharVFSListener;

  public static PharLibraryManager getInstance(@NotNull Project project) {
    return project.getComponent(PharLibraryManager.class);
  }

  private PharLibraryManager(@NotNull Project project) {
    super(project, LOG);
  }

  /**
   * Returns the root list as is when nothing is excluded; otherwise it filters a copy so the list
   * from getRoots is never changed. Example: roots [a, b, c] with {b} excluded give [a, c].
   */
  public Collection<VirtualFile> getPhars() {
    List<VirtualFile> phars = getRoots();

    LOG.trace("myPhars " + phars);
    if (myExcludedFiles.isEmpty()) {
      return phars;
    }
    phars = new ArrayList<>(phars);
    phars.removeAll(myExcludedFiles);
    return phars;
  }

  @NotNull
  public String getComponentName() {
    return "PharLibraryManager";
  }

  @Override
  public void projectOpened() {
    myLocalVFSListener = new MyLocalVirtualFileListener();
    LocalFileSystem.getInstance().addVirtualFileListener(myLocalVFSListener);

    myPharVFSListener = new MyPharVirtualFileListener();
    PharFileSystem.getInstance().addVirtualFileListener(myPharVFSListener);

    super.projectOpened();

    // Through the base class helper, deletes the project library named PHAR_LIBRARY_NAME
    // ("PHARS"), if one exists.
    deleteOldStyleLibrary(myProject, PHAR_LIBRARY_NAME);
  }

  public void projectClosed() {
    LocalFileSystem.getInstance().removeVirtualFileListener(myLocalVFSListener);
    PharFileSystem.getInstance().removeVirtualFileListener(myPharVFSListener);
  }

  /**
   * Runs a single library update and reports whether it changed anything, using the flag that
   * updateProjectLibrary sets.
   */
  public boolean updateProjectLibraryForUpsource() {
    LOG.trace("updateProjectLibraryForUpsource");
    final AtomicBoolean changed = new AtomicBoolean(false);
    updateProjectLibrary(changed);
    return changed.get();
  }

  @Override
  @NotNull
  protected Collection<VirtualFile> collectRoots() {
    final DumbService dumbService = DumbService.getInstance(myProject);
    // Waits until indexing has finished, because FileTypeIndex cannot be queried in dumb mode; a
    // project disposed by then yields an empty list instead of an index query.
    Collection<VirtualFile> collection = dumbService.runReadActionInSmartMode((Computable<Collection<VirtualFile>>)() -> {
      if (myProject.isDisposed()) {
        return Collections.emptyList();
      }
      return FileTypeIndex.getFiles(PharFileType.INSTANCE, GlobalSearchScope.allScope(myProject));
    });
    return collection;
  }

  /**
   * A root that is not already in PharFileSystem is looked up there by the same path. Roots that
   * cannot be resolved are dropped instead of being added as null.
   */
  @Override
  protected void addPatchedRoots(
    @NotNull Collection<VirtualFile> rootsToAdd,
    @NotNull ArrayList<VirtualFile> newRoots) {
    final PharFileSystem pharFileSystem = PharFileSystem.getInstance();
    for (VirtualFile file : rootsToAdd) {
      if (file.getFileSystem() != pharFileSystem) {
        file = pharFileSystem.refreshAndFindFileByPath(file.getPath());
      }
      if (file != null) {
        LOG.trace("Added " + file.getPath());
        newRoots.add(file);
      }
    }
  }

  @Nullable
  private static VirtualFile getFile(VirtualFileEvent event, Project project) {
    if (project == null || project.isDisposed()) return null;
    ApplicationManager.getApplication().assertReadAccessAllowed();
    VirtualFile file = event.getFile();
    if (file.getFileType() != PharFileType.INSTANCE) {
      return null;
    }
    file = PharFileSystem.getInstance().refreshAndFindFileByPath(file.getPath());
    return file;
  }

  public boolean isExcluded(@NotNull VirtualFile pharFile) {
    return myExcludedFiles.contains(pharFile);
  }

  /**
   * Copies the current set, adds or removes every given file, then publishes the new set. Repeated
   * or absent files have no effect because the target is a set. fireLibraryChanged runs after the
   * lock is released.
   */
  public void setExcluded(@NotNull VirtualFile[] pharFiles, boolean exclude) {
    if (LOG.isTraceEnabled()) {
      StringBuilder stringBuilder = new StringBuilder("SetExcluded ").append(exclude).append('\n');
      for (VirtualFile file : pharFiles) {
        stringBuilder.append(file.getPath()).append('\n');
      }
      LOG.trace(stringBuilder.toString());
    }
    synchronized (EXCLUSION_WRITE_LOCK) {
      Set<VirtualFile> excludedFiles = new HashSet<>(myExcludedFiles);
      if (exclude) {
        ContainerUtil.addAll(excludedFiles, pharFiles);
      }
      else {
        ContainerUtil.removeAll(excludedFiles, pharFiles);
      }
      myExcludedFiles = excludedFiles;
    }
    fireLibraryChanged(myProject);
  }

  @Nullable
  @Override
  public State getState() {
    // Saves a snapshot of the current set as a list of path strings.
    return new State(myExcludedFiles);
  }

  @Override
  public void loadState(@NotNull State state) {
    // Each saved path is resolved with findFileByPath, without a refresh. Paths that do not
    // resolve are dropped, so the next save no longer contains them.
    Set<VirtualFile> excludedFiles = new HashSet<>();
    final PharFileSystem pharFileSystem = PharFileSystem.getInstance();
    for (String path : state.getPaths()) {
      VirtualFile excludedPhar = pharFileSystem.findFileByPath(path);
      if (excludedPhar != null) {
        excludedFiles.add(excludedPhar);
      }
    }
    synchronized (EXCLUSION_WRITE_LOCK) {
      myExcludedFiles = excludedFiles;
    }
    if (LOG.isTraceEnabled()) {
      StringBuilder stringBuilder = new StringBuilder("Loaded state ").append('\n');
      for (VirtualFile file : myExcludedFiles) {
        stringBuilder.append(file.getPath()).append('\n');
      }
      LOG.trace(stringBuilder.toString());
    }
  }

  /**
   * Serialized form of the exclusions: a list of paths written as "path" elements inside
   * "excludedPaths".
   */
  public static class State {
    private List<String> myPaths = new ArrayList<>();

    public State() {
    }

    public State(Collection<VirtualFile> files) {
      myPaths.clear();
      for (VirtualFile file : files) {
        myPaths.add(file.getPath());
      }
    }

    @XCollection(propertyElementName = "excludedPaths", elementName = "path")
    public List<String> getPaths() {
      return myPaths;
    }

    public void setPaths(List<String> paths) {
      myPaths = paths;
    }

  }

  /**
   * On a deletion inside the phar file system, removes the deleted file from the exclusions and
   * then calls modifyLibraries(null, true).
   */
  private class MyPharVirtualFileListener implements VirtualFileListener {
    @Override
    public void fileDeleted(@NotNull VirtualFileEvent event) {
      final VirtualFile realPharFile = event.getFile();
      LOG.trace("FileDeleted in phar " + realPharFile.getPath());
      synchronized (EXCLUSION_WRITE_LOCK) {
        Set<VirtualFile> excludedFiles = new HashSet<>(myExcludedFiles);
        excludedFiles.remove(realPharFile);
        myExcludedFiles = excludedFiles;
      }
      modifyLibraries(null, true);
    }
  }

  private class MyLocalVirtualFileListener implements VirtualFileListener {
    @Override
    public void propertyChanged(@NotNull VirtualFilePropertyEvent event) {
      if (!VirtualFile.PROP_NAME.equals(event.getPropertyName())) {
        return;
      }
      final VirtualFile file = event.getFile();
      if (file.getFileType() != PharFileType.INSTANCE) {
        return;
      }
      LOG.trace("Property changed on " + file.getPath());

      final VirtualFile realPharFile = PharFileSystem.getInstance().refreshAndFindFileByPath(file.getPath());
      if (realPharFile == null) {
        LOG.warn("Failed to find phar file on '" + file.getPath() + "'");
        return;
      }
      synchronized (EXCLUSION_WRITE_LOCK) {
        for (VirtualFile excludedFile : myExcludedFiles) {
          // For a name change the event's old value is the previous file name, so it is compared
          // with the excluded phar's name.
          if (matches(excludedFile, file.getParent(), (String)event.getOldValue())) {
            LOG.trace("Should exclude");
            final Set<VirtualFile> excludedFiles = new HashSet<>(myExcludedFiles);
            excludedFiles.add(realPharFile);
            myExcludedFiles = excludedFiles;
            break;
          }
        }
      }
      modifyLibraries(realPharFile, false);
    }

    @Override
    public void fileCreated(@NotNull VirtualFileEvent event) {
      final VirtualFile file = getFile(event, myProject);
      if (file == null) {
        return;
      }
      LOG.trace("FileCreated " + file.getPath());
      modifyLibraries(file, false);
    }

    @Override
    public void fileMoved(@NotNull VirtualFileMoveEvent event) {
      final VirtualFile file = event.getFile();
      if (file.getFileType() != PharFileType.INSTANCE) {
        return;
      }
      VirtualFile realPharFile = PharFileSystem.getInstance().refreshAndFindFileByPath(file.getPath());
      if (realPharFile == null) {
        LOG.warn("Failed to find phar file on '" + file.getPath() + "'");
        return;
      }
      LOG.trace("FileMoved " + realPharFile.getPath());
      synchronized (EXCLUSION_WRITE_LOCK) {
        LOG.trace("OldParent path " + event.getOldParent().getPath());
        for (VirtualFile excludedFile : myExcludedFiles) {
          if (matches(excludedFile, event.getOldParent(), file.getName())) {
            LOG.trace("Should exclude");
            final Set<VirtualFile> excludedFiles = new HashSet<>(myExcludedFiles);
            excludedFiles.add(realPharFile);
            myExcludedFiles = excludedFiles;
            break;
          }
        }
      }
      modifyLibraries(file, false);
    }

    /**
     * Compares names first. It then takes the parent path of the phar's path, resolves it in
     * LocalFileSystem (refreshing it) and checks that the result equals localParent. This depends
     * on the phar's path having the same parent path as its local archive file.
     */
    private boolean matches(VirtualFile pharFile, VirtualFile localParent, @NotNull String name) {
      if (!name.equals(pharFile.getName())) {
        return false;
      }
      final String path = pharFile.getPath();
      String parentPath = PathUtil.getParentPath(path);
      final VirtualFile localPharParent = LocalFileSystem.getInstance().refreshAndFindFileByPath(parentPath);
      final boolean equals = localParent.equals(localPharParent);
      if (LOG.isTraceEnabled()) {
        LOG.trace("Matches phar " + pharFile.getPath() + ", local parent " + localParent.getPath() + ", name " + name + " " + equals);
      }
      return equals;
    }

    @Override
    public void fileCopied(@NotNull VirtualFileCopyEvent event) {
      VirtualFile file = event.getFile();
      if (file.getFileType() != PharFileType.INSTANCE) {
        return;
      }
      LOG.trace("FileCopied " + file.getPath());
      PharFileSystem pharFileSystem = PharFileSystem.getInstance();
      VirtualFile realPharFile = pharFileSystem.refreshAndFindFileByPath(file.getPath());
      if (realPharFile == null) {
        LOG.warn("Failed to find phar file on '" + file.getPath() + "'");
        return;
      }
      VirtualFile realOriginalPhar = pharFileSystem.refreshAndFindFileByPath(event.getOriginalFile().getPath());
      if (realOriginalPhar != null) {
        synchronized (EXCLUSION_WRITE_LOCK) {
          if (myExcludedFiles.contains(realOriginalPhar)) {
            LOG.trace("Should exclude");
            final Set<VirtualFile> excludedFiles = new HashSet<>(myExcludedFiles);
            excludedFiles.add(realPharFile);
            myExcludedFiles = excludedFiles;
          }
        }
      }
      modifyLibraries(realPharFile, false);
    }
  }
}

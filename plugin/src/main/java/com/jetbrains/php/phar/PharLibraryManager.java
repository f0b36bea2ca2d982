/*
 * Keeps a module library named PHARS in step with the .phar archives each applicable module can
 * see, and remembers which archives the user excluded. Once opened, it listens to project root
 * changes and local file events. A root change triggers a full per-module rebuild in
 * updateProjectLibrary, while create, delete, move, copy and rename events push single-URL add or
 * remove requests through modifyLibraries. Both paths build a ChangesToApply and hand it to
 * applyChange, which normally defers the edit to a later write action; applyChangeImpl then
 * commits it under a lock. The excluded set is persisted as archive paths via State.
 */
package com.jetbrains.php.phar;

import com.intellij.ProjectTopics;
import com.intellij.openapi.application.AccessToken;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ProjectComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.module.ModuleType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootEvent;
import com.intellij.openapi.roots.ModuleRootListener;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.OrderRootType;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.io.FileUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileCopyEvent;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.containers.HashSet;
import com.intellij.util.xmlb.annotations.AbstractCollection;
import com.intellij.util.xmlb.annotations.Tag;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Iterator;
import java.util.List;
import java.util.Set;
import java.util.concurrent.atomic.AtomicBoolean;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Only the excluded archive list is persisted, under the name ExcludedPharFiles in the workspace
 * file.
 */
@com.intellij.openapi.components.State(
  name = "ExcludedPharFiles",
  storages = @Storage(
    file = "$WORKSPACE_FILE$"
  )
)
public class PharLibraryManager implements ProjectComponent, ModuleRootListener, VirtualFileListener,
                                           PersistentStateComponent<PharLibraryManager.State> {

  private static final Logger LOG = Logger.getInstance(PharLibraryManager.class);

  @NonNls public static final String PHAR_LIBRARY_NAME = "PHARS";

  /**
   * Serializes applyChangeImpl, so two commits against the same module never interleave their
   * modifiable models.
   */
  private final Object LIBRARY_COMMIT_LOCK = new Object();
  private Project myProject;
  /**
   * True only while commitLibraries runs; rootsChanged ignores events during that window so our
   * own commit does not schedule another full rebuild.
   */
  private final AtomicBoolean myMuted = new AtomicBoolean(false);
  /**
   * Guards projectOpened and projectClosed so listeners are registered once and removed once, even
   * when projectOpened is reached both from the platform and from PharStartupActivity.
   */
  private final AtomicBoolean myOpened = new AtomicBoolean(false);
  /**
   * Filled by setExcluded, rename handling and loadState; modifyLibraries and updateProjectLibrary
   * skip any archive found here.
   */
  private final Set<VirtualFile> myExcludedFiles = new HashSet<VirtualFile>();

  /** Run at project start (by PhpLibraryStartupActivity): starts watching roots and .phar files. */
  public static final class PharStartupActivity {
    public void runActivity(@NotNull Project project) {
      // A repeated call is a no-op because projectOpened checks myOpened.
      getInstance(project).projectOpened();
    }
  }

  public static PharLibraryManager getInstance(@NotNull Project project) {
    return project.getComponent(PharLibraryManager.class);
  }

  /**
   * Instances are obtained through getInstance, which asks the project for its component.
   */
  private PharLibraryManager(@NotNull Project project) {
    myProject = project;
  }

  @NotNull
  public String getComponentName() {
    return "PharLibraryManager";
  }

  @Override
  public void projectOpened() {
    // compareAndSet fails when already opened, so a second call returns before adding duplicate
    // listeners.
    if (!myOpened.compareAndSet(false, true)) {
      return;
    }
    // The connection is tied to the project's lifetime, so projectClosed removes only the file
    // listener and leaves this subscription to project disposal.
    myProject.getMessageBus().connect(myProject).subscribe(ProjectTopics.PROJECT_ROOTS, this);
    LocalFileSystem.getInstance().addVirtualFileListener(this);
    // The first rebuild is deferred to the event thread, where read access for the index query in
    // updateProjectLibrary is available.
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      @Override
      public void run() {
        updateProjectLibrary();
      }
    });
  }

  @Override
  public void projectClosed() {
    if (!myOpened.compareAndSet(true, false)) {
      return;
    }
    LocalFileSystem.getInstance().removeVirtualFileListener(this);
  }

  public void initComponent() {
  }

  public void disposeComponent() {
    // After disposal, updateProjectLibrary, modifyLibraries and getFile see a null project and
    // return early.
    myProject = null;
  }

  public void beforeRootsChange(ModuleRootEvent event) {
  }

  public void rootsChanged(ModuleRootEvent event) {
    // Skips the root-change events caused by commitLibraries itself.
    if (myMuted.get()) return;

    // The project's disposed condition makes the queued rebuild expire if the project closes
    // before it runs.
    ApplicationManager.getApplication().invokeLater(new Runnable() {
      public void run() {
        updateProjectLibrary();
      }
    }, ModalityState.NON_MODAL, myProject.getDisposed());
  }

  /**
   * For each applicable module, collects every .phar visible in its content and dependency scope,
   * maps each one to its phar-file-system directory, drops those that are missing, not directories
   * or excluded, and resets the library to exactly that set. For example, if a module sees a.phar
   * and b.phar and b is excluded, the library ends up holding only a's URL; if nothing remains,
   * the library is removed.
   */
  private void updateProjectLibrary() {
    if (myProject == null || myProject.isDisposed()) {
      return;
    }
    ApplicationManager.getApplication().assertReadAccessAllowed();
    boolean testMode = ApplicationManager.getApplication().isUnitTestMode();
    for (final Module module : ModuleManager.getInstance(myProject).getModules()) {
      if (!isModuleApplicable(module, testMode)) {
        continue;
      }
      final Collection<VirtualFile> phars = FileTypeIndex.getFiles(PharFileType.INSTANCE, getTotalModuleScope(module));

      PharFileSystem fileSystem = PharFileSystem.getInstance();
      ChangesToApply changesToApply = new ChangesToApply();
      for (VirtualFile phar : phars) {
        VirtualFile realPhar = fileSystem.refreshAndFindFileByPath(phar.getPath());
        if (realPhar == null || !realPhar.exists() || !realPhar.isDirectory() || isExcluded(realPhar)) {
          continue;
        }
        changesToApply.getUrlsToAdd().add(realPhar.getUrl());
      }
      // Reset mode makes the collected URLs replace the library's current roots rather than being
      // merged with them.
      resetLibraries(module, changesToApply, PHAR_LIBRARY_NAME);
    }
  }

  // web modules always, empty modules only in unit test mode
  private static boolean isModuleApplicable(Module module, boolean testMode) {
    String id = ModuleType.get(module).getId();
    return "WEB_MODULE".equals(id)
           || testMode && "EMPTY_MODULE".equals(id);
  }

  private static GlobalSearchScope getTotalModuleScope(Module module) {
    // The true argument includes test scope, so archives reachable only from tests count as well.
    return module.getModuleContentScope().union(module.getModuleWithDependenciesAndLibrariesScope(true));
  }

  /**
   * Always asynchronous, and reset is true, so any root not in the add list disappears.
   */
  public void resetLibraries(Module module, ChangesToApply changesToApply, String libraryName) {
    applyChange(module, changesToApply, true, false, libraryName);
  }

  /**
   * Synchronous mode is allowed only in unit tests and takes the write lock directly; otherwise
   * the change is queued to the event thread, wrapped in a write action and dropped if the project
   * is disposed first.
   */
  private void applyChange(final Module module, final ChangesToApply changesToApply, final boolean reset, boolean synchronously, final String libraryName) {
    if (synchronously) {
      Application application = ApplicationManager.getApplication();
      if (!application.isUnitTestMode()) {
        throw new IllegalStateException("Synchronous library update may be done only in test mode");
      }
      AccessToken accessToken = application.acquireWriteActionLock(PharLibraryManager.class);
      try {
        applyChangeImpl(module, changesToApply, reset, libraryName);
      } finally {
        accessToken.finish();
      }
    }
    else {
      final Runnable commit = new Runnable() {
        public void run() {
          applyChangeImpl(module, changesToApply, reset, libraryName);
        }
      };
      final Runnable commitInWriteAction = new Runnable() {
        public void run() {
          ApplicationManager.getApplication().runWriteAction(commit);
        }
      };
      ApplicationManager.getApplication().invokeLater(commitInWriteAction, myProject.getDisposed());
    }
  }

  /**
   * With no library and nothing to add in reset mode, the model is discarded and nothing happens;
   * with no library otherwise, one is created. An existing library with reset mode and an empty
   * add list is removed outright. In every other case roots are rewritten and all three models are
   * committed.
   */
  private void applyChangeImpl(Module module, ChangesToApply changesToApply, boolean reset, String libraryName) {
    synchronized (LIBRARY_COMMIT_LOCK) {
      if (module.isDisposed()) {
        return;
      }
      ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
      LibraryTable.ModifiableModel libraryTableModel = model.getModuleLibraryTable().getModifiableModel();
      Library phpLibrary = findLibraryByName(libraryTableModel, libraryName);
      if (phpLibrary == null) {
        if (reset && changesToApply.getUrlsToAdd().isEmpty()) {
          // A modifiable model that is obtained but left uncommitted must be disposed, so each
          // early return disposes what it opened.
          model.dispose();
          return;
        }
        phpLibrary = libraryTableModel.createLibrary(libraryName);
      }
      if (reset && changesToApply.getUrlsToAdd().isEmpty()) {
        libraryTableModel.removeLibrary(phpLibrary);
        commitLibraries(null, libraryTableModel, model);
        return;
      }
      Library.ModifiableModel libraryModel = phpLibrary.getModifiableModel();
      if (reset) {
        // Current roots are read from the committed library, not from the fresh library model.
        Set<String> classesUrls = new HashSet<String>(Arrays.asList(phpLibrary.getUrls(OrderRootType.CLASSES)));
        Set<String> sourcesUrls = new HashSet<String>(Arrays.asList(phpLibrary.getUrls(OrderRootType.SOURCES)));
        HashSet<String> existingUrls = new HashSet<String>();
        existingUrls.addAll(classesUrls);
        existingUrls.addAll(sourcesUrls);
        // When nothing is to be removed and the current roots already equal the new set, both
        // models are discarded so no commit and no roots-changed event occur; for example, roots
        // {A} with add list [A] changes nothing.
        if (changesToApply.getUrlsToRemove().isEmpty()) {
          HashSet<String> newUrls = new HashSet<String>(changesToApply.getUrlsToAdd());
          if (existingUrls.equals(newUrls)) {
            model.dispose();
            Disposer.dispose(libraryModel);
            return;
          }
        }

        // Otherwise every existing root is cleared first, so URLs missing from the new list drop
        // out.
        for (String url : classesUrls) {
          libraryModel.removeRoot(url, OrderRootType.CLASSES);
        }
        for (String url : sourcesUrls) {
          libraryModel.removeRoot(url, OrderRootType.SOURCES);
        }
      }
      // Each archive URL is removed from, and added as, both a CLASSES and a SOURCES root.
      for (String url : changesToApply.getUrlsToRemove()) {
        libraryModel.removeRoot(url, OrderRootType.CLASSES);
        libraryModel.removeRoot(url, OrderRootType.SOURCES);
      }
      for (String url : changesToApply.getUrlsToAdd()) {
        libraryModel.addRoot(url, OrderRootType.CLASSES);
        libraryModel.addRoot(url, OrderRootType.SOURCES);
      }
      commitLibraries(libraryModel, libraryTableModel, model);
    }
  }

  /**
   * The library model is committed before the table and root models that contain it, and it is
   * null when the library itself was removed. The finally block clears myMuted even if a commit
   * throws, so later root changes are not ignored forever.
   */
  private void commitLibraries(@Nullable final Library.ModifiableModel libraryModel, final LibraryTable.ModifiableModel tableModel,
                               final ModifiableRootModel model) {
    try {
      myMuted.set(true);
      if (libraryModel != null) {
        libraryModel.commit();
      }
      tableModel.commit();
      model.commit();
    }
    finally {
      myMuted.set(false);
    }
  }

  @Nullable
  private static Library findLibraryByName(LibraryTable.ModifiableModel libraryTableModel, String suggestedLibraryName) {
    for (Library library : libraryTableModel.getLibraries()) {
      String libraryName = library.getName();
      // Matches by exact name, so a library named PHARS2 does not count as the PHARS library.
      if (libraryName != null && libraryName.equals(suggestedLibraryName)) {
        return library;
      }
    }
    return null;
  }

  @Nullable
  private static String getPharUrl(VirtualFile file) {
    // Maps a local path to the archive's URL in the phar file system, or returns null when the
    // archive cannot be resolved there.
    VirtualFile realPharFile = PharFileSystem.getInstance().refreshAndFindFileByPath(file.getPath());
    return realPharFile == null ? null : realPharFile.getUrl();
  }

  private void modifyLibraries(@Nullable VirtualFile fileToAdd,
                               @Nullable String urlToRemove) {
    modifyLibraries(fileToAdd, urlToRemove, false);
  }

  private void modifyLibraries(@Nullable VirtualFile fileToAdd,
                               @Nullable String urlToRemove,
                               boolean synchronously) {
    // Must run on the event thread; file-event handlers and setExcluded call it from there.
    ApplicationManager.getApplication().assertIsDispatchThread();
    if (myProject == null || myProject.isDisposed()) {
      return;
    }
    if (fileToAdd == null && urlToRemove == null) {
      return;
    }
    VirtualFile realPharToAdd = null;
    // Both views of the archive are needed: the local file for the scope check, and the
    // phar-file-system directory whose URL goes into the library. A phar-protocol input is mapped
    // back to its local file by the same path.
    if (fileToAdd != null) {
      if ("phar".equals(fileToAdd.getFileSystem().getProtocol())) {
        realPharToAdd = fileToAdd;
        fileToAdd = LocalFileSystem.getInstance().refreshAndFindFileByPath(realPharToAdd.getPath());
      }
      else {
        realPharToAdd = PharFileSystem.getInstance().refreshAndFindFileByPath(fileToAdd.getPath());
      }
    }

    // Excluded archives are neither added nor removed, which is why callers that change the
    // exclusion set order their calls around this check.
    if (realPharToAdd != null && isExcluded(realPharToAdd)) {
      realPharToAdd = null;
    }
    if (urlToRemove != null && isExcluded(urlToRemove)) {
      urlToRemove = null;
    }
    if (realPharToAdd == null && urlToRemove == null) {
      return;
    }

    boolean testMode = ApplicationManager.getApplication().isUnitTestMode();
    for (Module module : ModuleManager.getInstance(myProject).getModules()) {
      if (!isModuleApplicable(module, testMode)) {
        continue;
      }
      GlobalSearchScope scope = getTotalModuleScope(module);
      // An archive is added to a module only if the module's scope contains the local file or the
      // file lies under an absolute include path. A removal is requested for every applicable
      // module.
      boolean shouldAdd =
        realPharToAdd != null && (scope.contains(fileToAdd) || isUnderIncludePath(fileToAdd, myProject));
      boolean shouldRemove = urlToRemove != null;
      if (shouldAdd || shouldRemove) {
        ChangesToApply changesToApply = new ChangesToApply();
        if (shouldAdd) {
          String urlToAdd = realPharToAdd.getUrl();
          changesToApply.getUrlsToAdd().add(urlToAdd);
        }
        if (shouldRemove) {
          changesToApply.getUrlsToRemove().add(urlToRemove);
        }
        // Non-reset mode, so only the named URLs change and other roots of the library stay.
        applyChange(module, changesToApply, false, synchronously, PHAR_LIBRARY_NAME);
      }
    }
  }

  private static boolean isUnderIncludePath(VirtualFile file, Project project) {
    // Relative include path entries are skipped. The file counts when any resolved absolute root
    // is its ancestor, and the root itself also counts because the strict flag is false.
    List<String> includePath = PhpProjectConfigurationFacade.getInstance(project).getIncludePath();
    for (String path : includePath) {
      if (!FileUtil.isAbsolute(path)) {
        continue;
      }
      VirtualFile includeRoot = LocalFileSystem.getInstance().refreshAndFindFileByPath(path);
      if (includeRoot == null || !VfsUtilCore.isAncestor(includeRoot, file, false)) {
        continue;
      }
      return true;
    }
    return false;
  }

  @Nullable
  private static VirtualFile getFile(VirtualFileEvent event, Project project) {
    // Returns the phar-file-system view of the event's file, or null when the project is gone, the
    // file is not a .phar, or the archive cannot be resolved.
    if (project == null || project.isDisposed()) {
      return null;
    }
    ApplicationManager.getApplication().assertReadAccessAllowed();

    VirtualFile file = event.getFile();
    if (file.getFileType() != PharFileType.INSTANCE) {
      return null;
    }
    file = PharFileSystem.getInstance().refreshAndFindFileByPath(file.getPath());
    return file;
  }

  // rename archive
  public void propertyChanged(VirtualFilePropertyEvent event) {
    // Only renames matter here; other property changes are ignored.
    if (!VirtualFile.PROP_NAME.equals(event.getPropertyName())) {
      return;
    }
    VirtualFile file = event.getFile();
    if (file.getFileType() != PharFileType.INSTANCE) {
      return;
    }
    VirtualFile realPharFile = PharFileSystem.getInstance().refreshAndFindFileByPath(file.getPath());
    if (realPharFile == null) {
      LOG.warn("Failed to find phar file on '" + file.getPath() + "'");
      return;
    }
    String newUrl = realPharFile.getUrl();
    // this code is very dummy and could fail
    int index = newUrl.indexOf((String)event.getNewValue());
    // The old URL is rebuilt by cutting the new URL at the first occurrence of the new name and
    // appending the old name. For example, a URL "X/lib/b.phar" renamed from "a.phar" gives
    // "X/lib/a.phar"; anything after the name in the new URL is dropped.
    LOG.assertTrue(index != -1, "New url " + newUrl + ", new name " + event.getNewValue());
    String oldUrl = newUrl.substring(0, index) + event.getOldValue();
    // If the old archive was excluded, the exclusion moves to the renamed archive and the library
    // is left alone, since the archive was never in it.
    Iterator<VirtualFile> iterator = myExcludedFiles.iterator();
    while (iterator.hasNext()) {
      VirtualFile next = iterator.next();
      if (oldUrl.equals(next.getUrl())) {
        iterator.remove();
        myExcludedFiles.add(realPharFile);
        return;
      }
    }
    if (myExcludedFiles.contains(realPharFile)) {
      return;
    }
    // Otherwise the old URL is removed and the renamed archive is added in a single change per
    // module.
    modifyLibraries(realPharFile, oldUrl);
  }

  public void beforePropertyChange(VirtualFilePropertyEvent event) {
  }

  public void contentsChanged(VirtualFileEvent event) {
  }

  public void beforeContentsChange(VirtualFileEvent event) {
  }

  public void fileCreated(VirtualFileEvent event) {
    VirtualFile file = getFile(event, myProject);
    if (file == null) {
      return;
    }
    modifyLibraries(file, null);
  }

  /**
   * A public entry that lets tests request a synchronous library update; it skips the project
   * checks done by getFile.
   */
  public void fileCreated(VirtualFile file, boolean synchronously) {
    if (file.getFileType() != PharFileType.INSTANCE) {
      return;
    }
    file = PharFileSystem.getInstance().refreshAndFindFileByPath(file.getPath());
    if (file == null) {
      return;
    }
    modifyLibraries(file, null, synchronously);
  }

  public void fileDeleted(VirtualFileEvent event) {
    VirtualFile file = getFile(event, myProject);
    if (file == null) {
      return;
    }
    // Clearing the exclusion first keeps modifyLibraries from discarding the removal as excluded.
    myExcludedFiles.remove(file);
    modifyLibraries(null, getPharUrl(file));
  }

  public void beforeFileDeletion(VirtualFileEvent event) {
  }

  public void fileMoved(VirtualFileMoveEvent event) {
    VirtualFile file = event.getFile();
    if (file.getFileType() != PharFileType.INSTANCE) {
      return;
    }
    String newUrl = getPharUrl(file);
    if (newUrl == null) {
      LOG.warn("Failed to find phar file on '" + file.getPath() + "'");
      return;
    }
    // The old URL is derived by replacing the first occurrence of the new parent path with the old
    // one. For example, moving a.phar from /p/old to /p/new maps a URL containing "/p/new/a.phar"
    // back to one containing "/p/old/a.phar"; quoting keeps regex characters in the paths literal.
    String oldParentPath = event.getOldParent().getPath();
    String newParentPath = event.getNewParent().getPath();
    // this code is very dummy and could fail
    LOG.assertTrue(newUrl.contains(newParentPath),
                   "Old path " + oldParentPath + ", new path " + newParentPath + ", new url " + newUrl);
    String oldUrl = newUrl.replaceFirst(Pattern.quote(newParentPath), Matcher.quoteReplacement(oldParentPath));
    modifyLibraries(file, oldUrl);
  }

  public void beforeFileMovement(VirtualFileMoveEvent event) {
  }

  public void fileCopied(VirtualFileCopyEvent event) {
    VirtualFile file = event.getFile();
    if (file.getFileType() != PharFileType.INSTANCE) {
      return;
    }
    // A copy only adds the new archive; the original keeps its library entry.
    modifyLibraries(file, null);
  }

  public boolean isExcluded(@NotNull VirtualFile pharFile) {
    return myExcludedFiles.contains(pharFile);
  }

  public boolean isExcluded(@NotNull String fileUrl) {
    // Linear scan by URL, used for URLs whose files may no longer resolve to the same object.
    for (VirtualFile file : myExcludedFiles) {
      if (fileUrl.equals(file.getUrl())) {
        return true;
      }
    }
    return false;
  }

  public void setExcluded(@NotNull VirtualFile[] pharFiles, boolean excluded) {
    // When excluding, the removal is requested before the file joins the set, because
    // modifyLibraries ignores excluded URLs. When including, the file leaves the set first so that
    // the add is not dropped.
    if (excluded) {
      for (VirtualFile file : pharFiles) {
        modifyLibraries(null, file.getUrl());
        myExcludedFiles.add(file);
      }
    }
    else {
      for (VirtualFile file : pharFiles) {
        myExcludedFiles.remove(file);
        modifyLibraries(file, null);
      }
    }
  }

  @Nullable
  public State getState() {
    // Takes a snapshot of the excluded archives' paths for saving.
    return new State(myExcludedFiles);
  }

  public void loadState(State state) {
    // Saved paths that no longer resolve in the phar file system are dropped silently.
    myExcludedFiles.clear();

    PharFileSystem pharFileSystem = PharFileSystem.getInstance();
    for (String path : state.getPaths()) {
      VirtualFile excludedPhar = pharFileSystem.findFileByPath(path);
      if (excludedPhar != null) {
        myExcludedFiles.add(excludedPhar);
      }
    }
  }

  /**
   * Serialized as an excludedPaths element holding one path element per excluded archive.
   */
  public static class State {
    private List<String> myPaths = new ArrayList<String>();

    public State() {
    }

    public State(Collection<VirtualFile> files) {
      myPaths.clear();
      for (VirtualFile file : files) {
        myPaths.add(file.getPath());
      }
    }

    @AbstractCollection(surroundWithTag = false, elementTag = "path")
    @Tag("excludedPaths")
    public List<String> getPaths() {
      return myPaths;
    }

    public void setPaths(List<String> paths) {
      myPaths = paths;
    }
  }

  /**
   * A batch of URL edits for one module; applyChangeImpl applies the removals before the
   * additions.
   */
  public static class ChangesToApply {
    private final List<String> myUrlsToAdd = new ArrayList<String>();
    private final List<String> myUrlsToRemove = new ArrayList<String>();

    public List<String> getUrlsToAdd() {
      return myUrlsToAdd;
    }

    public List<String> getUrlsToRemove() {
      return myUrlsToRemove;
    }
  }
}

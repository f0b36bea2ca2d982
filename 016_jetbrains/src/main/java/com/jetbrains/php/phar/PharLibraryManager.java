/*
 * Keeps the project's PHAR archives as one library and persists a set of archives the user
 * excluded from it. Roots come from the file type index and are re-resolved inside the phar file
 * system. A registry flag picks where they go: through the base class's library notifications, or
 * into a single PharRootsEntity in the workspace model. File-system listeners carry exclusions
 * over to renamed, moved and copied archives and drop them on deletion. The excluded set is never
 * changed in place: writers copy it under a lock and publish a new set through a volatile field,
 * so readers use whatever snapshot they see without locking.
 */
package com.jetbrains.php.phar;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StoragePathMacros;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupActivity;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileCopyEvent;
import com.intellij.openapi.vfs.VirtualFileEvent;
import com.intellij.openapi.vfs.VirtualFileListener;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.VirtualFileMoveEvent;
import com.intellij.openapi.vfs.VirtualFilePropertyEvent;
import com.intellij.openapi.vfs.impl.BulkVirtualFileListenerAdapter;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileDeleteEvent;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.psi.search.FileTypeIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.PathUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.annotations.XCollection;
import com.intellij.workspaceModel.ide.VirtualFileUrlManagerUtil;
import com.intellij.workspaceModel.ide.VirtualFileUrls;
import com.intellij.workspaceModel.ide.WorkspaceModel;
import com.intellij.workspaceModel.storage.EntitySource;
import com.intellij.workspaceModel.storage.EntityStorage;
import com.intellij.workspaceModel.storage.EntityStorageKt;
import com.intellij.workspaceModel.storage.MutableEntityStorage;
import com.intellij.workspaceModel.storage.url.VirtualFileUrl;
import com.intellij.workspaceModel.storage.url.VirtualFileUrlManager;
import com.jetbrains.php.config.library.PhpAdditionalLibraryManager;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import kotlin.Unit;
import kotlin.collections.CollectionsKt;
import kotlin.sequences.Sequence;
import kotlin.sequences.SequencesKt;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Persisted in the workspace file; only the excluded paths are stored here, as State.
 */
@com.intellij.openapi.components.State(
  name = "ExcludedPharFiles",
  storages = @Storage(StoragePathMacros.WORKSPACE_FILE)
)
public final class PharLibraryManager extends PhpAdditionalLibraryManager implements PersistentStateComponent<PharLibraryManager.State> {
  private static final Logger LOG = Logger.getInstance(PharLibraryManager.class);
  @NlsSafe
  public static final String PHAR_LIBRARY_NAME = "PHARS";
  /**
   * Marks workspace entities created by this manager.
   */
  private static final EntitySource PHAR_ENTITY_SOURCE = new PharEntitySource();
  /**
   * Read once when the class loads, so later changes to the registry value are not seen by a
   * running instance.
   */
  private static final boolean useWorkspaceEntities = Registry.is("php.use.workspace.entities.for.phars");
  /**
   * Serializes writers of myExcludedFiles so concurrent copy-and-replace steps cannot lose each
   * other's updates; readers do not take it.
   */
  private final Object EXCLUSION_WRITE_LOCK = new Object();
  /**
   * Replaced as a whole on every change, never mutated after publication, so iterating it without
   * the lock is consistent.
   */
  private volatile Set<VirtualFile> myExcludedFiles = new HashSet<>();

  public static PharLibraryManager getInstance(@NotNull Project project) {
    return project.getService(PharLibraryManager.class);
  }

  private PharLibraryManager(@NotNull Project project) {
    super(project, LOG);
  }

  /**
   * In workspace-entity mode nothing is contributed here because roots travel through the
   * workspace model instead. Otherwise excluded files are removed from a copy, leaving the list
   * from getRoots unchanged: roots [a, b, c] with excluded {b} give [a, c].
   */
  public Collection<VirtualFile> getPharsForAdditionalLibraryContributor() {
    if (useWorkspaceEntities) return Collections.emptyList();
    List<VirtualFile> phars = getRoots();
    LOG.trace("myPhars " + phars);
    if (myExcludedFiles.isEmpty()) {
      return phars;
    }
    phars = new ArrayList<>(phars);
    phars.removeAll(myExcludedFiles);
    return phars;
  }

  @Override
  public void projectOpened() {
    // Both connections use this manager as their disposable, so the subscriptions end when it is
    // disposed.
    myProject.getMessageBus().connect(this).subscribe(VirtualFileManager.VFS_CHANGES, new BulkVirtualFileListenerAdapter(new MyLocalVirtualFileListener()));
    myProject.getMessageBus().connect(this).subscribe(VirtualFileManager.VFS_CHANGES, new PharFileDeletedListener());
    super.projectOpened();

    deleteOldStyleLibrary(myProject, PHAR_LIBRARY_NAME);
  }

  @Override
  protected void loadInitialRoots(List<VirtualFile> roots) {
    if (!useWorkspaceEntities) return;
    PharRootsEntity entity = getPharRootsEntity(WorkspaceModel.getInstance(myProject).getEntityStorage().getCurrent());
    if (entity == null) return;

    entity.getRoots().forEach(root -> {
      VirtualFile file = VirtualFileUrls.getVirtualFile(root);
      if (file != null && file.isValid() && PharFileType.isPhar(file))
        roots.add(file);
    });

    final Set<VirtualFile> excludedRoots = new HashSet<>();
    entity.getExcludedRoots().forEach(root -> {
      VirtualFile file = VirtualFileUrls.getVirtualFile(root);
      if (file != null && file.isValid() && PharFileType.isPhar(file))
        excludedRoots.add(file);
    });
    synchronized (EXCLUSION_WRITE_LOCK) {
      myExcludedFiles = excludedRoots;
    }
  }

  /**
   * Returns null when no entity exists; if several exist, only the first is used here, and
   * saveRootsToWorkspaceModel later removes the rest.
   */
  @Nullable
  private static PharRootsEntity getPharRootsEntity(EntityStorage storage) {
    Sequence<PharRootsEntity> entities = storage.entities(PharRootsEntity.class);
    return SequencesKt.firstOrNull(entities);
  }

  @Override
  protected @NotNull Collection<VirtualFile> collectRoots() {
    Collection<VirtualFile> roots = ReadAction.nonBlocking(() -> {
      Collection<VirtualFile> phars = FileTypeIndex.getFiles(PharFileType.INSTANCE, GlobalSearchScope.allScope(myProject));
      PharFileSystem pfs = PharFileSystem.getInstance();
      return ContainerUtil.filter(phars, file -> file.getFileSystem() != pfs);
    }).inSmartMode(myProject).expireWith(this).executeSynchronously();
    return roots;
  }

  @Override
  protected void addPatchedRoots(@NotNull Collection<? extends VirtualFile> rootsToAdd, @NotNull List<? super VirtualFile> newRoots) {
    PharFileSystem pfs = PharFileSystem.getInstance();

    for (VirtualFile pharFile : rootsToAdd) {
      if (pharFile.getFileSystem() != pfs) {
        pharFile = pfs.refreshAndFindFileByPath(pharFile.getPath());
      }
      
      if (pharFile != null) {
        LOG.trace("Added " + pharFile.getPath());
        newRoots.add(pharFile);
      }
    }
  }

  @Override
  protected void notifyPlatformLibraryRootsChanged(@NotNull List<VirtualFile> newRoots, @NotNull Collection<VirtualFile> oldRoots) {
    if (useWorkspaceEntities) {
      saveRootsToWorkspaceModel(newRoots);
    }
    else {
      super.notifyPlatformLibraryRootsChanged(newRoots, oldRoots);
    }
  }

  /**
   * Writes roots and the current exclusions into one PharRootsEntity. The single entity is left
   * alone when nothing changed. If the new root list is empty, every such entity is removed.
   * Otherwise a missing entity is created, or the first one is updated and any extras are deleted.
   * Example: two existing entities and new roots [x] leave one entity holding [x].
   */
  private void saveRootsToWorkspaceModel(@NotNull List<VirtualFile> newRoots) {
    EntityStorage entityStorage = WorkspaceModel.getInstance(myProject).getEntityStorage().getCurrent();
    List<PharRootsEntity> entities = SequencesKt.toList(entityStorage.entities(PharRootsEntity.class));
    // Nothing to store and nothing stored, so no model change is needed.
    if (newRoots.isEmpty() && entities.isEmpty()) return;

    PharRootsEntity entity = CollectionsKt.firstOrNull(entities);
    VirtualFileUrlManager fileUrlManager = VirtualFileUrlManagerUtil.getInstance(VirtualFileUrlManager.Companion, myProject);
    List<VirtualFileUrl> fileUrls = ContainerUtil.map(newRoots, root -> fileUrlManager.fromUrl(root.getUrl()));

    final List<VirtualFile> excludedFiles;
    // Takes a snapshot under the lock so the excluded URLs reflect one consistent set.
    synchronized (EXCLUSION_WRITE_LOCK) {
      excludedFiles = new ArrayList<>(myExcludedFiles);
    }

    List<VirtualFileUrl> excludedUrls = ContainerUtil.map(excludedFiles, root -> fileUrlManager.fromUrl(root.getUrl()));
    // List equality is order-sensitive, so the same roots in a different order still cause an
    // update.
    if (!newRoots.isEmpty() && entity != null && entities.size() == 1 && entity.getRoots().equals(fileUrls) && entity.getExcludedRoots().equals(excludedUrls)) {
      return;
    }

    // Changes are prepared on a builder made from the current snapshot and then merged into the
    // live model as a diff.
    MutableEntityStorage preliminaryBuilder = EntityStorageKt.toBuilder(entityStorage);
    if (newRoots.isEmpty()) {
      for (PharRootsEntity rootsEntity : entities) {
        preliminaryBuilder.removeEntity(rootsEntity);
      }
    }
    else if (entity == null) {
      preliminaryBuilder.addEntity(PharRootsEntity.create(fileUrls, excludedUrls, PHAR_ENTITY_SOURCE));
    }
    else {
      preliminaryBuilder.modifyEntity(PharRootsEntity.Builder.class, entity, pharRootsEntity -> {
        pharRootsEntity.setRoots(fileUrls);
        pharRootsEntity.setExcludedRoots(excludedUrls);
        return Unit.INSTANCE;
      });
      // Starts at index 1 because index 0 is the entity just modified.
      for (int i = 1; i < entities.size(); i++) {
        preliminaryBuilder.removeEntity(entities.get(i));
      }
    }
    modifyWorkspaceModel(myProject, "Updating PHARs", storage -> {
      storage.addDiff(preliminaryBuilder);
      return Unit.INSTANCE;
    });
  }

  /**
   * Returns null if the project is gone or the event's file is not a PHAR; otherwise returns the
   * phar file system's view of the same path, which may itself be null. Callers must hold read
   * access.
   */
  private static @Nullable VirtualFile getFile(VirtualFileEvent event, Project project) {
    if (project == null || project.isDisposed()) return null;
    ApplicationManager.getApplication().assertReadAccessAllowed();

    VirtualFile pharFile = event.getFile();
    if (!PharFileType.isPhar(pharFile)) return null;

    pharFile = PharFileSystem.getInstance().refreshAndFindFileByPath(pharFile.getPath());
    return pharFile;
  }

  /**
   * Reads the current snapshot without locking.
   */
  public boolean isExcluded(@NotNull final VirtualFile pharFile) {
    return myExcludedFiles.contains(pharFile);
  }

  /**
   * Root lists are taken before and after the change so the non-workspace path can report both to
   * fireLibraryChanged. Because the set is a HashSet, adding an already excluded file or removing
   * one that is not excluded changes nothing.
   */
  public void setExcluded(final VirtualFile @NotNull [] pharFiles, boolean excluded) {
    if (LOG.isTraceEnabled()) {
      StringBuilder sb = new StringBuilder();
      sb.append("SetExcluded ").append(excluded).append('\n');
      for (VirtualFile pharFile : pharFiles) {
        sb.append(pharFile.getPath()).append('\n');
      }
      LOG.trace(sb.toString());
    }

    List<VirtualFile> oldRoots = getRoots();
    synchronized (EXCLUSION_WRITE_LOCK) {
      Set<VirtualFile> excludedFiles = new HashSet<>(myExcludedFiles);

      if (excluded) {
        ContainerUtil.addAll(excludedFiles, pharFiles);
      } else {
        ContainerUtil.removeAll(excludedFiles, pharFiles);
      }
      myExcludedFiles = excludedFiles;
    }

    List<VirtualFile> newRoots = getRoots();

    if (useWorkspaceEntities) {
      saveRootsToWorkspaceModel(newRoots);
    } else {
      fireLibraryChanged(myProject, getPresentableLibraryName(), newRoots, oldRoots);
    }
  }

  @Override
  protected @Nls @NotNull String getPresentableLibraryName() {
    return "PHARS";
  }


  /**
   * Converts the current snapshot to paths.
   */
  @Override
  public State getState() {
    return new State(myExcludedFiles);
  }

  /**
   * Paths the phar file system can no longer resolve are dropped silently, so they disappear from
   * the next saved state.
   */
  @Override
  public void loadState(@NotNull State state) {
    final Set<VirtualFile> excludedFiles = new HashSet<>();
    final PharFileSystem fs = PharFileSystem.getInstance();
    for (String path : state.getPaths()) {
      VirtualFile f = fs.findFileByPath(path);
      if (f != null) {
        excludedFiles.add(f);
      }
    }

    synchronized (EXCLUSION_WRITE_LOCK) {
      myExcludedFiles = excludedFiles;
    }
    if (LOG.isTraceEnabled()) {
      StringBuilder sb = new StringBuilder();
      sb.append("Loaded state ").append('\n');
      for (VirtualFile pharFile : myExcludedFiles) {
        sb.append(pharFile.getPath()).append('\n');
      }
      LOG.trace(sb.toString());
    }
  }

  /**
   * Forwards to the base class's modifyLibraries; the deletion listener passes a null file with
   * removeInvalidFiles set.
   */
  private void saveBothPharAndExcludedPaths(VirtualFile realPharFile, boolean removeInvalidFiles) {
    modifyLibraries(realPharFile, removeInvalidFiles);
  }

  /**
   * Bean serialized by the XML serializer; the no-argument constructor and setter are needed to
   * rebuild it on load.
   */
  public static class State {
    private List<String> myPaths = new ArrayList<>();

    @SuppressWarnings("UnusedDeclaration")
    public State() {
    }

    public State(final Collection<? extends VirtualFile> files) {
      for (VirtualFile f : files) {
        myPaths.add(f.getPath());
      }
    }

    /**
     * Stored as an excludedPaths element with one path child per excluded file.
     */
    @XCollection(propertyElementName = "excludedPaths", elementName = "path")
    public List<String> getPaths() {
      return myPaths;
    }

    public void setPaths(final List<String> paths) {
      myPaths = paths;
    }
  }

  /**
   * Receives events through BulkVirtualFileListenerAdapter and keeps exclusions attached to
   * archives whose path changes.
   */
  private class MyLocalVirtualFileListener implements VirtualFileListener {
    @Override
    public void propertyChanged(@NotNull VirtualFilePropertyEvent event) {
      // Only renames matter here; other property changes leave the archive's identity unchanged.
      if (!VirtualFile.PROP_NAME.equals(event.getPropertyName())) {
        return;
      }

      VirtualFile file = event.getFile();
      if (!PharFileType.isPhar(file)) {
        return;
      }

      LOG.trace("Property changed on " + file.getPath());

      //TODO is refresh needed here?
      VirtualFile pharFile = PharFileSystem.getInstance().refreshAndFindFileByPath(file.getPath());
      if (pharFile == null) {
        LOG.warn("Failed to find phar file on '" + file.getPath() + "'");
        return;
      }

      synchronized (EXCLUSION_WRITE_LOCK) {
        //check excluded
        for (VirtualFile f : myExcludedFiles) {
          // For a rename, the old value is the previous name. If an excluded archive had that name
          // in the same parent, the renamed file becomes excluded too; the old entry stays in the
          // set. Example: excluded /p/a.phar renamed to b.phar makes matches(/p/a.phar, /p,
          // "a.phar") true, so /p/b.phar is added.
          if (matches(f, file.getParent(), (String)event.getOldValue())) {
            //excluded
            LOG.trace("Should exclude");
            final Set<VirtualFile> excluded = new HashSet<>(myExcludedFiles);
            excluded.add(pharFile);
            myExcludedFiles = excluded;
            break;
          }
        }
      }

      saveBothPharAndExcludedPaths(pharFile, false);
    }

    @Override
    public void fileCreated(@NotNull VirtualFileEvent event) {
      final VirtualFile pharFile = getFile(event, myProject);
      if (pharFile == null) return;

      LOG.trace("FileCreated " + pharFile.getPath());
      saveBothPharAndExcludedPaths(pharFile, false);
    }

    /**
     * An excluded archive with the same name under the old parent carries its exclusion to the
     * moved file.
     */
    @Override
    public void fileMoved(@NotNull VirtualFileMoveEvent event) {
      VirtualFile sourceFile = event.getFile();
      if (!PharFileType.isPhar(sourceFile)) {
        return;
      }

      //TODO is refreshAndFind needed?
      VirtualFile pharFile = PharFileSystem.getInstance().refreshAndFindFileByPath(sourceFile.getPath());
      if (pharFile == null) {
        LOG.warn("Failed to find phar file on '" + sourceFile.getPath() + "'");
        return;
      }

      LOG.trace("FileMoved " + pharFile.getPath());

      synchronized (EXCLUSION_WRITE_LOCK) {
        //check excluded
        LOG.trace("OldParent path " + event.getOldParent().getPath());

        for (VirtualFile f : myExcludedFiles) {
          if (matches(f, event.getOldParent(), sourceFile.getName())) {
            //excluded
            LOG.trace("Should exclude");
            final Set<VirtualFile> excluded = new HashSet<>(myExcludedFiles);
            excluded.add(pharFile);
            myExcludedFiles = excluded;
            break;
          }
        }
      }
      saveBothPharAndExcludedPaths(sourceFile, false);
    }

    /**
     * Compares names first, which avoids the file-system lookup in most cases. The excluded
     * archive's parent path is then resolved in the local file system and compared with the given
     * parent. Example: /p/lib/a.phar, oldName a.phar and parent /p/lib give true.
     */
    private static boolean matches(VirtualFile phar, VirtualFile newParent, @NotNull String oldName) {
      if (!oldName.equals(phar.getName())) {
        return false;
      }
      final String oldPath = phar.getPath();
      final String parent = PathUtil.getParentPath(oldPath);
      VirtualFile oldParent = LocalFileSystem.getInstance().refreshAndFindFileByPath(parent);

      boolean result = newParent.equals(oldParent);
      if (LOG.isTraceEnabled()) LOG.trace("Matches phar " + phar.getPath() + ", local parent " + newParent.getPath() + ", name " + oldName + " " + result);
      return result;
    }

    /**
     * A copy inherits the exclusion of its original when the original is excluded.
     */
    @Override
    public void fileCopied(@NotNull VirtualFileCopyEvent event) {
      VirtualFile pharFile = event.getFile();

      if (!PharFileType.isPhar(pharFile)) {
        return;
      }

      LOG.trace("FileCopied "+pharFile.getPath());

      PharFileSystem fs = PharFileSystem.getInstance();
      VirtualFile ppharFile = fs.refreshAndFindFileByPath(pharFile.getPath());
      if (ppharFile == null) {
        LOG.warn("Failed to find phar file on '" + pharFile.getPath() + "'");
        return;
      }
      VirtualFile opharFile = fs.refreshAndFindFileByPath(event.getOriginalFile().getPath());
      if (opharFile != null) {
        //check if original file was excluded and this one should be as well
        synchronized (EXCLUSION_WRITE_LOCK) {
          if (myExcludedFiles.contains(opharFile)) {
            //excluded
            LOG.trace("Should exclude");
            final Set<VirtualFile> excluded = new HashSet<>(myExcludedFiles);
            excluded.add(ppharFile);
            myExcludedFiles = excluded;
          }
        }
      }

      saveBothPharAndExcludedPaths(ppharFile, false);
    }
  }

  /**
   * Only deletions of files inside the phar file system are handled: they are removed from the
   * excluded set, and the library is rebuilt with invalid files pruned.
   */
  private class PharFileDeletedListener implements VirtualFileListener, BulkFileListener {
    @Override
    public void after(@NotNull List<? extends @NotNull VFileEvent> events) {
      for (VFileEvent e : events) {
        if (e instanceof VFileDeleteEvent) {
          onFileDelete(((VFileDeleteEvent)e).getFile());
        }
      }
    }

    private void onFileDelete(@NotNull VirtualFile pharFile) {
      // Events for files on other file systems, including ordinary local files, return here.
      if (!pharFile.getFileSystem().getProtocol().equals("phar")) return;

      LOG.trace("FileDeleted in phar "+pharFile.getPath());
      synchronized (EXCLUSION_WRITE_LOCK) {
        final Set<VirtualFile> excluded = new HashSet<>(myExcludedFiles);
        excluded.remove(pharFile);
        myExcludedFiles = excluded;
      }
      saveBothPharAndExcludedPaths(null, true);
    }
  }

  /**
   * Dumb-aware, so it may run while indexing; collectRoots waits for smart mode itself.
   */
  public static class PharStartupActivity implements StartupActivity.DumbAware {
    @Override
    public void runActivity(@NotNull Project project) {
      getInstance(project).projectOpened();
    }
  }
}

/*
 * Keeps a per-project list of additional library roots, sorted by URL, and tells the platform when
 * that list really changes. projectOpened subscribes to library-root events and to workspace model
 * changes touching modules, source roots, content roots or PHP include paths, seeds the list
 * through loadInitialRoots, and schedules a first update once the project has opened. Each update
 * asks the subclass's collectRoots for the full set and swaps the list under ROOTS_WRITE_LOCK,
 * while modifyLibraries adds to or prunes the current list instead. A real difference is published
 * through fireLibraryChanged inside a write action. Static helpers also edit the workspace model
 * and remove module libraries by name.
 */
package com.jetbrains.php.config.library;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.progress.impl.CoreProgressManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.AdditionalLibraryRootsListener;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ex.ProjectRootManagerEx;
import com.intellij.openapi.roots.impl.OrderEntryUtil;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Alarm;
import com.intellij.util.ModalityUiUtil;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.SortedList;
import com.intellij.util.messages.MessageBusConnection;
import com.intellij.platform.backend.workspace.WorkspaceModel;
import com.intellij.platform.backend.workspace.WorkspaceModelChangeListener;
import com.intellij.platform.backend.workspace.WorkspaceModelTopics;
import com.intellij.workspaceModel.ide.impl.legacyBridge.project.ProjectRootManagerBridge;
import com.intellij.platform.workspace.storage.MutableEntityStorage;
import com.intellij.platform.workspace.storage.VersionedStorageChange;
import com.intellij.platform.workspace.jps.entities.ContentRootEntity;
import com.intellij.platform.workspace.jps.entities.ModuleEntity;
import com.intellij.platform.workspace.jps.entities.SourceRootEntity;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import kotlin.Unit;
import kotlin.jvm.functions.Function1;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpAdditionalLibraryManager
  implements AdditionalLibraryRootsListener, Disposable {

  /**
   * Supplied by the subclass; every trace and the frequent-change warning below go to it.
   */
  private final Logger LOG;

  /**
   * Case-sensitive URL order, used by every root list, so the same set of roots collected in any
   * order yields an equal list and raises no change event.
   */
  private static final Comparator<VirtualFile> FILE_COMPARATOR = (o1, o2) -> StringUtil.compare(o1.getUrl(), o2.getUrl(), false);

  protected final Project myProject;
  /**
   * Guards every replacement of myRoots and the timestamp. getRoots reads the volatile field
   * without it, because the shown code never adds to a list once it is stored in myRoots.
   */
  private final Object ROOTS_WRITE_LOCK = new Object();
  private volatile List<VirtualFile> myRoots = createInitialEmptyRootList();
  /**
   * Starts at zero, so the first real change gives a huge delta and never warns.
   */
  private long myLastRootsChangeTimestampMillis;

  /**
   * Its parent is this manager, and it is itself the parent of the message bus connection, so
   * disposing the manager stops pending updates and ends the subscriptions.
   */
  private final Alarm myUpdateLibraryAlarm;
  /**
   * Set by subclasses. When true in a headless run, updates run inline on the calling thread and
   * notifyPlatformLibraryRootsChanged fires nothing.
   */
  protected boolean myWorkSynchronouslyInHeadlessEnvironment;

  protected PhpAdditionalLibraryManager(@NotNull final Project project, @NotNull Logger logger) {
    myProject = project;
    LOG = logger;

    myUpdateLibraryAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, this);
  }

  /**
   * Read-only view of the current snapshot; a later update replaces the list rather than changing
   * this one.
   */
  public List<VirtualFile> getRoots() {
    List<VirtualFile> roots = Collections.unmodifiableList(myRoots);
    LOG.trace("myRoots " + roots);
    return roots;
  }

  /**
   * The default project gets no subscriptions and no roots.
   */
  public void projectOpened() {
    if (myProject.isDefault()) {
      return;
    }
    final MessageBusConnection messageBusConnection = myProject.getMessageBus().connect(myUpdateLibraryAlarm);

    messageBusConnection.subscribe(AdditionalLibraryRootsListener.TOPIC, this);
    messageBusConnection.subscribe(WorkspaceModelTopics.CHANGED, new WorkspaceModelChangeListener() {
      @Override
      public void changed(@NotNull VersionedStorageChange event) {
        if (shouldUpdateOnEvent(event)) {
          scheduleLibraryUpdate();
        }
      }
    });

    // Initial roots are built in a fresh list and published without firing a change event.
    List<VirtualFile> roots = createInitialEmptyRootList();
    loadInitialRoots(roots);
    synchronized (ROOTS_WRITE_LOCK) {
      myRoots = roots;
    }

    // The first collection waits until the project has finished opening.
    StartupManager.getInstance(myProject).runAfterOpened(
      () -> {
        LOG.trace("projectOpened()");
        scheduleLibraryUpdate();
      });
  }

  /**
   * Hook for subclasses to fill the unpublished list; by default it stays empty.
   */
  protected void loadInitialRoots(List<VirtualFile> roots) {
  }

  private static boolean shouldUpdateOnEvent(@NotNull VersionedStorageChange event) {
    return
      !event.getChanges(ModuleEntity.class).isEmpty() ||
      !event.getChanges(SourceRootEntity.class).isEmpty() ||
      !event.getChanges(ContentRootEntity.class).isEmpty() ||
      !event.getChanges(PhpIncludePathsEntity.class).isEmpty()
      ;
  }

  @Override
  public void libraryRootsChanged(@Nullable @Nls String presentableLibraryName,
                                  @NotNull Collection<? extends VirtualFile> oldRoots,
                                  @NotNull Collection<? extends VirtualFile> newRoots,
                                  @NotNull String libraryNameForDebug) {
    if (myProject.isDefault()) {
      return;
    }
    LOG.trace("library roots changed for " + presentableLibraryName);
    scheduleLibraryUpdate();
  }

  /**
   * Headless runs that keep tasks synchronous either update at once or queue the update on the
   * event thread. Otherwise any pending request is cancelled and a new one is queued 10 ms later
   * on a pooled thread, so a burst of events collapses into one update.
   */
  public void scheduleLibraryUpdate() {
    if (ApplicationManager.getApplication().isHeadlessEnvironment() && !CoreProgressManager.shouldKeepTasksAsynchronousInHeadlessMode()) {
      if (myWorkSynchronouslyInHeadlessEnvironment) {
        updateProjectLibrary();
      }
      else {
        //noinspection CodeBlock2Expr
        ApplicationManager.getApplication().invokeLater(() -> {
          updateProjectLibrary();
        });
      }
    }
    else {
      myUpdateLibraryAlarm.cancelAllRequests();
      myUpdateLibraryAlarm.addRequest(() -> {
        updateProjectLibrary();
      }, 10);
    }
  }

  /**
   * Does nothing once the project is disposed. While indexing in a GUI session it reschedules
   * itself, which retries every 10 ms until indexing ends; in headless mode the update is dropped.
   */
  protected void updateProjectLibrary() {
    if (myProject.isDisposed()) {
      return;
    }
    if (DumbService.getInstance(myProject).isDumb()) {
      if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
        // try again next time
        scheduleLibraryUpdate();
      }
      return;
    }
    LOG.trace("updateProjectLibrary()");

    Collection<VirtualFile> roots = collectRoots();
    // collectRoots may take long, so disposal is checked again before applying.
    if (myProject.isDisposed()) {
      return;
    }
    if (LOG.isTraceEnabled()) {
      StringBuilder stringBuilder = new StringBuilder("Found roots: ");
      for (VirtualFile root : roots) {
        stringBuilder.append(root.getPath()).append('\n');
      }
      LOG.trace(stringBuilder.toString());
    }

    // reset=true: the collected roots replace the whole list, so roots no longer collected
    // disappear.
    applyRootsChange(roots, true, false);
  }

  /**
   * With reset false the current roots are kept, minus invalid files when removeInvalid is set,
   * and rootsToAdd are added through addPatchedRoots. For example, current [a, b] with c added
   * gives [a, b, c]; collecting {b, a} with reset gives [a, b], which equals the old list, so
   * nothing changes or fires.
   */
  private void applyRootsChange(@NotNull Collection<? extends VirtualFile> rootsToAdd, boolean reset, boolean removeInvalid) {
    if (LOG.isTraceEnabled()) {
      StringBuilder sb = new StringBuilder("Applying change, reset ").append(reset).append(", removeInvalid ").
        append(removeInvalid).append("\nTo add:\n");
      for (VirtualFile file : rootsToAdd) {
        sb.append(file.getPath()).append('\n');
      }
      LOG.trace(sb.toString());
    }

    if (myProject.isDisposed()) {
      return;
    }

    List<VirtualFile> newRoots = createInitialEmptyRootList();
    Collection<VirtualFile> oldRoots;

    boolean isChanged;
    synchronized (ROOTS_WRITE_LOCK) {
      if (!reset) {
        for (VirtualFile file : myRoots) {
          if (removeInvalid && !file.isValid()) {
            continue;
          }
          LOG.trace("Retained " + file.getPath());
          newRoots.add(file);
        }
      }

      addPatchedRoots(rootsToAdd, newRoots);

      oldRoots = myRoots;
      isChanged = !myRoots.equals(newRoots);
      if (isChanged) {
        long timestamp = System.currentTimeMillis();
        long delta = timestamp - myLastRootsChangeTimestampMillis;
        // Warns when two real changes come within 10 seconds; a change at 1000 ms followed by one
        // at 6000 ms gives delta 5000 and a warning with the old and new lists.
        if (delta < 10_000) {
          LOG.warn("Frequent root change. Source " + getClass() + ", delta " + delta + ".\n" +
                   getDescription(myRoots, newRoots));
        }
        myLastRootsChangeTimestampMillis = timestamp;
        myRoots = newRoots;
      }
    }

    LOG.trace("applyRootsChange(); isChanged " + isChanged);

    if (isChanged) {
      // Called outside the lock, with the lists captured inside it.
      notifyPlatformLibraryRootsChanged(newRoots, oldRoots);
    }
  }

  @NotNull
  private static List<VirtualFile> createInitialEmptyRootList() {
    // roots are kept sorted by URL
    return new SortedList<>(FILE_COMPARATOR);
  }

  protected void notifyPlatformLibraryRootsChanged(@NotNull List<VirtualFile> newRoots, @NotNull Collection<VirtualFile> oldRoots) {
    // Suppressed only for headless runs that work synchronously.
    if (!ApplicationManager.getApplication().isHeadlessEnvironment() || !myWorkSynchronouslyInHeadlessEnvironment) {
      fireLibraryChanged(myProject, getPresentableLibraryName(), newRoots, oldRoots);
    }
  }

  @NotNull
  @Nls
  protected abstract String getPresentableLibraryName();

  /**
   * Builds the text for the frequent-change warning. Lists of different sizes are shown as is; for
   * equal sizes it also names the first unequal index and the classes of both files there.
   */
  private static String getDescription(List<? extends VirtualFile> oldRoots, List<? extends VirtualFile> newRoots) {
    String rootList = "Old roots: " + oldRoots + "\nNew Roots: " + newRoots;
    if (oldRoots.size() != newRoots.size()) {
      return rootList;
    }
    for (int i = 0; i < oldRoots.size(); i++) {
      VirtualFile oldFile = oldRoots.get(i);
      VirtualFile newFile = newRoots.get(i);
      if (!oldFile.equals(newFile)) {
        return rootList + ".\n Nonequality index " + i + ". Classes: old " + oldFile.getClass() + ", new " + newFile.getClass();
      }
    }
    return rootList + ". But all files are equal 0_o";
  }

  /**
   * Default adds every given root unchanged. Subclasses can override it to change what gets
   * stored; it runs under ROOTS_WRITE_LOCK.
   */
  protected void addPatchedRoots(@NotNull Collection<? extends VirtualFile> rootsToAdd, @NotNull List<? super VirtualFile> newRoots) {
    LOG.trace("Added " + rootsToAdd);

    newRoots.addAll(rootsToAdd);
  }

  /**
   * Refuses to fire while the bridge root manager is already firing an event, but only in headless
   * mode or on the event thread. Headless runs fire at once; otherwise firing waits until indexing
   * is done. Both paths fire inside a write action.
   */
  public static void fireLibraryChanged(@NotNull Project project,
                                        @NotNull @Nls String presentableLibraryName,
                                        @NotNull Collection<VirtualFile> newRoots,
                                        @NotNull Collection<VirtualFile> oldRoots) {
    final boolean headless = ApplicationManager.getApplication().isHeadlessEnvironment();
    ProjectRootManagerEx rootManagerEx = ProjectRootManagerEx.getInstanceEx(project);

    if (rootManagerEx instanceof ProjectRootManagerBridge) {
      if (((ProjectRootManagerBridge)rootManagerEx).isFiringEvent()) {
        if (headless || ApplicationManager.getApplication().isDispatchThread()) {
          throw new IllegalStateException(
            "ProjectRootManager is already firing event. Don't invoke AdditionalLibraryRootsListener.fireAdditionalLibraryChanged from rootsChanged event.");
        }
      }
    }

    Runnable runnable = () -> {
      WriteAction.run(() -> AdditionalLibraryRootsListener
        .fireAdditionalLibraryChanged(project, presentableLibraryName, oldRoots, newRoots, presentableLibraryName));
    };

    if (headless) {
      runnable.run();
    }

    else {
      DumbService.getInstance(project).runWhenSmart(runnable);
    }
  }

  /**
   * Runs the update in a write action at once when headless or when the write-intent lock is held,
   * and otherwise queues it on the event thread.
   */
  public static void modifyWorkspaceModel(@NotNull Project project, @NonNls @NotNull String description,
                                          Function1<? super MutableEntityStorage, Unit> update) {
    Runnable runnable = () -> {
      WriteAction.run(() -> {
        WorkspaceModel.getInstance(project).updateProjectModel(description, update);
      });
    };
    Application application = ApplicationManager.getApplication();
    if (application.isHeadlessEnvironment() || application.isWriteIntentLockAcquired()) {
      runnable.run();
    }
    else {
      application.invokeLater(runnable);
    }
  }

  @Override
  public void dispose() {
  }

  /**
   * A null file with no pruning is a no-op. Otherwise the current roots are kept (reset false) and
   * the file, if given, is added.
   */
  protected void modifyLibraries(@Nullable VirtualFile fileToAdd, boolean removeInvalidFiles) {
    if (myProject.isDisposed()) {
      return;
    }
    if (fileToAdd == null && !removeInvalidFiles) {
      return;
    }
    LOG.trace("Modifying libraries");
    Collection<VirtualFile> rootsToAdd = fileToAdd == null ? Collections.emptyList() : Collections.singleton(fileToAdd);
    applyRootsChange(rootsToAdd, false, removeInvalidFiles);
  }

  @NotNull
  protected abstract Collection<VirtualFile> collectRoots();

  public static void deleteOldStyleLibrary(@NotNull Project project, @NotNull String libraryName) {
    // Runs on the event thread, now or later; the project may be disposed by then, hence the
    // check.
    ModalityUiUtil.invokeLaterIfNeeded(ModalityState.defaultModalityState(), () -> {
      if (project.isDisposed()) {
        return;
      }
      for (Module module : ModuleManager.getInstance(project).getModules()) {
        deleteLibrary(libraryName, module);
      }
    });
  }

  /**
   * The first lookup, in the read-only view, avoids a write action when the library is absent.
   * Inside the write action it is looked up again in the modifiable table; if it is gone, the
   * module model is disposed without commit. Otherwise the table is committed before the module
   * model.
   */
  public static void deleteLibrary(final @NotNull String libraryName, final @NotNull Module module) {
    final Library existingLibrary = findLibraryByName(OrderEntryUtil.getModuleLibraries(ModuleRootManager.getInstance(module)),
                                                      libraryName);
    if (existingLibrary == null) {
      return;
    }

    ApplicationManager.getApplication().runWriteAction(() -> {
      final ModifiableRootModel moduleModel = ModuleRootManager.getInstance(module).getModifiableModel();
      final LibraryTable.ModifiableModel tableModel = moduleModel.getModuleLibraryTable().getModifiableModel();
      final Library library =
        findLibraryByName(Arrays.asList(tableModel.getLibraries()), libraryName);
      if (library == null) {
        moduleModel.dispose();
        return;
      }
      tableModel.removeLibrary(library);
      tableModel.commit();
      moduleModel.commit();
    });
  }

  @Nullable
  private static Library findLibraryByName(final List<? extends Library> libraryOrderEntries, final String libraryName) {
    // First library whose name equals libraryName exactly; libraries with a null name never match.
    return ContainerUtil.find(libraryOrderEntries, library -> libraryName.equals(library.getName()));
  }

}

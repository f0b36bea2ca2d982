/*
 * Keeps a URL-sorted list of library roots for one project and signals a project roots change when
 * that list really changes. Subclasses supply collectRoots. projectOpened subscribes to root
 * events and schedules a first update once the project is initialized, and every later roots event
 * reschedules one. All updates pass through applyRootsChange, which builds a new list under a lock
 * and then swaps the volatile field. Static helpers remove a named module library from the
 * modules.
 */
package com.jetbrains.php.config.library;

import com.intellij.ProjectTopics;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootEvent;
import com.intellij.openapi.roots.ModuleRootListener;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ex.ProjectRootManagerEx;
import com.intellij.openapi.roots.impl.OrderEntryUtil;
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Alarm;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.containers.SortedList;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpAdditionalLibraryManager implements ModuleRootListener, Disposable {
  /**
   * Supplied by the subclass, so trace and warning output appears under that subclass's logger.
   */
  private final Logger LOG;

  /**
   * Compares URLs case-sensitively, because the last argument to StringUtil.compare is ignoreCase.
   */
  private static final Comparator<VirtualFile> FILE_COMPARATOR = (o1, o2) -> StringUtil.compare(o1.getUrl(), o2.getUrl(), false);
  protected final Project myProject;

  /**
   * Serialises writers only; readers use the volatile myRoots without taking this lock.
   */
  private final Object ROOTS_WRITE_LOCK = new Object();
  /**
   * Current library roots, kept sorted by URL.
   */
  private volatile List<VirtualFile> myRoots = new SortedList<>(FILE_COMPARATOR);

  /**
   * Time of the last accepted change; it is read and written only under ROOTS_WRITE_LOCK. It
   * starts at 0, so the first change never triggers the frequency warning.
   */
  private long myLastRootsChangeTimestampMillis;

  private final Alarm myUpdateLibraryAlarm;

  /**
   * When set in headless mode, updates run inline and the roots-change event is not fired.
   */
  protected boolean myWorkSynchronouslyInHeadlessEnvironment;

  protected PhpAdditionalLibraryManager(@NotNull Project project,
                                        @NotNull Logger log) {
    myProject = project;
    LOG = log;
    myUpdateLibraryAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, this);
  }

  public List<VirtualFile> getRoots() {
    // Safe to hand out as a read-only view, because applyRootsChange replaces myRoots with a new
    // list instead of mutating it.
    List<VirtualFile> roots = Collections.unmodifiableList(myRoots);
    LOG.trace("myRoots " + roots);
    return roots;
  }

  public void projectOpened() {
    if(myProject.isDefault()) return;

    // The connection is tied to the alarm, which is itself disposed with this manager, so the
    // subscription ends when the manager is disposed.
    myProject.getMessageBus().connect(myUpdateLibraryAlarm).subscribe(ProjectTopics.PROJECT_ROOTS, this);

    StartupManager.getInstance(myProject).runWhenProjectIsInitialized(this::scheduleLibraryUpdate);
  }

  @Override
  public void rootsChanged(@NotNull ModuleRootEvent event) {
    if(myProject.isDefault()) return;

    LOG.trace("Roots changed " + event);
    scheduleLibraryUpdate();
  }

  /**
   * Outside headless mode this is debounced: three events arriving within 10 ms cancel each
   * other's requests, and only one update runs on a pooled thread 10 ms after the last one.
   */
  private void scheduleLibraryUpdate() {
    if (ApplicationManager.getApplication().isHeadlessEnvironment()) {
      if (myWorkSynchronouslyInHeadlessEnvironment) {
        updateProjectLibrary(null);
      } else {
        ApplicationManager.getApplication().invokeLater(() -> updateProjectLibrary(null));
      }
    } else {
      myUpdateLibraryAlarm.cancelAllRequests();
      myUpdateLibraryAlarm.addRequest(() -> updateProjectLibrary(null), 10);
    }
  }

  /**
   * When changed is non-null, it receives whether the roots differ. Disposal is checked again
   * after collectRoots because the project can be disposed while roots are being collected.
   */
  protected void updateProjectLibrary(@Nullable final AtomicBoolean changed) {
    if (myProject.isDisposed()) return;
    final Collection<VirtualFile> roots = collectRoots();
    if (myProject.isDisposed()) {
      return;
    }

    if (LOG.isTraceEnabled()) {
      final StringBuilder stringBuilder = new StringBuilder("Found roots: ");
      for (VirtualFile root : roots) {
        stringBuilder.append(root.getPath()).append('\n');
      }
      LOG.trace(stringBuilder.toString());
    }
    // reset=true discards the old roots, so the new list holds only the roots just collected.
    applyRootsChange(roots, true, false, changed);
  }

  private void applyRootsChange(@NotNull final Collection<? extends VirtualFile> rootsToAdd,
                                final boolean reset, final boolean removeInvalid, @Nullable AtomicBoolean changed) {
    if (LOG.isTraceEnabled()) {
      final StringBuilder sb = new StringBuilder("Applying change, reset ").append(reset).append(", removeInvalid ").append(removeInvalid).append("\n");
      sb.append("To add:").append('\n');
      for (VirtualFile file : rootsToAdd) {
        sb.append(file.getPath()).append('\n');
      }
      LOG.trace(sb.toString());
    }

    if (myProject.isDisposed()) return;

    final List<VirtualFile> newRoots = new SortedList<>(FILE_COMPARATOR);
    final boolean isChanged;

    // Building, comparing and assigning happen under one lock, so concurrent updates cannot
    // interleave and lose each other's results.
    synchronized (ROOTS_WRITE_LOCK) {
      // In incremental mode, old roots are carried over, and invalid files are dropped only when
      // removeInvalid is set.
      if (!reset) {
        for (VirtualFile file : myRoots) {
          if (!removeInvalid || file.isValid()) {
            LOG.trace("Retained " + file.getPath());
            newRoots.add(file);
          }
        }
      }

      addPatchedRoots(rootsToAdd, newRoots);

      isChanged = !myRoots.equals(newRoots);
      if (isChanged) {
        long timestamp = System.currentTimeMillis();
        final long delta = timestamp - myLastRootsChangeTimestampMillis;
        // For example, a previous change at 1000 ms followed by one at 5000 ms gives a delta of
        // 4000, which is under 10000 and logs a warning. The change is still applied and the
        // timestamp is still updated.
        if (delta < 10 * 1000L) {
          LOG.warn("Frequent root change. Source " + getClass() + ", delta " + delta + ".\n" + getDescription(myRoots, newRoots));
        }
        myLastRootsChangeTimestampMillis = timestamp;
        myRoots = newRoots;
      }
    }
    // The event is fired after the lock is released; it is skipped only when running headless with
    // synchronous work enabled.
    if (isChanged) {
      if (!ApplicationManager.getApplication().isHeadlessEnvironment() || !myWorkSynchronouslyInHeadlessEnvironment) {
        fireLibraryChanged(myProject);
      }
    }
    if (changed != null) {
      changed.set(isChanged);
    }
  }

  /**
   * Lists both root lists. When the sizes match, it also reports the first index whose files
   * differ and the classes of those two files.
   */
  private static String getDescription(List<? extends VirtualFile> oldRoots, List<? extends VirtualFile> newRoots) {
    final String rootList = "Old roots: " + oldRoots + "\nNew Roots: " + newRoots;
    if (oldRoots.size() != newRoots.size()) return rootList;
    for (int i = 0; i < oldRoots.size(); i++) {
      VirtualFile oldFile = oldRoots.get(i);
      VirtualFile newFile = newRoots.get(i);
      if (!oldFile.equals(newFile)) return rootList + ".\n Nonequality index " + i + ". Classes: old " + oldFile.getClass() + ", new " + newFile.getClass();
    }

    return rootList + ". But all files are equal 0_o";
  }

  /**
   * Subclass hook for adjusting roots before they are stored. The default adds them all, and the
   * SortedList places each one in URL order.
   */
  protected void addPatchedRoots(@NotNull Collection<? extends VirtualFile> rootsToAdd, @NotNull List<? super VirtualFile> newRoots) {
    LOG.trace("Added " + rootsToAdd);
    newRoots.addAll(rootsToAdd);
  }

  public static void fireLibraryChanged(@NotNull Project project) {
    final Runnable writeAction = () -> {
      WriteAction.run(() -> {
        // Runs an empty change inside a write action purely to make the platform process a roots
        // change; outside headless mode this waits until indexing is finished.
        ProjectRootManagerEx.getInstanceEx(project).makeRootsChange(() -> {}, false, true);
      });
    };
    if (ApplicationManager.getApplication().isHeadlessEnvironment()) {
      writeAction.run();
    }
    else {
      DumbService.getInstance(project).runWhenSmart(writeAction);
    }
  }

  /**
   * Does nothing when there is nothing to add and no removal was requested. Otherwise it edits the
   * current list incrementally, with no reset.
   */
  protected void modifyLibraries(@Nullable VirtualFile fileToAdd, boolean removeInvalidFiles) {
    if(myProject.isDisposed()) return;
    if(fileToAdd == null && !removeInvalidFiles) {
      return;
    }
    LOG.trace("Modifying libraries");
    final Collection<VirtualFile> rootsToAdd = fileToAdd == null ? Collections.emptyList() : Collections.singleton(fileToAdd);
    applyRootsChange(rootsToAdd, false, removeInvalidFiles, null);
  }

  @Override
  public void dispose() { }


  /**
   * finds roots to add to the library roots
   */
  @NotNull
  protected abstract Collection<VirtualFile> collectRoots();


  public static void deleteOldStyleLibrary(@NotNull Project project, @NotNull String libraryName) {
    for (Module module : ModuleManager.getInstance(project).getModules()) {
      deleteLibrary(libraryName, module);
    }
  }

  /**
   * The first lookup avoids a write action when the library is absent. Inside the write action the
   * library is looked up again in the modifiable table; if it is gone, the uncommitted model is
   * disposed. The library table is committed before the root model that owns it.
   */
  public static void deleteLibrary(@NotNull final String libraryName, @NotNull final Module module) {
    final Library library = findLibraryByName(OrderEntryUtil.getModuleLibraries(ModuleRootManager.getInstance(module)), libraryName);
    if (library == null) return;
    ApplicationManager.getApplication().runWriteAction((Runnable)() -> {
      ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
      LibraryTable.ModifiableModel libraryTableModel = model.getModuleLibraryTable().getModifiableModel();
      Library library1 = findLibraryByName(Arrays.asList(libraryTableModel.getLibraries()), libraryName);
      if (library1 == null) {
        model.dispose();
        return;
      }
      libraryTableModel.removeLibrary(library1);
      libraryTableModel.commit();
      model.commit();
    });
  }

  @Nullable
  private static Library findLibraryByName(List<? extends Library> libraries, final String name) {
    // Returns the first library whose name matches exactly and case-sensitively; libraries with a
    // null name never match.
    return ContainerUtil.find(libraries, library -> name.equals(library.getName()));
  }
}

/*
 * Keeps a project-wide list of extra library roots and announces a project roots change whenever
 * that list changes. Subclasses supply the roots through collectRoots. projectOpened subscribes to
 * root events; every rootsChanged call, plus one call after project initialization, goes through
 * scheduleLibraryUpdate. That method debounces on a pooled-thread alarm, or runs inline when
 * headless, and ends in updateProjectLibrary. applyRootsChange rebuilds the list under a lock,
 * swaps it only when the contents differ, and then fires the roots change. Static helpers remove a
 * named module library from one module or all modules.
 */
package com.jetbrains.php.config.library;

import com.intellij.ProjectTopics;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.WriteAction;
import com.intellij.openapi.components.ProjectComponent;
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
import com.intellij.openapi.roots.libraries.Library;
import com.intellij.openapi.roots.libraries.LibraryTable;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.Alarm;
import com.intellij.util.messages.MessageBusConnection;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.concurrent.atomic.AtomicBoolean;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpAdditionalLibraryManager implements ProjectComponent, ModuleRootListener {
  /**
   * The subclass supplies the logger, so trace and warning output appears under the concrete
   * manager's category.
   */
  private final Logger LOG;

  protected final Project myProject;
  /**
   * Guards the read-compare-swap of myRoots and the timestamp, which alarm threads, headless
   * callers and modifyLibraries can all run.
   */
  private final Object ROOTS_WRITE_LOCK = new Object();

  /**
   * Replaced as a whole and never edited after being assigned, so readers of this volatile field
   * always get a complete list.
   */
  private volatile List<VirtualFile> myRoots = new ArrayList<>();

  /**
   * Time of the last real change, used only to warn when changes come less than ten seconds apart.
   */
  private long myLastRootsChangeTimestampMillis;

  private final Alarm myUpdateLibraryAlarm;

  protected PhpAdditionalLibraryManager(@NotNull Project project, @NotNull Logger logger) {
    myProject = project;
    LOG = logger;

    // The alarm has the project as its parent disposable, so it goes away along with the project.
    myUpdateLibraryAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, project);
  }

  public List<VirtualFile> getRoots() {
    // Wraps the current snapshot read-only; a later swap of myRoots does not alter a list already
    // handed out.
    List<VirtualFile> roots = Collections.unmodifiableList(myRoots);
    LOG.trace("myRoots " + roots);
    return roots;
  }

  @Override
  public void projectOpened() {
    // The default project gets neither a listener nor a library.
    if (myProject.isDefault()) return;

    MessageBusConnection busConnection = myProject.getMessageBus().connect(myProject);
    busConnection.subscribe(ProjectTopics.PROJECT_ROOTS, this);

    // The first computation waits until the project is initialized.
    StartupManager.getInstance(myProject).runWhenProjectIsInitialized(this::scheduleLibraryUpdate);
  }

  @Override
  public void rootsChanged(ModuleRootEvent event) {
    if (myProject.isDefault()) return;
    LOG.trace("Roots changed " + event);
    scheduleLibraryUpdate();
  }

  protected void scheduleLibraryUpdate() {
    // Headless runs compute at once on the calling thread. Otherwise, pending requests are
    // cancelled and a single run is queued 10 ms out, so a burst of events collapses into one
    // collectRoots call.
    if (ApplicationManager.getApplication().isHeadlessEnvironment()) {
      updateProjectLibrary(null);
    }
    else {
      myUpdateLibraryAlarm.cancelAllRequests();
      myUpdateLibraryAlarm.addRequest(() -> updateProjectLibrary(null), 10);
    }
  }

  protected void updateProjectLibrary(@Nullable AtomicBoolean changed) {
    if (myProject.isDisposed()) return;
    Collection<VirtualFile> roots = collectRoots();
    // Checked again because the project can be disposed while collectRoots runs.
    if (myProject.isDisposed()) return;
    if (LOG.isTraceEnabled()) {
      StringBuilder stringBuilder = new StringBuilder("Found roots: ");
      for (VirtualFile root : roots) {
        stringBuilder.append(root.getPath()).append('\n');
      }
      LOG.trace(stringBuilder.toString());
    }
    // Passing reset drops the old list, so the result is exactly the collected roots after
    // addPatchedRoots.
    applyRootsChange(roots, true, false, changed);
  }

  private void applyRootsChange(@NotNull Collection<VirtualFile> rootsToAdd,
                                boolean reset, boolean removeInvalid,
                                @Nullable AtomicBoolean changed) {
    if (LOG.isTraceEnabled()) {
      StringBuilder sb = new StringBuilder("Applying change, reset ").append(reset)
        .append(", removeInvalid ").append(removeInvalid).append("\nTo add:\n");
      for (VirtualFile file : rootsToAdd) {
        sb.append(file.getPath()).append('\n');
      }
      LOG.trace(sb.toString());
    }
    if (myProject.isDisposed()) return;

    ArrayList<VirtualFile> newRoots = new ArrayList<>();
    boolean isChanged;
    synchronized (ROOTS_WRITE_LOCK) {
      // Without reset, current roots are kept in their order, and invalid ones are skipped only
      // when removeInvalid is set; new roots are appended after them.
      if (!reset) {
        for (VirtualFile file : myRoots) {
          //noinspection ConstantConditions
          if (removeInvalid && !file.isValid()) continue;
          LOG.trace("Retained " + file.getPath());
          newRoots.add(file);
        }
      }
      addPatchedRoots(rootsToAdd, newRoots);
      //noinspection ConstantConditions
      isChanged = !myRoots.equals(newRoots);
      if (isChanged) {
        long timestamp = System.currentTimeMillis();
        long delta = timestamp - myLastRootsChangeTimestampMillis;
        // For example, a change 5,000 ms after the previous one logs a warning with both lists.
        // The first change compares against zero and so does not warn.
        if (delta < 10000) {
          LOG.warn("Frequent root change. Source " + getClass() + ", delta " + delta + ".\n" + getDescription(myRoots, newRoots));
        }
        myLastRootsChangeTimestampMillis = timestamp;

        myRoots = newRoots;
      }
    }
    // Fired after the lock is released. Since the resulting roots event calls rootsChanged again,
    // the equality check above stops the repeat update from firing once more.
    if (isChanged) {
      fireLibraryChanged(myProject);
    }
    // The flag is left untouched when the project was already disposed.
    if (changed != null) {
      changed.set(isChanged);
    }
  }

  /**
   * Builds the text for the frequent-change warning. When both sizes match, it names the first
   * index where equals fails and the classes of both files there.
   */
  private static String getDescription(List<VirtualFile> oldRoots, ArrayList<VirtualFile> newRoots) {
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
   * Subclass hook for adjusting what is appended; by default, every given root is appended as-is
   * after any retained ones.
   */
  protected void addPatchedRoots(@NotNull Collection<VirtualFile> rootsToAdd,
                                 @NotNull ArrayList<VirtualFile> newRoots) {
    LOG.trace("Added " + rootsToAdd);
    newRoots.addAll(rootsToAdd);
  }

  public static void fireLibraryChanged(@NotNull final Project project) {
    // An empty runnable passed to makeRootsChange still publishes a roots change. Outside headless
    // mode, the write action waits until indexing is finished.
    Runnable writeAction = () -> WriteAction.run(() -> ProjectRootManagerEx.getInstanceEx(project).makeRootsChange(() -> {}, false, true));
    if (ApplicationManager.getApplication().isHeadlessEnvironment()) {
      writeAction.run();
    }
    else {
      DumbService.getInstance(project).runWhenSmart(writeAction);
    }
  }

  /* Keeps the current roots, adds the given file and optionally drops invalid roots */
  protected void modifyLibraries(@Nullable VirtualFile fileToAdd, boolean removeInvalidFiles) {
    if (myProject.isDisposed()) {
      return;
    }
    // Nothing to add and nothing to prune means no work and no event.
    if (fileToAdd == null && !removeInvalidFiles) {
      return;
    }
    LOG.trace("Modifying libraries");
    Collection<VirtualFile> rootsToAdd = fileToAdd == null ? Collections.emptyList() : Collections.singleton(fileToAdd);
    // No flag is passed, so the caller does not learn whether anything changed.
    applyRootsChange(rootsToAdd, false, removeInvalidFiles, null);
  }

  @NotNull
  protected abstract Collection<VirtualFile> collectRoots();

  /**
   * Each module is handled in its own write action by deleteLibrary.
   */
  public static void deleteOldStyleLibrary(@NotNull Project project, @NotNull String libraryName) {
    for (final Module module : ModuleManager.getInstance(project).getModules()) {
      deleteLibrary(libraryName, module);
    }
  }

  public static void deleteLibrary(@NotNull String libraryName, @NotNull Module module) {
    ApplicationManager.getApplication().runWriteAction(() -> {
        // The module may have been disposed before the write action runs.
        if (module.isDisposed()) return;
        ModifiableRootModel model = ModuleRootManager.getInstance(module).getModifiableModel();
        LibraryTable.ModifiableModel libraryTableModel = model.getModuleLibraryTable().getModifiableModel();
        final Library phpLibrary = findLibraryByName(libraryTableModel, libraryName);
        // With no match, the root model is disposed rather than committed, so nothing is written.
        if (phpLibrary == null) {
          model.dispose();
          return;
        }
        libraryTableModel.removeLibrary(phpLibrary);
      libraryTableModel.commit();
      model.commit();
    });
  }

  @Nullable
  private static Library findLibraryByName(LibraryTable.ModifiableModel libraryTableModel, String suggestedLibraryName) {
    // Exact, case-sensitive name match; unnamed libraries are skipped and the first match wins.
    for (Library library : libraryTableModel.getLibraries()) {
      final String libraryName = library.getName();
      if (libraryName != null && libraryName.equals(suggestedLibraryName)) {
        return library;
      }
    }
    return null;
  }
}

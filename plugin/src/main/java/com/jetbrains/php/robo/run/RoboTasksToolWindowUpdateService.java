/*
 * Shows the Robo tasks tool window only when the project's content roots hold a subclass of a
 * class the PHP index finds for \Robo\Tasks. Three triggers queue a reload: file-system changes,
 * leaving dumb mode, and any PSI tree change. Each reload is debounced through a pooled-thread
 * alarm and then runs as a non-blocking read action in smart mode. That action searches the index,
 * and its boolean result sets the tool window's availability on the UI thread. Listeners are
 * attached only outside headless and unit-test runs, and dispose undoes them under the same check.
 */
package com.jetbrains.php.robo.run;

import com.intellij.ide.lightEdit.LightEdit;
import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.util.Key;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.VirtualFileManager;
import com.intellij.openapi.vfs.newvfs.BulkFileListener;
import com.intellij.openapi.vfs.newvfs.events.VFileEvent;
import com.intellij.openapi.wm.ToolWindow;
import com.intellij.openapi.wm.ToolWindowManager;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.PsiTreeAnyChangeAbstractAdapter;
import com.intellij.psi.util.CachedValue;
import com.intellij.util.Alarm;
import com.intellij.util.concurrency.NonUrgentExecutor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.messages.MessageBusConnection;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;
import java.util.List;
import java.util.concurrent.Callable;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Checks that some class in the content roots extends {@code \Robo\Tasks} and shows/hides the <em>Robo tasks</em> tool window.
 */
public class RoboTasksToolWindowUpdateService implements Disposable {

  /**
   * Cache key handed to the index so repeated checks reuse the class lookup for \Robo\Tasks
   * instead of searching again.
   */
  @NotNull
  private static final Key<CachedValue<Collection<PhpClass>>> ROBO_TASKS = Key.create("php.robo.tasks");
  /**
   * The alarm is owned by this service and is disposed with it, which is why
   * queueReloadRoboTaskToolWindow checks isDisposed before adding a request.
   */
  private final Alarm myAlarm = new Alarm(Alarm.ThreadToUse.POOLED_THREAD, this);
  private final Project myProject;
  private final MyPsiTreeChangeListener myListener = new MyPsiTreeChangeListener();

  public RoboTasksToolWindowUpdateService(Project project) {
    myProject = project;
    if (isAvailable()) {
      addListeners(project);
    }
  }

  /**
   * The constructor and dispose both use this check, so dispose removes the PSI listener only when
   * the constructor actually added it.
   */
  private static boolean isAvailable() {
    return !ApplicationManager.getApplication().isHeadlessEnvironment() && !ApplicationManager.getApplication().isUnitTestMode();
  }

  private void addListeners(Project project) {
    // This subscribes on the application bus, so file changes in any open project also queue a
    // reload here; the connection closes when this service is disposed.
    MessageBusConnection connection = ApplicationManager.getApplication().getMessageBus().connect(this);

    // changes
    connection.subscribe(VirtualFileManager.VFS_CHANGES, new BulkFileListener() {
      @Override
      public void after(@NotNull List<? extends VFileEvent> events) {
        queueReloadRoboTaskToolWindow();
      }
    });

    // indices are ready
    project.getMessageBus().connect(this).subscribe(DumbService.DUMB_MODE, new DumbService.DumbModeListener() {
      @Override
      public void exitDumbMode() {
        queueReloadRoboTaskToolWindow();
      }
    });

    PsiManager.getInstance(project).addPsiTreeChangeListener(this.myListener, this);
  }

  /**
   * Debounce: a burst of events cancels earlier pending requests and leaves one check 10 ms after
   * the last event. LightEdit projects are skipped entirely.
   */
  private void queueReloadRoboTaskToolWindow() {
    if (LightEdit.owns(myProject)) return;

    myAlarm.cancelAllRequests();
    if (!myAlarm.isDisposed()) {
      myAlarm.addRequest(this::reloadRoboTaskToolWindow, 10);
    }
  }

  /**
   * The index is only usable in smart mode, so the check waits for it; expireWith drops a pending
   * computation once the service is disposed. If the tool window is not registered, the result is
   * ignored.
   */
  private void reloadRoboTaskToolWindow() {
    ReadAction.nonBlocking((Callable<Boolean>)this::isRoboTaskClassExists)
      .finishOnUiThread(ModalityState.NON_MODAL, isRoboTaskClassExists -> {
        ToolWindow toolWindow = ToolWindowManager.getInstance(myProject).getToolWindow("Robo tasks");
        if (toolWindow != null) {
          toolWindow.setAvailable(isRoboTaskClassExists);
        }
      })
      .inSmartMode(myProject)
      .expireWith(this)
      .submit(NonUrgentExecutor.getInstance());
  }

  /**
   * Content roots are fetched lazily, only once the index returns a candidate class; with no
   * candidates the answer is false without touching roots.
   */
  private boolean isRoboTaskClassExists() {
    PhpIndex index = PhpIndex.getInstance(myProject);

    VirtualFile[] roots = null;
    for (PhpClass aClass : index.getLibClassesCached("\\Robo\\Tasks", ROBO_TASKS)) {
      if (roots == null) roots = ProjectRootManager.getInstance(myProject).getContentRoots();

      if (isSubclassInSourceRootsExists(index, aClass, roots)) {
        return true;
      }
    }
    return false;
  }

  /**
   * True when the index reports a subclass of aClass whose file lies inside one of the given
   * roots.
   */
  private static boolean isSubclassInSourceRootsExists(PhpIndex index, PhpClass aClass, VirtualFile[] finalRoots) {
    return index.subclassExists(aClass, c -> isFromSourceRoot(finalRoots, c));
  }

  @Override
  public void dispose() {
    if (isAvailable()) {
      myAlarm.cancelAllRequests();
      PsiManager.getInstance(myProject).removePsiTreeChangeListener(this.myListener);
    }
  }

  /**
   * Strict ancestry means the file must lie below a root, not be the root itself.
   */
  private static boolean isFromSourceRoot(VirtualFile[] roots, PhpClass c) {
    return ContainerUtil.exists(roots, root -> VfsUtilCore.isAncestor(root, c.getContainingFile().getVirtualFile(), true));
  }

  /**
   * Any PSI change in any file queues a reload; the changed file is not inspected.
   */
  private class MyPsiTreeChangeListener extends PsiTreeAnyChangeAbstractAdapter {
    @Override
    protected void onChange(@Nullable PsiFile file) {
      queueReloadRoboTaskToolWindow();
    }
  }
}

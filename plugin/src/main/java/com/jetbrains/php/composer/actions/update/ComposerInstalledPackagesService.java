/*
 * Caches the installed package versions for one Composer config, with entries keyed
 * case-insensitively by package name. A lock change or config initialization starts a non-blocking
 * background read of the installed packages. The result replaces the cache on the UI thread, and
 * after a lock change a package-refreshed event is then published on the project message bus. All
 * reads and writes of the cache go through one lock, and the static helpers reach every instance
 * through a project-level factory service.
 */
package com.jetbrains.php.composer.actions.update;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.application.ReadAction;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.containers.CollectionFactory;
import com.intellij.util.messages.Topic;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.InstalledPackageData;

import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerInstalledPackagesService implements ComposerConfigFileListener, Disposable {

  @Topic.ProjectLevel
  public static final Topic<ComposerUpdateListener> PACKAGE_MANAGER_TOPIC = new Topic<>(ComposerUpdateListener.class);
  /**
   * Separate coalescing keys stop a pending lock update and a pending init update from replacing
   * each other, while repeated requests of the same kind merge into one.
   */
  private static final Object LOCK_CHANGED_KEY = new Object();
  private static final Object CONFIG_INITIALIZED_KEY = new Object();
  /**
   * This executor is shared by all instances and runs at most four updates at once.
   */
  private static final ExecutorService EXECUTOR = AppExecutorUtil.createBoundedApplicationPoolExecutor("Composer Installed Packages Update Executor", 4);

  /**
   * The map is case-insensitive, so "Vendor/Pkg" and "vendor/pkg" address the same entry.
   */
  private final Map<String, String> myPackageToCurrentVersion = CollectionFactory.createCaseInsensitiveStringMap();
  private final Object myLock = new Object();
  private final Project myProject;
  private final VirtualFile myConfig;

  ComposerInstalledPackagesService(@NotNull Project project, @NotNull VirtualFile config) {
    myProject = project;
    myConfig = config;
  }

  @Override
  public void dispose() {
  }

  @Override
  public void composerConfigInitialized() {
    scheduleUpdate(CONFIG_INITIALIZED_KEY, null);
  }

  @Override
  public void composerJsonChanged() {
  }

  @Override
  public void composerLockChanged(boolean mayBeInDumbMode) {
    scheduleUpdate(LOCK_CHANGED_KEY, () -> myProject.getMessageBus().syncPublisher(PACKAGE_MANAGER_TOPIC).packageRefreshed(myProject));
  }

  private void scheduleUpdate(@NotNull Object coalesceDiscriminator, @Nullable Runnable onSuccessEdt) {
    // The read runs off the UI thread. expireWith drops the work once this service is disposed,
    // and coalesceBy merges requests that share this service and the same key.
    ReadAction.nonBlocking(() -> ComposerConfigUtils.getInstalledPackagesFromConfig(myConfig))
      .expireWith(this)
      .coalesceBy(this, coalesceDiscriminator)
      .finishOnUiThread(ModalityState.nonModal(), installedPackages -> {
        updateCurrentPackageVersions(installedPackages);
        // The callback runs only after the cache is replaced, so subscribers to the refresh event
        // see the new versions.
        if (onSuccessEdt != null) {
          onSuccessEdt.run();
        }
      })
      .submit(EXECUTOR);
  }

  public void updateCurrentPackageVersions(@NotNull List<InstalledPackageData> installedPackages) {
    synchronized (myLock) {
      // The map is cleared before it is refilled, so packages absent from the new list disappear.
      // If a name appears twice, the last version wins.
      myPackageToCurrentVersion.clear();
      for (InstalledPackageData installedPackage : installedPackages) {
        myPackageToCurrentVersion.put(installedPackage.getName(), installedPackage.getVersion());
      }
    }
  }

  @Nullable
  public String getCurrentPackageVersion(@NotNull String packageName) {
    synchronized (myLock) {
      return myPackageToCurrentVersion.get(packageName);
    }
  }

  @Nullable
  public VirtualFile getConfig() {
    return myConfig;
  }

  @Nullable
  public static ComposerInstalledPackagesService getInstance(@NotNull Project project, @Nullable VirtualFile context) {
    return project.getService(ComposerInstalledPackagesServiceFactory.class).getOrCreateInstance(context);
  }

  @Nullable
  public static ComposerInstalledPackagesService getInstance(@NotNull Project project, @Nullable PsiElement context) {
    // A null element gives a null file, which is passed on to the factory unchanged.
    VirtualFile virtualFile = context != null ? context.getContainingFile().getVirtualFile() : null;
    return getInstance(project, virtualFile);
  }

  public static Collection<InstalledPackage> getAllInstalledPackages(@NotNull Project project) {
    // Results are collected into a set, so a name-version pair installed under several configs
    // appears once. For example, a/b 1.0 in two configs gives one entry, while 1.0 and 2.0 give
    // two.
    return getAllInstances(project).stream()
      .flatMap(it -> it.getPackageToCurrentVersion().entrySet().stream())
      .map(packageVersion -> new InstalledPackage(packageVersion.getKey(), packageVersion.getValue()))
      .collect(Collectors.toSet());
  }

  public static Collection<ComposerInstalledPackagesService> getAllInstances(@NotNull Project project) {
    return project.getService(ComposerInstalledPackagesServiceFactory.class).getAllInstances();
  }

  public record InstalledPackage(String name, String version) {
  }

  public interface ComposerUpdateListener {
    void packageRefreshed(@NotNull Project project);
  }

  /**
   * Returns a copy made under the lock, so callers can iterate it without holding the lock or
   * seeing later updates.
   */
  public Map<String, String> getPackageToCurrentVersion() {
    synchronized (myLock) {
      return new HashMap<>(myPackageToCurrentVersion);
    }
  }
}

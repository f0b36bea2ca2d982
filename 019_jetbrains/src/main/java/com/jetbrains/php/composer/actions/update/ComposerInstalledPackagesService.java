/*
 * Keeps a name-to-version map of the packages installed in the project, read from the data
 * service's current config file. The map is rebuilt when the tracker reports initialization or a
 * lock change, and composer.json edits are ignored. One lock object guards both the rebuild and
 * the lookups, so a reader sees either the old map or the new one.
 */
package com.jetbrains.php.composer.actions.update;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.text.CaseInsensitiveStringHashingStrategy;
import com.jetbrains.php.composer.ComposerConfigUtils;
import com.jetbrains.php.composer.ComposerDataService;
import com.jetbrains.php.composer.InstalledPackageData;

import gnu.trove.THashMap;

import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerInstalledPackagesService implements ComposerConfigFileListener {

  private final Map<String, String> myPackageToCurrentVersion;
  private final Object myLock;
  private final Project myProject;

  ComposerInstalledPackagesService(@NotNull Project project) {
    // Keys are case-insensitive, so "Vendor/Pkg" and "vendor/pkg" share one entry.
    myPackageToCurrentVersion = new THashMap<>(CaseInsensitiveStringHashingStrategy.INSTANCE);
    myLock = new Object();
    myProject = project;
  }

  @Override
  public void composerConfigInitialized() {
    updateInstalledPackagesVersions();
  }

  @Override
  public void composerJsonChanged() {
    // update on composer.lock changes only
  }

  @Override
  public void composerLockChanged() {
    updateInstalledPackagesVersions();
  }

  private void updateInstalledPackagesVersions() {
    VirtualFile file = ComposerDataService.getInstance(myProject).getCurrentConfigFile();
    // With no config file the previous map is kept rather than cleared.
    if (file == null) {
      return;
    }
    final List<InstalledPackageData> installedPackages = ComposerConfigUtils.getInstalledPackagesFromConfig(file);
    updateCurrentPackageVersions(installedPackages);
  }

  void updateCurrentPackageVersions(@NotNull List<InstalledPackageData> installedPackages) {
    synchronized (myLock) {
      // The map is cleared and refilled while the lock is held. Duplicate names keep the last
      // version listed.
      myPackageToCurrentVersion.clear();
      for (InstalledPackageData installedPackage : installedPackages) {
        myPackageToCurrentVersion.put(installedPackage.getName(), installedPackage.getVersion());
      }
    }
  }

  @Nullable
  public String getCurrentPackageVersion(@NotNull String packageName) {
    synchronized (myLock) {
      return this.myPackageToCurrentVersion.get(packageName);
    }
  }

  public static ComposerInstalledPackagesService getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, ComposerInstalledPackagesService.class);
  }
}

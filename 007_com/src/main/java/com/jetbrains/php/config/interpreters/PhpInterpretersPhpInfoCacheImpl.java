/*
 * Combines an application-wide PhpInfo cache and an optional project-wide PhpInfo cache behind one
 * PhpInterpretersPhpInfoCache. The project cache is fetched only for a real, non-default project.
 * Reads consult the application cache first, while the merged map lets project entries win. Writes
 * are routed by whether the named interpreter is project-level. The two nested cache classes share
 * one state name and storage file, and differ only in which interpreters their canUpdateInfo
 * accepts.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.jetbrains.php.config.phpInfo.PhpInfo;

import gnu.trove.THashMap;

import java.util.Map;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpInterpretersPhpInfoCacheImpl implements PhpInterpretersPhpInfoCache {
  private final Project myProject;

  /**
   * A null project is replaced by the default project before the service lookup, so callers
   * without a project still get an instance.
   */
  public static PhpInterpretersPhpInfoCacheImpl getInstance(@Nullable Project project) {
    Project targetProject = project;
    if (project == null) {
      targetProject = ProjectManager.getInstance().getDefaultProject();
    }
    return (PhpInterpretersPhpInfoCacheImpl)ServiceManager.getService(targetProject, PhpInterpretersPhpInfoCacheImpl.class);
  }

  private final PhpApplicationInterpretersPhpInfoCache myApplicationManager;
  private final PhpProjectInterpretersPhpInfoCache myProjectManager;

  /**
   * For the default project or null, myProjectManager stays null; getPhpInfoCache, setPhpInfo,
   * getPhpInfo, updateAnGet and clear check for that before using it.
   */
  public PhpInterpretersPhpInfoCacheImpl(@Nullable Project project) {
    myProject = project;
    myApplicationManager = ServiceManager.getService(PhpApplicationInterpretersPhpInfoCache.class);
    if (project != null && !project.isDefault()) {
      myProjectManager = ServiceManager.getService(project, PhpProjectInterpretersPhpInfoCache.class);
    }
    else {
      myProjectManager = null;
    }
  }

  /**
   * Renames entries in the project cache only, and expects a non-null project cache. Old names
   * with no cached info are skipped. For example, {"php" -> "php (1)"} moves the info stored under
   * "php" to "php (1)".
   */
  public void resolveConflicts(@NotNull Map<String, String> oldProjectInterpretersNameToNew) {
    for (Map.Entry<String, String> entry : oldProjectInterpretersNameToNew.entrySet()) {
      final String oldName = entry.getKey();
      final PhpInfo phpInfo = myProjectManager.getPhpInfo(oldName);
      if (phpInfo != null) {
        // The old entry is removed before the new one is set, so a mapping whose old and new names
        // are equal keeps its info instead of losing it.
        myProjectManager.removePhpInfo(oldName);
        myProjectManager.setPhpInfo(entry.getValue(), phpInfo);
      }
    }
  }

  @NotNull
  public Map<String, PhpInfo> getPhpInfoCache() {
    // With no project cache there is nothing to merge, so the application cache's map is returned
    // as is.
    if (myProjectManager == null) {
      return myApplicationManager.getPhpInfoCache();
    }
    else {
      // project-level entries override application-level ones with the same name
      Map<String, PhpInfo> result = new THashMap<>();
      result.putAll(myApplicationManager.getPhpInfoCache());
      result.putAll(myProjectManager.getPhpInfoCache());
      return result;
    }
  }

  public void setPhpInfo(@NotNull String interpreterName, @Nullable PhpInfo phpInfo) {
    if (myProjectManager != null) {
      // Interpreters that cannot be found, application-level interpreters, and every case without
      // a project cache fall through to the application cache.
      final PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(myProject).findInterpreter(interpreterName);
      if (interpreter != null && interpreter.isProjectLevel()) {
        myProjectManager.setPhpInfo(interpreterName, phpInfo);
        return;
      }
    }
    myApplicationManager.setPhpInfo(interpreterName, phpInfo);
  }

  @Nullable
  public PhpInfo getPhpInfo(@Nullable String interpreterName) {
    // The application cache wins here for a name present in both caches, which is the opposite of
    // the precedence in getPhpInfoCache.
    PhpInfo phpInfo = myApplicationManager.getPhpInfo(interpreterName);
    if (phpInfo == null && myProjectManager != null) {
      phpInfo = myProjectManager.getPhpInfo(interpreterName);
    }
    return phpInfo;
  }

  @Nullable
  public PhpInfo updateAnGet(@NotNull Project project, @Nullable String interpreterName, @Nullable JComponent parentComponent) {
    // The project cache is asked only when the application cache yields null, using the same order
    // as getPhpInfo.
    PhpInfo phpInfo = myApplicationManager.updateAnGet(project, interpreterName, parentComponent);
    if (phpInfo == null && myProjectManager != null) {
      phpInfo = myProjectManager.updateAnGet(project, interpreterName, parentComponent);
    }
    return phpInfo;
  }

  public void clear() {
    myApplicationManager.clear();
    if (myProjectManager != null) {
      myProjectManager.clear();
    }
  }

  /**
   * Both nested services use the same state name and php.xml storage.
   */
  @State(name = "PhpInterpretersPhpInfoCache", storages = @Storage("php.xml"))
  public static class PhpApplicationInterpretersPhpInfoCache extends PhpInterpretersPhpInfoCacheBase {
    public static PhpApplicationInterpretersPhpInfoCache getInstance() {
      return ServiceManager.getService(PhpApplicationInterpretersPhpInfoCache.class);
    }

    /**
     * The two canUpdateInfo overrides split on isProjectLevel, so any interpreter passes exactly
     * one of them.
     */
    protected boolean canUpdateInfo(@NotNull PhpInterpreter interpreter) {
      return !interpreter.isProjectLevel();
    }
  }

  @State(name = "PhpInterpretersPhpInfoCache", storages = @Storage("php.xml"))
  public static class PhpProjectInterpretersPhpInfoCache extends PhpInterpretersPhpInfoCacheBase {
    public static PhpProjectInterpretersPhpInfoCache getInstance(@NotNull Project project) {
      return ServiceManager.getService(project, PhpProjectInterpretersPhpInfoCache.class);
    }

    protected boolean canUpdateInfo(@NotNull PhpInterpreter interpreter) {
      return interpreter.isProjectLevel();
    }
  }
}

/*
 * Presents one phpinfo cache that combines an application-wide store with, for a real non-default
 * project, a project-level store. Reads check the project store first and then the application
 * store, and the merged map lets project entries replace application entries of the same name. A
 * write goes to the project store only when the named interpreter is found in the project and is
 * project-level; every other write goes to the application store. An instance built for a null or
 * default project has no project store, so every call then uses only the application store. The
 * two nested stores differ only in canUpdateInfo, which accepts interpreters by their
 * isProjectLevel flag.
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
  private final PhpApplicationInterpretersPhpInfoCache myApplicationManager;
  private final PhpProjectInterpretersPhpInfoCache myProjectManager;

  /**
   * A null project is replaced by the default project, whose instance has no project store.
   */
  public static PhpInterpretersPhpInfoCacheImpl getInstance(@Nullable Project project) {
    if (project == null) {
      project = ProjectManager.getInstance().getDefaultProject();
    }

    return ServiceManager.getService(project, PhpInterpretersPhpInfoCacheImpl.class);
  }

  public PhpInterpretersPhpInfoCacheImpl(@Nullable Project project) {
    myProject = project;
    myApplicationManager = ServiceManager.getService(PhpApplicationInterpretersPhpInfoCache.class);
    // A null myProjectManager marks the application-only mode that every later method checks.
    if (project == null || project.isDefault()) {
      myProjectManager = null;
    }
    else {
      myProjectManager = ServiceManager.getService(project, PhpProjectInterpretersPhpInfoCache.class);
    }
  }

  /**
   * Moves project-store entries from old interpreter names to new ones; for example {"a" → "b"}
   * stores a's info under "b" and removes "a", and old names with no entry are skipped. It uses
   * the project store directly, so it expects an instance built for a non-default project.
   */
  public void resolveConflicts(@NotNull Map<String, String> oldProjectInterpretersNameToNew) {
    for (Map.Entry<String, String> entry : oldProjectInterpretersNameToNew.entrySet()) {
      String oldName = entry.getKey();
      final PhpInfo phpInfo = myProjectManager.getPhpInfo(oldName);
      if (phpInfo != null) {
        myProjectManager.removePhpInfo(oldName);

        String newName = entry.getValue();
        myProjectManager.setPhpInfo(newName, phpInfo);
      }
    }
  }

  @Override
  @NotNull
  public Map<String, PhpInfo> getPhpInfoCache() {
    if (myProjectManager == null) {
      return myApplicationManager.getPhpInfoCache();
    }

    // The result is a fresh map, so neither store's own map is changed; the project map is added
    // second so it wins when both stores hold the same name.
    final Map<String, PhpInfo> result = new THashMap<>();

    result.putAll(myApplicationManager.getPhpInfoCache());
    result.putAll(myProjectManager.getPhpInfoCache());

    return result;
  }

  @Override
  public void setPhpInfo(@NotNull String interpreterName, @Nullable PhpInfo phpInfo) {
    if (myProjectManager != null) {
      // An unknown name or an application-level interpreter falls through to the application store
      // below; a null phpInfo is passed on unchanged.
      final PhpInterpreter interpreter =
        PhpInterpretersManagerImpl.getInstance(myProject).findInterpreter(interpreterName);

      if (interpreter != null && interpreter.isProjectLevel()) {
        myProjectManager.setPhpInfo(interpreterName, phpInfo);
        return;
      }
    }

    myApplicationManager.setPhpInfo(interpreterName, phpInfo);
  }

  @Override
  @Nullable
  public PhpInfo getPhpInfo(@Nullable String interpreterName) {
    // Lookup order matches getPhpInfoCache: here a project entry shadows an application entry of
    // the same name.
    PhpInfo result = null;
    if (myProjectManager != null) {
      result = myProjectManager.getPhpInfo(interpreterName);
    }
    if (result == null) {
      result = myApplicationManager.getPhpInfo(interpreterName);
    }

    return result;
  }

  @Override
  @Nullable
  public PhpInfo updateAnGet(@NotNull Project project, @Nullable String interpreterName, @Nullable JComponent parentComponent) {
    // Unlike getPhpInfo, the application store is asked first here, and the project store is tried
    // only when that returns null.
    PhpInfo result = myApplicationManager.updateAnGet(project, interpreterName, parentComponent);
    if (result == null && myProjectManager != null) {
      result = myProjectManager.updateAnGet(project, interpreterName, parentComponent);
    }

    return result;
  }

  @Override
  public void clear() {
    myApplicationManager.clear();
    if (myProjectManager != null) {
      myProjectManager.clear();
    }
  }

  /**
   * Store for interpreters that are not project-level; it is persisted in php.xml.
   */
  @State(name = "PhpInterpretersPhpInfoCache",
    storages = @Storage("php.xml")
  )
  public static class PhpApplicationInterpretersPhpInfoCache extends PhpInterpretersPhpInfoCacheBase {

    public static PhpApplicationInterpretersPhpInfoCache getInstance() {
      return ServiceManager.getService(PhpApplicationInterpretersPhpInfoCache.class);
    }

    @Override
    protected boolean canUpdateInfo(@NotNull PhpInterpreter interpreter) {
      return !interpreter.isProjectLevel();
    }
  }

  /**
   * Store for project-level interpreters, obtained per project; it is also persisted in php.xml.
   */
  @State(name = "PhpInterpretersPhpInfoCache",
    storages = @Storage("php.xml")
  )
  public static class PhpProjectInterpretersPhpInfoCache extends PhpInterpretersPhpInfoCacheBase {
    public static PhpProjectInterpretersPhpInfoCache getInstance(@NotNull Project project) {
      return ServiceManager.getService(project, PhpProjectInterpretersPhpInfoCache.class);
    }

    @Override
    protected boolean canUpdateInfo(@NotNull PhpInterpreter interpreter) {
      return interpreter.isProjectLevel();
    }
  }
}

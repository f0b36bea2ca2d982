/*
 * Keeps an application-wide, persisted map from interpreter name to the PhpInfo gathered by
 * running that interpreter, stored under the PhpInterpretersPhpInfoCache state in
 * $APP_CONFIG$/php.xml. The platform reads the map through getState and replaces the whole State
 * object through loadState, so every lookup and update works on whichever State is current.
 * updateAnGet is the refresh path: it finds the named interpreter, runs the phpinfo helper with a
 * progress dialog, writes the outcome back with setPhpInfo and then reads it out again.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.annotations.MapAnnotation;
import com.intellij.util.xmlb.annotations.Tag;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.config.phpInfo.PhpInfoUtil;

import java.util.HashMap;
import java.util.Map;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@com.intellij.openapi.components.State(
  name = "PhpInterpretersPhpInfoCache",
  storages = {
    @Storage(
      file = "$APP_CONFIG$/php.xml"
    )}
)
public class PhpInterpretersPhpInfoCache implements PersistentStateComponent<PhpInterpretersPhpInfoCache.State> {
  public static PhpInterpretersPhpInfoCache getInstance() {
    return ServiceManager.getService(PhpInterpretersPhpInfoCache.class);
  }

  public static class State {
    private Map<String, PhpInfo> myPhpInfoCache = new HashMap<String, PhpInfo>();

    /**
     * Serialized as repeated interpreter elements inside a phpInfoCache tag, each keyed by a name
     * attribute, with the PhpInfo written directly inside the entry and no extra wrapper tag.
     */
    @Tag("phpInfoCache")
    @MapAnnotation(entryTagName = "interpreter", keyAttributeName = "name",
                   surroundWithTag = false, surroundKeyWithTag = false, surroundValueWithTag = false)
    @NotNull
    public Map<String, PhpInfo> getPhpInfoCache() {
      return myPhpInfoCache;
    }

    public void setPhpInfoCache(@NotNull Map<String, PhpInfo> phpInfoCache) {
      myPhpInfoCache = phpInfoCache;
    }
  }

  private State myState;

  public PhpInterpretersPhpInfoCache() {
    myState = new State();
  }

  @Override
  public State getState() {
    return myState;
  }

  @Override
  public void loadState(State state) {
    myState = state;
  }

  public void setPhpInfo(@NotNull String interpreterName, @Nullable PhpInfo phpInfo) {
    final Map<String, PhpInfo> phpInfoCache = getState().getPhpInfoCache();
    // A null PhpInfo removes the entry rather than storing null, so getPhpInfo then returns null
    // for that name.
    if (phpInfo == null) {
      phpInfoCache.remove(interpreterName);
    }
    else {
      phpInfoCache.put(interpreterName, phpInfo);
    }
  }

  @Nullable
  public PhpInfo getPhpInfo(@Nullable String interpreterName) {
    return interpreterName == null ? null : getState().getPhpInfoCache().get(interpreterName);
  }

  @Nullable
  public PhpInfo updateAnGet(@NotNull Project project, @Nullable String interpreterName, @Nullable JComponent parentComponent) {

    if (interpreterName == null) {
      return null;
    }

    PhpInfo phpInfo = null;
    final PhpInterpreter interpreter = PhpInterpretersManager.getInstance().findInterpreter(interpreterName);
    if (interpreter != null) {
      phpInfo = PhpInfoUtil.getPhpConfigurationWithProgress(project, interpreter, parentComponent);
    }
    // The result is written even when it is null, which clears any stale entry for an interpreter
    // that is gone or could not be queried.
    setPhpInfo(interpreterName, phpInfo);
    return getPhpInfo(interpreterName);
  }

  public void clear() {
    getState().getPhpInfoCache().clear();
  }
}

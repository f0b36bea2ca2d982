/*
 * An application-level persistent service that maps interpreter names to their PhpInfo. It is
 * stored in the same php.xml as the interpreter list, but under its own state name. Settings apply
 * clears it and refills it from the item editors. updateAnGet refreshes one entry by running the
 * interpreter found through PhpInterpretersManager. Entries are keyed only by name, so renaming an
 * interpreter needs the cache to be rebuilt, which the settings page does.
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

/**
 * There is cache which holds PhpInfo output for given User-defined PHP interpreter by Name.
 */
@com.intellij.openapi.components.State(
  name = "PhpInterpretersPhpInfoCache",
  storages = {
    @Storage(file = "$APP_CONFIG$/php.xml")
  }
)
public class PhpInterpretersPhpInfoCache implements PersistentStateComponent<PhpInterpretersPhpInfoCache.State> {

  public static PhpInterpretersPhpInfoCache getInstance() {
    return ServiceManager.getService(PhpInterpretersPhpInfoCache.class);
  }

  public static class State {
    // map interpreter name -> PhpInfo
    private Map<String, PhpInfo> myPhpInfoCache = new HashMap<String, PhpInfo>();

    /**
     * Each map entry is written as an "interpreter" element with the name as an attribute and the
     * PhpInfo inline, with no wrapper tags around the map, key or value.
     */
    @Tag("phpInfoCache")
    @MapAnnotation(entryTagName = "interpreter", keyAttributeName = "name",
      surroundWithTag=false, surroundKeyWithTag=false, surroundValueWithTag=false)
    @NotNull
    public Map<String, PhpInfo> getPhpInfoCache() {
      Map<String, PhpInfo> map = myPhpInfoCache;
      if (map == null) {
        throw new IllegalStateException("@NotNull method com/jetbrains/php/config/interpreters/PhpInterpretersPhpInfoCache$State.getPhpInfoCache must not return null");
      }
      return map;
    }

    public void setPhpInfoCache(@NotNull Map<String, PhpInfo> phpInfoCache) {
      if (phpInfoCache == null) {
        throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/config/interpreters/PhpInterpretersPhpInfoCache$State.setPhpInfoCache must not be null");
      }
      myPhpInfoCache = phpInfoCache;
    }
  }

  private State myState = new State();

  @Override
  public PhpInterpretersPhpInfoCache.State getState() {
    return myState;
  }

  @Override
  public void loadState(PhpInterpretersPhpInfoCache.State state) {
    // Swaps in the deserialized state object as a whole.
    myState = state;
  }

  /**
   * Associates given PhpInfo with specified User-defined Interpreter name.
   */
  public void setPhpInfo(@NotNull String interpreterName, @Nullable PhpInfo phpInfo) {
    if (interpreterName == null) {
      throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/config/interpreters/PhpInterpretersPhpInfoCache.setPhpInfo must not be null");
    }

    // Works on the live map inside the state, so the change is persisted together with the state.
    final Map<String, PhpInfo> phpInfoCache = getState().getPhpInfoCache();
    // Passing null removes the entry, so this method never stores a null value; a later getPhpInfo
    // then returns null for that name.
    if (phpInfo == null) {
      phpInfoCache.remove(interpreterName);
    } else {
      phpInfoCache.put(interpreterName, phpInfo);
    }
  }

  /**
   * Returns PhpInfo associated with User-defined interpreter name.
   */
  @Nullable
  public PhpInfo getPhpInfo(@Nullable String interpreterName) {
    // A missing entry and a null name both give null, so callers cannot tell "not cached" apart
    // from "no name".
    return interpreterName == null ? null : getState().getPhpInfoCache().get(interpreterName);
  }

  /**
   * Update existed PhpInfo associated with specified interpreterName and return it.
   *
   * This is long procedure and uses each time to acquire PhpInfo regardless of cached copy, therefore uses progress dialog.
   *
   * @return updated PhpInfo
   */
  @Nullable
  public PhpInfo updateAnGet(@NotNull final Project project, @Nullable String interpreterName, @Nullable JComponent parentComponent) {
    if (project == null) {
      throw new IllegalArgumentException("Argument 0 for @NotNull parameter of com/jetbrains/php/config/interpreters/PhpInterpretersPhpInfoCache.updateAnGet must not be null");
    }
    // A null name returns at once and leaves the cache unchanged.
    if (interpreterName == null) {
      return null;
    }
    PhpInfo phpInfo = null;
    // If no interpreter has this name, phpInfo stays null and the call below removes any old cache
    // entry. For example, updateAnGet(project, "old", ...) after "old" has been deleted drops its
    // entry and returns null.
    PhpInterpreter interpreter = PhpInterpretersManager.getInstance().findInterpreter(interpreterName);
    if (interpreter != null) {
      phpInfo = PhpInfoUtil.getPhpConfigurationWithProgress(project, interpreter, parentComponent);
    }
    setPhpInfo(interpreterName, phpInfo);
    // Reads back the value just stored, which is phpInfo itself or null after a removal.
    return getPhpInfo(interpreterName);
  }

  /**
   * Clears internal cache.
   */
  public void clear() {
    // Empties the map in place instead of replacing it, so the state object keeps the same map
    // instance.
    getState().getPhpInfoCache().clear();
  }

}

/*
 * Keeps an application-wide map from interpreter name to the PhpInfo collected for it, and
 * persists that map through the platform's state mechanism. getState writes each entry as an
 * interpreter element that holds its name and the serialized PhpInfo. loadState rebuilds the map
 * from the same layout and upgrades old debugger attributes along the way. setPhpInfo, getPhpInfo
 * and clear all work on the live map returned by getPhpInfoCache, and updateAnGet refreshes one
 * entry by querying the interpreter before reading it back.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.SerializationFilter;
import com.intellij.util.xmlb.SkipDefaultValuesSerializationFilters;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.config.phpInfo.PhpDebuggerInfo;
import com.jetbrains.php.config.phpInfo.PhpInfo;
import com.jetbrains.php.config.phpInfo.PhpInfoUtil;

import java.util.HashMap;
import java.util.List;
import java.util.Map;

import javax.swing.JComponent;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Stored at application level in php.xml under the config directory, so one cache serves every
 * project.
 */
@State(name = "PhpInterpretersPhpInfoCache", storages = @Storage(file = "$APP_CONFIG$/php.xml"))
public class PhpInterpretersPhpInfoCache implements PersistentStateComponent<Element> {
  private static final SerializationFilter myFilter = new SkipDefaultValuesSerializationFilters();

  private static final String PHP_INFO_CACHE = "phpInfoCache";
  private static final String INTERPRETER = "interpreter";
  private static final String NAME = "name";
  private static final String ROOT = "root";
  public static final String PHPINFO = "phpinfo";

  /**
   * Keyed by interpreter name; a name with no info is absent rather than mapped to null, since
   * setPhpInfo removes the key for a null PhpInfo.
   */
  private Map<String, PhpInfo> myPhpInfoCache = new HashMap<>();

  public static PhpInterpretersPhpInfoCache getInstance() {
    return ServiceManager.getService(PhpInterpretersPhpInfoCache.class);
  }

  @NotNull
  public Map<String, PhpInfo> getPhpInfoCache() {
    Map<String, PhpInfo> phpInfoCache = myPhpInfoCache;
    return phpInfoCache;
  }

  @Override
  public Element getState() {
    Element root = new Element(ROOT);

    if (myPhpInfoCache.isEmpty()) {
      return root;
    }

    Element child = new Element(PHP_INFO_CACHE);
    for (Map.Entry<String, PhpInfo> entry : myPhpInfoCache.entrySet()) {
      Element stateElement = new Element(INTERPRETER);
      stateElement.setAttribute(NAME, entry.getKey());

      Element phpinfo = XmlSerializer.serialize(entry.getValue());
      stateElement.addContent(phpinfo);

      child.addContent(stateElement);
    }

    root.addContent(child);
    return root;
  }

  @Override
  public void loadState(Element state) {
    // Cleared first so entries missing from the loaded state do not survive a reload.
    myPhpInfoCache.clear();
    final Element phpInfoCacheElement = state.getChild(PHP_INFO_CACHE);
    // an empty cache is stored as a bare root element
    if (phpInfoCacheElement == null) {
      return;
    }
    @SuppressWarnings("unchecked")
    List<Element> children = phpInfoCacheElement.getChildren(INTERPRETER);
    for (Element interpreterElement : children) {
      String interpreterName = interpreterElement.getAttributeValue(NAME);
      final Element child = interpreterElement.getChild(PHPINFO);
      PhpInfo phpInfo = XmlSerializer.deserialize(child, PhpInfo.class);
      // Entries with a missing or empty name, or whose phpinfo element does not deserialize to a
      // PhpInfo, are dropped.
      if (StringUtil.isNotEmpty(interpreterName) && phpInfo != null) {
        List<PhpDebuggerInfo> debuggers = phpInfo.getDebuggers();
        // For example, a stored phpinfo with debugger="X" and debugger_version="2" but no debugger
        // list gets one PhpDebuggerInfo(X, 2, null) added to the list returned by getDebuggers().
        if (debuggers.isEmpty()) {
          // old php info format support
          String debugger = child.getAttributeValue("debugger");
          String debuggerVersion = child.getAttributeValue("debugger_version");
          if (StringUtil.isNotEmpty(debugger)) {
            debuggers.add(new PhpDebuggerInfo(debugger, debuggerVersion, null));
          }
        }
        myPhpInfoCache.put(interpreterName, phpInfo);
      }
    }
  }

  public void setPhpInfo(
    @NotNull String interpreterName, @Nullable PhpInfo phpInfo) {

    Map<String, PhpInfo> phpInfoCache = getPhpInfoCache();

    // A null PhpInfo removes the entry, so a failed refresh leaves no stale value behind.
    if (phpInfo == null) {
      phpInfoCache.remove(interpreterName);
    }
    else {
      phpInfoCache.put(interpreterName, phpInfo);
    }
  }

  @Nullable
  public PhpInfo getPhpInfo(@Nullable String interpreterName) {
    return interpreterName == null ? null : getPhpInfoCache().get(interpreterName);
  }

  /**
   * Returns null without touching the cache for a null name. Otherwise the name is resolved
   * through PhpInterpretersManager; if it is unknown, or the progress-backed query yields null,
   * the entry is removed and null comes back, else the fresh PhpInfo is stored and returned.
   */
  @Nullable
  public PhpInfo updateAnGet(
    @NotNull Project project,
    @Nullable String interpreterName,
    @Nullable JComponent parentComponent) {

    if (interpreterName == null) {
      return null;
    }
    PhpInfo info = null;
    PhpInterpreter interpreter = PhpInterpretersManager.getInstance().findInterpreter(interpreterName);
    if (interpreter != null) {
      info = PhpInfoUtil.getPhpConfigurationWithProgress(project, interpreter, parentComponent);
    }
    setPhpInfo(interpreterName, info);
    return getPhpInfo(interpreterName);
  }

  public void clear() {
    getPhpInfoCache().clear();
  }
}

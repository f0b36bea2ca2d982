/*
 * Keeps a map from interpreter name to PhpInfo and persists it as XML: root, then phpInfoCache,
 * then one interpreter element per entry with a name attribute around the serialized PhpInfo.
 * loadState rebuilds the map from that shape and fills in debugger data from older attributes.
 * updateAnGet refreshes an entry by running PhpInfoUtil for the named interpreter, but only when
 * the subclass's canUpdateInfo allows it.
 */
package com.jetbrains.php.config.interpreters;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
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

public abstract class PhpInterpretersPhpInfoCacheBase
  implements PersistentStateComponent<Element>, PhpInterpretersPhpInfoCache {

  private final static String PHPINFO = "phpinfo";
  private final static String PHP_INFO_CACHE = "phpInfoCache";
  private final static String INTERPRETER = "interpreter";
  private final static String NAME = "name";
  private final static String ROOT = "root";

  /**
   * Keyed by interpreter name, so renaming an interpreter leaves its entry under the old key
   * unless it is moved.
   */
  private final Map<String, PhpInfo> myPhpInfoCache = new HashMap<>();

  @Override
  @NotNull
  public Map<String, PhpInfo> getPhpInfoCache() {
    return myPhpInfoCache;
  }

  @Override
  public Element getState() {
    Element root = new Element(ROOT);
    // An empty cache yields a bare root with no phpInfoCache child, which loadState reads back as
    // an empty map.
    if (myPhpInfoCache.isEmpty()) {
      return root;
    }
    Element element = new Element(PHP_INFO_CACHE);
    for (Map.Entry<String, PhpInfo> cache : myPhpInfoCache.entrySet()) {
      Element interpreter = new Element(INTERPRETER);
      interpreter.setAttribute(NAME, cache.getKey());
      interpreter.addContent(XmlSerializer.serialize(cache.getValue()));
      element.addContent(interpreter);
    }
    root.addContent(element);
    return root;
  }

  @Override
  public void loadState(@NotNull Element element) {
    // Cleared first so entries missing from the loaded element do not survive.
    myPhpInfoCache.clear();
    Element cache = element.getChild(PHP_INFO_CACHE);
    if (cache == null) {
      return;
    }
    List children = cache.getChildren(INTERPRETER);
    for (Object child : children) {
      Element interpreterElement = (Element)child;
      String name = interpreterElement.getAttributeValue(NAME);
      Element infoElement = interpreterElement.getChild(PHPINFO);
      PhpInfo info = XmlSerializer.deserialize(infoElement, PhpInfo.class);
      // Entries with a missing or empty name attribute are skipped.
      if (StringUtil.isNotEmpty(name)) {
        List<PhpDebuggerInfo> debugger = info.getDebuggers();
        // Fallback for a phpinfo element with no debugger entries: its debugger and
        // debugger_version attributes become one PhpDebuggerInfo, whose version may be null.
        if (debugger.isEmpty()) {
          String debuggerName = infoElement.getAttributeValue("debugger");
          String version = infoElement.getAttributeValue("debugger_version");
          if (StringUtil.isNotEmpty(debuggerName)) {
            debugger.add(new PhpDebuggerInfo(debuggerName, version, null));
          }
        }
        myPhpInfoCache.put(name, info);
      }
    }
  }

  @Override
  public void setPhpInfo(@NotNull String interpreterName, @Nullable PhpInfo phpInfo) {
    Map<String, PhpInfo> phpInfoCache = getPhpInfoCache();
    if (phpInfo == null) {
      phpInfoCache.remove(interpreterName);
    }
    else {
      phpInfoCache.put(interpreterName, phpInfo);
    }
  }

  @Override
  @Nullable
  public PhpInfo getPhpInfo(@Nullable String interpreterName) {
    return interpreterName == null ? null : getPhpInfoCache().get(interpreterName);
  }

  public void removePhpInfo(@Nullable String interpreterName) {
    if (interpreterName != null) {
      getPhpInfoCache().remove(interpreterName);
    }
  }

  /**
   * Null name returns null and leaves the cache alone. An unknown interpreter removes the entry
   * and returns null. A refusal from canUpdateInfo returns null and keeps the old entry. Otherwise
   * the fresh result is stored, or the entry removed if null, and read back.
   */
  @Nullable
  @Override
  public PhpInfo updateAnGet(@NotNull Project project,
                             @Nullable String interpreterName,
                             @Nullable JComponent parentComponent) {
    if (interpreterName == null) {
      return null;
    }

    PhpInfo phpInfo = null;
    PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreter(interpreterName);
    if (interpreter != null) {
      if (!canUpdateInfo(interpreter)) {
        return null;
      }
      phpInfo = PhpInfoUtil.getPhpInfo(project, interpreter, parentComponent);
    }

    setPhpInfo(interpreterName, phpInfo);
    return getPhpInfo(interpreterName);
  }

  protected abstract boolean canUpdateInfo(@NotNull PhpInterpreter interpreter);

  @Override
  public void clear() {
    getPhpInfoCache().clear();
  }
}

/*
 * Persists a map from interpreter name to phpinfo result as XML and restores it. getState writes a
 * root element holding a phpInfoCache child with one named interpreter element per entry, and
 * loadState rebuilds the map from that layout. updateAnGet refreshes one entry: it finds the
 * interpreter through the interpreter manager, asks the subclass's canUpdateInfo, and runs phpinfo
 * with progress.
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

public abstract class PhpInterpretersPhpInfoCacheBase implements PersistentStateComponent<Element>, PhpInterpretersPhpInfoCache {
  private static final String PHPINFO = "phpinfo";
  private static final String PHP_INFO_CACHE = "phpInfoCache";
  private static final String INTERPRETER = "interpreter";
  private static final String NAME = "name";
  private static final String ROOT = "root";
  /**
   * Keyed by interpreter name, so renaming an interpreter needs the entry to be moved to the new
   * key.
   */
  private Map<String, PhpInfo> myPhpInfoCache = new HashMap<String, PhpInfo>();

  @NotNull
  public Map<String, PhpInfo> getPhpInfoCache() {
    return myPhpInfoCache;
  }

  public Element getState() {
    Element root = new Element(ROOT);
    // An empty cache saves as a bare root element, which loadState handles by finding no
    // phpInfoCache child.
    if (myPhpInfoCache.isEmpty()) {
      return root;
    }
    Element phpInfoCache = new Element(PHP_INFO_CACHE);
    for (Map.Entry<String, PhpInfo> cache : myPhpInfoCache.entrySet()) {
      Element interpreter = new Element(INTERPRETER);
      interpreter.setAttribute(NAME, cache.getKey());
      // loadState looks for a child named "phpinfo", so the serialized PhpInfo element must carry
      // that tag.
      interpreter.addContent(XmlSerializer.serialize(cache.getValue()));
      phpInfoCache.addContent(interpreter);
    }
    root.addContent(phpInfoCache);
    return root;
  }

  public void loadState(Element element) {
    // Cleared first, so entries missing from the loaded element do not survive.
    myPhpInfoCache.clear();
    Element phpInfoCache = element.getChild(PHP_INFO_CACHE);
    // an empty cache is saved without this child
    if (phpInfoCache == null) {
      return;
    }
    List children = phpInfoCache.getChildren(INTERPRETER);
    for (Object aChildren : children) {
      Element interpreterElement = (Element)aChildren;
      String name = interpreterElement.getAttributeValue(NAME);
      Element infoElement = interpreterElement.getChild(PHPINFO);
      PhpInfo info = (PhpInfo)XmlSerializer.deserialize(infoElement, PhpInfo.class);
      // Entries with an empty name attribute or no deserialized info are skipped.
      if (StringUtil.isNotEmpty(name) && info != null) {
        List<PhpDebuggerInfo> debugger = info.getDebuggers();
        // When no debugger list was deserialized, the debugger name and version are read from
        // attributes on the phpinfo element. No debugger is added when the name is empty, and the
        // version may be null.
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

   public void setPhpInfo(@NotNull String interpreterName, @Nullable PhpInfo phpInfo) {
    final Map<String, PhpInfo> phpInfoCache = getPhpInfoCache();
    // Passing null removes the entry instead of storing a null value.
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

  public void removePhpInfo(@Nullable String interpreterName) {
    if (interpreterName != null) {
      getPhpInfoCache().remove(interpreterName);
    }
  }

  @Nullable
  public PhpInfo updateAnGet(@NotNull Project project, @Nullable String interpreterName, @Nullable JComponent parentComponent) {
    if (interpreterName == null) {
      return null;
    }
    PhpInfo phpInfo = null;
    PhpInterpreter interpreter = PhpInterpretersManagerImpl.getInstance(project).findInterpreter(interpreterName);
    if (interpreter != null) {
      if (!canUpdateInfo(interpreter)) {
        return null;
      }
      phpInfo = PhpInfoUtil.getPhpConfigurationWithProgress(project, interpreter, parentComponent);
    }
    setPhpInfo(interpreterName, phpInfo);
    // Reads the value back from the cache, so the result matches exactly what setPhpInfo left
    // there.
    return getPhpInfo(interpreterName);
  }

  protected abstract boolean canUpdateInfo(@NotNull PhpInterpreter interpreter);

  public void clear() {
    getPhpInfoCache().clear();
  }
}

/*
 * Project-level store of every PHPUnit settings object, saved as the "PhpUnit" state in the
 * project file or in php.xml of a directory-based configuration. getState writes each entry as a
 * child of a phpunit_settings element. loadState reads them back, giving each child to the first
 * extension loader that claims its tag and reading one unclaimed child as plain settings. The
 * local settings, found by their default name "Local", are created when a lookup finds none.
 * Interpreter lookups return them for any null or non-remote interpreter.
 */
package com.jetbrains.php.phpunit;

import com.jetbrains.php.config.interpreters.PhpInterpreter;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.components.StorageScheme;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.config.interpreters.PhpSdkDependentConfiguration;
import com.intellij.util.xmlb.SerializationFilter;
import com.intellij.util.xmlb.SkipDefaultValuesSerializationFilters;
import com.intellij.util.xmlb.XmlSerializer;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import com.intellij.openapi.vfs.VirtualFile;

@State(
       name = "PhpUnit",
       storages = {
         @Storage(file = "$PROJECT_FILE$"),
         @Storage(file = "$PROJECT_CONFIG_DIR$/php.xml", scheme = StorageScheme.DIRECTORY_BASED)})
public class PhpUnitSettingsManager implements PersistentStateComponent<Element>, Disposable {
  @Override
  public void dispose() {
  }


  private static final Logger LOG = Logger.getInstance(PhpUnitSettingsManager.class.getName());

  // Leaves out values equal to their defaults, so an untouched field such as a false flag adds no
  // attribute.
  private static final SerializationFilter myFilter = new SkipDefaultValuesSerializationFilters();

  private static final String SETTINGS = "phpunit_settings";
  private static final String ROOT = "root";

  @NotNull
  private final Project myProject;
  // Holds local and loader-built settings in load order; setSettings can replace the list object
  // itself.
  private List<PhpUnitSettings> mySettings;

  public static PhpUnitSettingsManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PhpUnitSettingsManager.class);
  }

  public PhpUnitSettingsManager(@NotNull Project project) {
    mySettings = new ArrayList<>();

    myProject = project;
  }

  // An empty list gets new local settings added before it is returned, so the result is never
  // empty; it is the manager's own list, not a copy.
  public List<PhpUnitSettings> getAllSettings() {
    if (mySettings.isEmpty()) {
      initLocalSettings();
    }
    return mySettings;
  }

  // Keeps the caller's list itself, so later changes made on either side are shared.
  public void setSettings(@NotNull List<PhpUnitSettings> settingsList) {
    mySettings = settingsList;
  }

  // Returns the first entry whose default name is "Local". If none exists, a new default instance
  // is appended and returned, so later calls return that same object.
  @NotNull
  public PhpUnitSettings getLocalSettings() {
    for (PhpUnitSettings settings : mySettings) {
      if (StringUtil.equals(PhpUnitSettings.LOCAL, settings.getDefaultName(myProject))) {
        return settings;
      }
    }
    LOG.info("Cannot find local settings for phpunit. New default settings will be created.");
    return initLocalSettings();
  }

  /**
   * Settings are not kept per location in this version, so the location gives the local settings.
   */
  @NotNull
  public PhpUnitSettings getLocalSettings(@Nullable VirtualFile locationContext) {
    return getLocalSettings();
  }

  /**
   * As getSettingsByInterpreter(interpreter); the location does not split the settings further.
   */
  @Nullable
  public PhpUnitSettings getSettingsByInterpreter(@Nullable PhpInterpreter interpreter, @Nullable VirtualFile locationContext) {
    return getSettingsByInterpreter(interpreter);
  }

  // Appends without checking for an existing local entry; the callers here call it only when none
  // was found or the list is empty.
  @NotNull
  protected PhpUnitSettings initLocalSettings() {
    PhpUnitSettings localSettings = new PhpUnitSettings();
    mySettings.add(localSettings);
    return localSettings;
  }

  /** The settings kept for the interpreter: those with its id for a remote one, the local settings otherwise. */
  @Nullable
  public PhpUnitSettings getSettingsByInterpreter(@Nullable PhpInterpreter interpreter) {
    // For a remote interpreter, the first entry whose id, or SDK-dependent interpreter id, equals
    // the interpreter's id wins; with no match the result is null.
    if (interpreter == null || !interpreter.isRemote()) return getLocalSettings();
    for (PhpUnitSettings settings : mySettings) {
      if (StringUtil.equals(settings.getId(), interpreter.getId())) return settings;
      if (settings instanceof PhpSdkDependentConfiguration && StringUtil.equals(((PhpSdkDependentConfiguration)settings).getInterpreterId(), interpreter.getId())) return settings;
    }
    return null;
  }

  /**
   * The settings kept for the interpreter; where none are kept for it, the local settings, which
   * are made when missing (this manager keeps no other kind).
   */
  @NotNull
  public PhpUnitSettings getOrCreateByInterpreter(@Nullable PhpInterpreter interpreter) {
    PhpUnitSettings settings = getSettingsByInterpreter(interpreter);
    return settings != null ? settings : getLocalSettings();
  }

  @Nullable
  public PhpUnitSettings getSettingsByName(@Nullable String name) {
    // A null or empty name never matches.
    if (StringUtil.isNotEmpty(name)) {
      for (PhpUnitSettings settings : mySettings) {
        if (StringUtil.equals(settings.getDefaultName(myProject), name)) {
          return settings;
        }
      }
    }
    return null;
  }

  // Produces a bare root for an empty list; otherwise root holds one phpunit_settings child with
  // one serialized element per entry, so two entries give two children.
  public Element getState() {
    Element root = new Element(ROOT);

    if (mySettings.isEmpty()) {
      return root;
    }
    Element parent = new Element(SETTINGS);
    for (PhpUnitSettings settings : mySettings) {
      Element local = XmlSerializer.serialize(settings, myFilter);
      parent.addContent(local);
    }
    root.addContent(parent);
    return root;
  }

  public void loadState(Element state) {
    // Cleared first, so loading replaces the current entries instead of adding to them.
    mySettings.clear();
    Element settings = state.getChild(SETTINGS);
    // Without a phpunit_settings child, the state element itself is read as the single local
    // settings.
    if (settings == null) {
      PhpUnitSettings localSettings = loadLocal(state);
      if (localSettings != null) {
        mySettings.add(localSettings);
      }
    }
    else {
      // Only the first child that no loader reads becomes local settings, and later unread
      // children are dropped. For children A (read by a loader), B and C (read by none), the list
      // ends as A, B.
      boolean localIsLoaded = false;
      PhpUnitSettingsLoader[] loaders = PhpUnitSettingsLoader.getInstances();
      List children = settings.getChildren();
      for (Object aChildren : children) {
        Element element = (Element)aChildren;
        PhpUnitSettings phpUnitSettings = load(loaders, element);
        if (phpUnitSettings == null && !localIsLoaded) {
          phpUnitSettings = loadLocal(element);
          localIsLoaded = phpUnitSettings != null;
        }
        if (phpUnitSettings != null) {
          mySettings.add(phpUnitSettings);
        }
      }
    }
  }

  @Nullable
  private static PhpUnitSettings load(@NotNull PhpUnitSettingsLoader[] loaders, @NotNull Element element) {
    for (PhpUnitSettingsLoader loader : loaders) {
      if (loader.canLoad(element.getName())) {
        return loader.load(element);
      }
    }
    return null;
  }

  @Nullable
  private static PhpUnitSettings loadLocal(Element element) {
    return XmlSerializer.deserialize(element, PhpUnitSettings.class);
  }
}

/*
 * Keeps a project-level list of PHPUnit settings entries, persisted under "PhpUnit" in php.xml.
 * getState writes a root element containing a phpunit_settings child, with one serialized element
 * per entry. loadState reads that structure back. For each element it tries the registered
 * PhpUnitSettingsLoader instances first and falls back to plain PhpUnitSettings deserialization. A
 * message-bus subscription remaps interpreter ids inside entries when interpreter conflicts are
 * resolved.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.SerializationFilter;
import com.intellij.util.xmlb.SkipDefaultValuesSerializationFilters;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.config.interpreters.PhpInterpreterDependentSettings;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
  name = "PhpUnit",
  storages = @Storage(value = "php.xml")
)
public class PhpUnitSettingsManager implements PersistentStateComponent<Element>{
  private static final Logger LOG = Logger.getInstance(PhpUnitSettingsManager.class.getName());
  /**
   * Fields equal to their default values are left out of the saved XML.
   */
  private static final SerializationFilter myFilter = new SkipDefaultValuesSerializationFilters();
  private static final String SETTINGS = "phpunit_settings";
  private static final String ROOT = "root";

  @NotNull
  private final Project myProject;
  private List<PhpUnitSettings> mySettings = new ArrayList<PhpUnitSettings>();

  public static PhpUnitSettingsManager getInstance(@NotNull Project project) {
    return ServiceManager.getService(project, PhpUnitSettingsManager.class);
  }

  public PhpUnitSettingsManager(@NotNull Project project) {
    myProject = project;
    // Connecting with the project as parent ends the subscription when the project is disposed.
    myProject.getMessageBus().connect(myProject).subscribe(
      PhpInterpretersManagerImpl.PhpInterpreterConflictResolveListener.TOPIC,
      new PhpInterpretersManagerImpl.PhpInterpreterConflictResolveListener() {
        @Override
        public void resolveInterpreterConflict(@NotNull Map<String, String> oldInterpreterIdToNew) {
          // Going through getAllSettings means an empty list is first given its default entry.
          // Only entries implementing PhpInterpreterDependentSettings have their ids remapped.
          for (PhpUnitSettings setting : getAllSettings()) {
            if (setting instanceof PhpInterpreterDependentSettings) {
              ((PhpInterpreterDependentSettings)setting).updateInterpreterId(oldInterpreterIdToNew);
            }
          }
        }
      }
    );
  }

  /**
   * When the list is empty, one default entry is added, so the result is never empty. The live
   * list is returned, so changes to it change the stored state.
   */
  public List<PhpUnitSettings> getAllSettings() {
    if (mySettings.isEmpty()) {
      initLocalSettings();
    }
    return mySettings;
  }

  /**
   * The given list becomes the stored list itself; later changes the caller makes to it show up
   * here.
   */
  public void setSettings(@NotNull List<PhpUnitSettings> settings) {
    mySettings = settings;
  }

  @NotNull
  public PhpUnitSettings getLocalSettings() {
    // The local entry is the first one whose default name is "Local"; when none exists, a new
    // default entry is appended and returned.
    for (PhpUnitSettings setting : mySettings) {
      if (StringUtil.equals("Local", setting.getDefaultName(myProject))) return setting;
    }
    LOG.info("Cannot find local settings for phpunit. New default settings will be created.");
    return initLocalSettings();
  }

  @NotNull
  protected PhpUnitSettings initLocalSettings() {
    PhpUnitSettings local = new PhpUnitSettings();
    mySettings.add(local);
    return local;
  }

   @Nullable
  public PhpUnitSettings getSettingsByName(@Nullable String name) {
     // A null or empty name yields null; if several entries share a name, the first one wins.
     if (StringUtil.isNotEmpty(name)) {
       for (PhpUnitSettings setting : mySettings) {
         if (StringUtil.equals(setting.getDefaultName(myProject), name)) return setting;
       }
     }
    return null;
  }

  @Override
  public Element getState() {
    Element root = new Element(ROOT);
    // With no entries, a bare root is saved; on reload, the missing phpunit_settings child sends
    // loadState down its single-entry path.
    if (mySettings.isEmpty()) return root;

    Element element = new Element(SETTINGS);
    for (PhpUnitSettings phpUnitSettings : mySettings) {
      Element settingElement = XmlSerializer.serialize(phpUnitSettings, myFilter);
      element.addContent(settingElement);
    }
    root.addContent(element);
    return root;
  }

  @Override
  public void loadState(Element element) {
    // Clearing first makes a reload replace the previous entries rather than append to them.
    mySettings.clear();
    Element settings = element.getChild(SETTINGS);
    // Without a phpunit_settings child, the whole element is deserialized as a single
    // PhpUnitSettings entry.
    if (settings == null) {
      PhpUnitSettings localPhpUnit = loadLocal(element);
      if (localPhpUnit != null) {
        mySettings.add(localPhpUnit);
      }
    } else {
      boolean localIsLoaded = false;
      PhpUnitSettingsLoader[] loaders = PhpUnitSettingsLoader.getInstances();
      for (Object o : settings.getChildren()) {
        Element settingElement = (Element)o;
        PhpUnitSettings phpUnitSettings = load(loaders, settingElement);
        // Only the first element that no loader handles is deserialized as plain PhpUnitSettings.
        // For example, with two unclaimed children A and B, A is kept and B is dropped.
        if (phpUnitSettings == null && !localIsLoaded ) {
          phpUnitSettings = loadLocal(settingElement);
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
    // The first loader whose canLoad accepts the element name decides the result. If it returns
    // null, the caller's fallback applies.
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

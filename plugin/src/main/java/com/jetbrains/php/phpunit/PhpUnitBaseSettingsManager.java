/*
 * Holds the list of test-framework settings and persists it as XML through the IDE's state
 * storage. getState serializes each entry, skipping default values, under a settings child of a
 * root element. loadState rebuilds the list by handing each child element to the first loader that
 * accepts its tag, then notifies the registered listeners. When constructed with a project, it
 * also listens for interpreter conflict events and rewrites, in place, the interpreter ids of
 * settings that depend on an interpreter.
 */
package com.jetbrains.php.phpunit;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.SmartList;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.xmlb.SerializationFilter;
import com.intellij.util.xmlb.SkipDefaultValuesSerializationFilters;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.config.interpreters.PhpSdkDependentConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkStateListener;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpUnitBaseSettingsManager implements PersistentStateComponent<Element> {
  /**
   * Shared by every serialization: fields equal to their default values are left out of the XML.
   */
  protected static final SerializationFilter myFilter = new SkipDefaultValuesSerializationFilters();
  protected static final String SETTINGS = "phpunit_settings";
  protected static final String ROOT = "root";
  protected final Project myProject;
  protected List<PhpUnitSettings> mySettings = new ArrayList<>();
  private final List<PhpTestFrameworkStateListener> myStateListeners = new SmartList<>();

  public PhpUnitBaseSettingsManager() {
    // Without a project, no conflict listener is registered, and presentable names are computed
    // with a null project.
    this(null);
  }

  public PhpUnitBaseSettingsManager(@Nullable Project project) {
    myProject = project;

    if (myProject != null) {
      // Connecting with the project as parent ties the subscription to the project's lifetime.
      myProject.getMessageBus().connect(myProject).subscribe(
        PhpInterpretersManagerImpl.PhpInterpreterConflictResolveListener.TOPIC,
        new PhpInterpretersManagerImpl.PhpInterpreterConflictResolveListener() {
          @Override
          public void resolveInterpreterConflict(@NotNull Map<String, String> oldInterpreterIdToNew) {
            List<PhpUnitSettings> settings = getAllSettings();

            for (PhpUnitSettings setting : settings) {
              if (setting instanceof PhpSdkDependentConfiguration) {
                String oldInterpreterId = ((PhpSdkDependentConfiguration)setting).getInterpreterId();
                // Ids missing from the map stay unchanged. Example: the map {"a"->"b"} moves a
                // setting from "a" to "b" and leaves one using "c" as it is.
                if (oldInterpreterIdToNew.containsKey(oldInterpreterId)) {
                  ((PhpSdkDependentConfiguration)setting).setInterpreterId(oldInterpreterIdToNew.get(oldInterpreterId));
                }
              }
            }
          }
        }
      );
    }
  }

  public List<PhpUnitSettings> getAllSettings() {
    return mySettings;
  }

  public void setSettings(@NotNull List<PhpUnitSettings> settings) {
    // The caller's list itself is kept, not a copy, so later loadState calls clear and refill that
    // same list.
    mySettings = settings;
  }

  @Nullable
  public PhpUnitSettings getSettingsByName(@Nullable String settingsName) {
    // A null or empty name gives null without scanning; otherwise the first setting whose
    // presentable name matches exactly, including case, wins.
    if (StringUtil.isEmpty(settingsName)) return null;
    for (PhpUnitSettings settings : mySettings) {
      if (StringUtil.equals(settings.getPresentableName(myProject), settingsName)) {
        return settings;
      }
    }
    return null;
  }

  @Override
  public Element getState() {
    Element root = new Element(ROOT);
    // An empty list yields a bare root with no settings child; loadState then leaves the list
    // empty.
    if (mySettings.isEmpty()) return root;

    Element settings = new Element(SETTINGS);

    for (PhpUnitSettings phpUnitSettings : mySettings) {
      Element setting = XmlSerializer.serialize(phpUnitSettings, myFilter);

      settings.addContent(setting);
    }

    root.addContent(settings);

    return root;
  }

  @Override
  public void loadState(@NotNull Element element) {
    // Clearing first keeps loaded state from merging with the previous entries.
    mySettings.clear();
    Element settingsElement = element.getChild(SETTINGS);
    if (settingsElement != null) {
      PhpUnitSettingsLoader[] loaders = PhpUnitSettingsLoader.getInstances();

      for (Element settingElement : (List<Element>)settingsElement.getChildren()) {
        PhpUnitSettings settings = load(loaders, settingElement);

        // Elements that no loader accepts, or that load to null, are dropped without notice.
        if (settings != null) {
          mySettings.add(settings);
        }
      }
    }
    // Listeners are notified even when the element has no settings child.
    onSettingsUpdate();
  }

  @Nullable
  protected static PhpUnitSettings load(@NotNull PhpUnitSettingsLoader[] loaders, @NotNull Element element) {
    // Loaders are tried in array order; the first whose canLoad accepts the tag decides the
    // result, even if its load returns null.
    for (PhpUnitSettingsLoader loader : loaders) {
      if (loader.canLoad(element.getName())) {
        return loader.load(element);
      }
    }
    return null;
  }

  protected void onSettingsUpdate() {
    for (PhpTestFrameworkStateListener listener : myStateListeners) {
      listener.onSettingsUpdate();
    }
  }

  public void addListener(@NotNull Project project, @NotNull PhpTestFrameworkStateListener listener) {
    // The project serves as parent disposable, so the listener is dropped along with the project.
    ContainerUtil.add(listener, myStateListeners, project);
  }
}

/*
 * Project service that keeps the list of Behat settings and persists it in php.xml under the state
 * name "Behat". getState writes every entry beneath root/behat_settings. loadState rebuilds the
 * list by asking the BehatSettingsLoader instances to read each child, and it falls back to plain
 * deserialization as local settings. The local entry, found by the default name LOCAL, is created
 * on demand with a path taken from the project base directory. The constructor subscribes to
 * interpreter-conflict events so that entries tied to an interpreter get their interpreter ids
 * remapped.
 */
package com.jetbrains.php.behat;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.util.xmlb.SerializationFilter;
import com.intellij.util.xmlb.SkipDefaultValuesSerializationFilters;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpreterDependentSettings;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.PhpTestFrameworkSettingsManager;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
  name = "Behat",
  storages = @Storage(value = "php.xml")
)
public class BehatSettingsManager implements PersistentStateComponent<Element> {
  private static final Logger LOG = Logger.getInstance(BehatSettingsManager.class.getName());
  private final Project myProject;
  private static final SerializationFilter myFilter = new SkipDefaultValuesSerializationFilters();
  private static final String SETTINGS = "behat_settings";
  private static final String ROOT = "root";
  private List<BehatSettings> mySettings = new ArrayList<BehatSettings>();

  public BehatSettingsManager(Project project) {
    myProject = project;

    // connect(myProject) ties the subscription to the project, so the subscription is dropped when
    // the project is disposed.
    myProject.getMessageBus()
      .connect(myProject)
      .subscribe(PhpInterpretersManagerImpl.PhpInterpreterConflictResolveListener.TOPIC,
                 new PhpInterpretersManagerImpl.PhpInterpreterConflictResolveListener() {
        @Override
        public void resolveInterpreterConflict(@NotNull Map<String, String> oldInterpreterIdToNew) {
          // Going through getAllSettings gives an empty list a local entry first, and only entries
          // that implement PhpInterpreterDependentSettings are updated.
          final List<BehatSettings> settings = getAllSettings(myProject);
          for (BehatSettings setting : settings) {
            if (setting instanceof PhpInterpreterDependentSettings) {
              ((PhpInterpreterDependentSettings)setting).updateInterpreterId(oldInterpreterIdToNew);
            }
          }
        }
      });
  }

  public static BehatSettingsManager getInstance(@NotNull final Project project) {
    return ServiceManager.getService(project, BehatSettingsManager.class);
  }

  // The test-framework configurations of Behat (as PhpSpecSettingsManager gives them for PhpSpec).
  @Nullable
  public PhpTestFrameworkConfiguration getLocalConfig() {
    return PhpTestFrameworkSettingsManager.getInstance(myProject).getLocalConfig(BehatFrameworkType.getInstance());
  }

  @NotNull
  public PhpTestFrameworkConfiguration getOrCreateByInterpreter(@Nullable PhpInterpreter interpreter) {
    return PhpTestFrameworkSettingsManager.getInstance(myProject).getOrCreateByInterpreter(BehatFrameworkType.getInstance(), interpreter);
  }

  public List<BehatSettings> getAllSettings(@NotNull Project project) {
    // An empty list first receives a fresh local entry, so the list returned here is never empty.
    // The live list is returned, so changes made by callers change the stored state.
    if (mySettings.isEmpty()) {
      initLocalSettings(project);
    }

    return mySettings;
  }

  public void setSettings(@NotNull List<BehatSettings> settings) {
    // The given list replaces the stored one by reference and becomes what getState writes.
    mySettings = settings;
  }

  @NotNull
  public BehatSettings getLocalSettings(@NotNull Project project) {
    // Returns the first entry whose default name is LOCAL. If there is none, a new local entry is
    // appended to the list and returned.
    for (BehatSettings setting : mySettings) {
      if (StringUtil.equals(BehatSettings.LOCAL, setting.getDefaultName(project))) {
        return setting;
      }
    }

    LOG.info("Cannot find local settings for behat. New default settings will be created.");
    return initLocalSettings(project);
  }

  @NotNull
  private BehatSettings initLocalSettings(@NotNull Project project) {
    final BehatSettings local = new BehatSettings();
    fillLocalSettingsByDefaultValue(project, local);
    mySettings.add(local);

    return local;
  }

  private static void fillLocalSettingsByDefaultValue(@NotNull Project project, @NotNull BehatSettings local) {
    VirtualFile baseDir = project.getBaseDir();
    if (baseDir != null) {
      // Uses behat.phar in the base directory if it exists, and the base directory's own path
      // otherwise. With no base directory the path stays null.
      final VirtualFile behatPhar = baseDir.findChild("behat.phar");
      final String defaultBehatPath = behatPhar == null ? baseDir.getPresentableUrl() : behatPhar.getPresentableUrl();
      if (StringUtil.isNotEmpty(defaultBehatPath)) {
        local.setBehatPath(defaultBehatPath);
      }
    }
  }

  @Nullable
  public BehatSettings getSettingsByInterpreter(@Nullable PhpInterpreter interpreter) {
    if (interpreter == null) return null;
    // A remote interpreter is matched by "Interpreter: " plus its name, and every local
    // interpreter maps to the single LOCAL entry. Unlike getLocalSettings, nothing is created when
    // no entry matches.
    final String name = interpreter.isRemote() ? "Interpreter: " + interpreter.getName() : BehatSettings.LOCAL;
    for (BehatSettings setting : mySettings) {
      if (StringUtil.equals(setting.getDefaultName(myProject), name)) {
        return setting;
      }
    }

    return null;
  }

  @Override
  public Element getState() {
    final Element root = new Element(ROOT);
    // With no entries, only an empty root element is written.
    if (mySettings.isEmpty()) {
      return root;
    }

    final Element element = new Element(SETTINGS);
    for (BehatSettings behatSettings : mySettings) {
      // The filter skips values equal to their defaults, so for example a false
      // use_configuration_file is left out.
      Element settingElement = XmlSerializer.serialize(behatSettings, myFilter);
      element.addContent(settingElement);
    }

    root.addContent(element);
    return root;
  }

  @Override
  public void loadState(Element element) {
    // Existing entries are discarded first. A state with neither the wrapper nor any readable
    // settings therefore leaves the list empty until getAllSettings or getLocalSettings adds a
    // local entry.
    mySettings.clear();

    final Element settings = element.getChild(SETTINGS);
    if (settings == null) {
      final BehatSettings localBehat = loadLocal(element); // settings stored without the behat_settings wrapper
      if (localBehat != null) {
        mySettings.add(localBehat);
      }
    }
    else {
      final BehatSettingsLoader[] loaders = BehatSettingsLoader.getInstances();
      // Children that neither a loader nor the fallback turns into settings are skipped.
      for (Object child : settings.getChildren()) {
        final Element settingElement = ((Element)child);
        final BehatSettings behatSettings = load(loaders, settingElement);
        if (behatSettings != null) {
          mySettings.add(behatSettings);
        }
      }
    }
  }

  @Nullable
  private BehatSettings load(@NotNull BehatSettingsLoader[] loaders,  @NotNull Element element) {
    for (BehatSettingsLoader loader : loaders) {
      // The first loader that accepts the tag wins, and its result is returned even when it is
      // null, without trying the fallback.
      if (loader.canLoad(element.getName())) {
        return loader.load(element);
      }
    }

    // Elements that no loader claims are read as plain BehatSettings.
    return loadLocal(element);
  }

  @Nullable
  private BehatSettings loadLocal(Element element) {
    final BehatSettings settings = XmlSerializer.deserialize(element, BehatSettings.class);
    // A stored entry without a Behat path gets the same default path that a new local entry would
    // get.
    if (settings != null && settings.getBehatPath() == null) {
      if (myProject != null) {
        fillLocalSettingsByDefaultValue(myProject, settings);
      }
    }

    return settings;
  }
}

/*
 * Holds the list of configurations for one quality tool and persists it as XML. getState writes
 * every configuration that serializes to an element under a tool-specific container inside a root
 * element. loadState clears the list and rebuilds it from that container. When the container is
 * absent, it instead builds a single local configuration from old-style option elements. The local
 * and default-interpreter configurations are added on request, and repeated init calls add neither
 * one twice.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.configurationStore.XmlSerializer;
import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.interpreters.PhpInterpreter;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class QualityToolConfigurationBaseManager<C extends QualityToolConfiguration> implements PersistentStateComponent<Element> {
  private static final Logger LOG = Logger.getInstance(QualityToolConfigurationBaseManager.class);
  private static final String ROOT = "root";
  /**
   * getSettings and initLocalAndGetSettings return this list itself, so edits made by callers
   * change what getState writes.
   */
  private List<C> mySettings = new ArrayList<>();

  public List<C> initLocalAndGetSettings() {
    // A local configuration is added only when none is present; null entries are skipped by the
    // check.
    if (!ContainerUtil.exists(mySettings, setting -> setting != null && setting.isLocal())) {
      initLocalSettings();
    }

    return mySettings;
  }

  @Nullable
  public C getByDefaultInterpreterConfiguration() {
    return ContainerUtil.find(mySettings, setting -> setting.isCreatedAsDefaultInterpreterConfiguration());
  }

  public C getOrCreateByDefaultInterpreterConfiguration(QualityToolType<C> qualityToolType, Project project) {
    C config = getByDefaultInterpreterConfiguration();
    if (config != null) {
      return config;
    }

    PhpInterpreter defaultInterpreter = PhpProjectConfigurationFacade.getInstance(project).getInterpreter();
    if (defaultInterpreter == null) {
      // A project with no default interpreter gets no configuration, so callers must handle a null
      // result.
      return null;
    }

    // The configuration for the default interpreter is fetched or created and then cloned, so
    // flagging the copy leaves the original unchanged. The copy is returned but is not added to
    // the list here.
    config = (C)qualityToolType.getConfigurationManager(project)
      .getOrCreateConfigurationByInterpreter(defaultInterpreter, true).clone();
    config.setCreatedAsDefaultInterpreterConfiguration(true);
    return config;
  }

  public void initDefaultInterpreterConfiguration(QualityToolType<C> qualityToolType, Project project) {
    if (ContainerUtil.exists(mySettings, setting -> setting != null && setting.isCreatedAsDefaultInterpreterConfiguration())) {
      return;
    }

    C defaultInterpreter = getOrCreateByDefaultInterpreterConfiguration(qualityToolType, project);
    if (defaultInterpreter == null) {
      return;
    }
    // This step is reached only when no flagged entry exists and a default interpreter is set, so
    // repeated calls add at most one entry.
    mySettings.add(defaultInterpreter);
  }

  public List<C> getSettings() {
    return mySettings;
  }

  public void setSettings(@NotNull List<C> settings) {
    mySettings = settings;
  }

  protected @NotNull C initLocalSettings() {
    C local = getQualityToolType().createConfiguration();
    mySettings.add(local);
    return local;
  }

  @Nullable
  @Override
  public Element getState() {
    Element root = new Element(ROOT);
    // An empty list still yields a bare root element.
    if (mySettings.isEmpty()) {
      return root;
    }
    Element element = null;
    for (C configurations : mySettings) {
      Element settingElement = XmlSerializer.serialize(configurations);
      if (settingElement != null) {
        // The container is created lazily, so it is left out entirely when no configuration
        // serializes to an element.
        if (element == null) {
          element = new Element(getConfigurationRootName());
        }
        element.addContent(settingElement);
      }
    }

    if (element != null) {
      root.addContent(element);
    }
    return root;
  }

  @Nullable
  private C load(@Nullable QualityToolConfigurationProvider<C> provider, @NotNull Element settingElement) {
    // The provider is used only when it accepts the element name; otherwise null lets loadState
    // fall back to loadLocal.
    if (provider != null && provider.canLoad(settingElement.getName())) {
      return provider.load(settingElement);
    }
    return null;
  }

  protected abstract @NotNull QualityToolType<C> getQualityToolType();

  @Override
  public void loadState(@NotNull Element element) {
    // Existing entries are dropped first, so the loaded state replaces the list instead of merging
    // into it.
    mySettings.clear();
    Element settings = element.getChild(getConfigurationRootName());
    // With no container element the data uses the old layout, and a fresh local configuration is
    // filled from option name and value pairs.
    if (settings == null) {
      var local = getQualityToolType().createConfiguration();
      // try to find old-style local configuration

      for (Element option : (List<Element>)element.getChildren("option")) {
        Attribute name = option.getAttribute("name");
        Attribute value = option.getAttribute("value");

        if (name != null && value != null) {
          if (getOldStyleToolPathName().equals(name.getValue())) {
            String valuePresentation = value.getValue();
            if (StringUtil.isNotEmpty(valuePresentation)) {
              local.setToolPath(valuePresentation);
            }
          }
          else if ("timeoutMs".equals(name.getValue())) {
            try {
              // An option timeoutMs with value 30000 sets a timeout of 30000. Text that is not a
              // number is logged, and the created configuration keeps its own timeout.
              local.setTimeout(Integer.parseInt(value.getValue()));
            }
            catch (NumberFormatException e) {
              LOG
                .warn(getQualityToolType().getDisplayName() + " - Can not parse old-style local configuration: timeout");
            }
          }
        }
      }

      mySettings.add(local);
    }
    else {
      boolean localIsLoaded = false;
      QualityToolConfigurationProvider<C> provider = getQualityToolType().getConfigurationProvider();
      for (Element setting : (List<Element>)settings.getChildren()) {
        var configuration = load(provider, setting);
        // At most one element is loaded as the local configuration. Once loadLocal succeeds, later
        // elements the provider rejects are skipped.
        if (configuration == null && !localIsLoaded) {
          configuration = loadLocal(setting);
          localIsLoaded = configuration != null;
        }
        if (configuration != null) {
          mySettings.add(configuration);
        }
      }
    }
  }

  protected abstract @NotNull String getOldStyleToolPathName();

  protected abstract @NotNull String getConfigurationRootName();

  protected abstract @Nullable C loadLocal(Element setting);
}

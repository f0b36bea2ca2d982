/*
 * Keeps the list of configurations for one quality tool and persists it as XML through the
 * platform's PersistentStateComponent. The configuration whose id is LOCAL serves local
 * interpreters, and remote interpreters are matched to configurations by id. getState writes the
 * non-default configurations under a wrapper element named by the subclass. loadState reads that
 * wrapper through the provider and loadLocal; when the wrapper is absent, it turns flat "option"
 * elements into one fresh local configuration. getAllSettings and getLocalSettings create the
 * local configuration on demand, so callers can see it appended to the shared list.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.SerializationFilter;
import com.intellij.util.xmlb.SkipDefaultsSerializationFilter;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.config.interpreters.PhpInterpreter;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class QualityToolConfigurationManager<C extends QualityToolConfiguration> implements PersistentStateComponent<Element> {
  private static final Logger LOG = Logger.getInstance(QualityToolConfigurationManager.class);
  /**
   * One filter is shared by every instance; it skips fields equal to their defaults, so a
   * configuration holding only default values serializes to null and is left out of the state.
   */
  private static final SerializationFilter myFilter = new SkipDefaultsSerializationFilter();

  private static final String ROOT = "root";
  /**
   * Id of the configuration used for local interpreters; getLocalSettings and
   * getConfigurationByInterpreter both match on it.
   */
  public static final String LOCAL = "Local";

  /**
   * getAllSettings returns this list itself and setSettings stores the caller's list as is, so
   * changes made through either reference affect the manager.
   */
  private List<C> mySettings;

  public QualityToolConfigurationManager() {
    mySettings = new ArrayList<>();
  }

  /**
   * When the list is empty, a local configuration is created first, so a fresh manager returns a
   * one-element list.
   */
  public List<C> getAllSettings() {
    if (mySettings.isEmpty()) {
      initLocalSettings();
    }
    return mySettings;
  }

  public void setSettings(@NotNull List<C> settings) {
    mySettings = settings;
  }

  /**
   * Linear search for id LOCAL; if none is found, one is appended, so later calls find and return
   * that same object.
   */
  @NotNull
  public C getLocalSettings() {
    for (C configuration : mySettings) {
      if (StringUtil.equals(LOCAL, configuration.getId())) {
        return configuration;
      }
    }

    LOG.info(getQualityToolName() + " - Cannot find local settings. New default configuration will be created.");
    return initLocalSettings();
  }

  @NotNull
  protected abstract C createLocalSettings();

  @NotNull
  protected abstract String getQualityToolName();

  @NotNull
  protected C initLocalSettings() {
    C localConfiguration = createLocalSettings();
    mySettings.add(localConfiguration);

    return localConfiguration;
  }

  /**
   * Local interpreters always get the local configuration, created if needed; remote ones need a
   * configuration whose id equals the interpreter id, and null means none exists yet.
   */
  @Nullable
  public C getConfigurationByInterpreter(@NotNull PhpInterpreter interpreter) {
    if (!interpreter.isRemote()) {
      return getLocalSettings();
    }

    for (C setting : mySettings) {
      if (StringUtil.equals(setting.getId(), interpreter.getId())) {
        return setting;
      }
    }

    return null;
  }

  @Nullable
  @Override
  public Element getState() {
    // Output is root, then the wrapper, then the serialized configurations; with every
    // configuration at defaults only a bare root is written, which loadState later reads as the
    // old format and answers with a default local configuration.
    Element root = new Element(ROOT);

    if (mySettings.isEmpty()) {
      return root;
    }

    Element element = null;
    for (C configurations : mySettings) {
      Element settingElement = XmlSerializer.serializeIfNotDefault(configurations, myFilter);
      if (settingElement != null) {
        // The wrapper is created lazily so that it only appears when at least one configuration
        // has non-default data.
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

  @Override
  public void loadState(@NotNull Element element) {
    // Clearing first makes the loaded state replace the current list rather than merge with it.
    mySettings.clear();

    Element settings = element.getChild(getConfigurationRootName());
    // No wrapper element means the old flat format: option elements with name and value
    // attributes, all folded into one local configuration.
    if (settings == null) {
      C local = createLocalSettings();

      @SuppressWarnings("unchecked")
      List<Element> options = element.getChildren("option");

      for (Element option : options) {
        Attribute name = option.getAttribute("name");
        Attribute value = option.getAttribute("value");
        if (name == null || value == null) {
          continue;
        }

        if ("maxMessagesPerFile".equals(name.getValue())) {
          // A non-numeric value such as "abc" is logged and the default from createLocalSettings
          // is kept.
          try {
            int messagesPerFile = Integer.parseInt(value.getValue());
            local.setMaxMessagesPerFile(messagesPerFile);
          }
          catch (NumberFormatException e) {
            LOG.warn(getQualityToolName() + " - Can not parse old-style local configuration: messages per file setting");
          }

        }
        else if (getOldStyleToolPathName().equals(name.getValue())) {
          String valuePresentation = value.getValue();
          // An empty stored path keeps the default tool path.
          if (StringUtil.isNotEmpty(valuePresentation)) {
            local.setToolPath(valuePresentation);
          }

        }
        else if ("timeoutMs".equals(name.getValue())) {
          try {
            int timeout = Integer.parseInt(value.getValue());
            local.setTimeout(timeout);
          }
          catch (NumberFormatException e) {
            LOG.warn(getQualityToolName() + " - Can not parse old-style local configuration: timeout");
          }
        }
      }

      // This branch always yields exactly one local configuration, even when no option matched.
      mySettings.add(local);
    }

    else {
      boolean localIsLoaded = false;
      QualityToolConfigurationProvider<C> provider = getConfigurationProvider();

      // Each child is offered to the provider first; children it declines go to loadLocal, but
      // only until one local configuration loads, so a later local-looking element is dropped, as
      // is any child that both reject.
      for (Element settingElement : settings.getChildren()) {
        C configuration = load(provider, settingElement);

        if (configuration == null && !localIsLoaded) {
          configuration = loadLocal(settingElement);
          localIsLoaded = configuration != null;
        }

        if (configuration != null) {
          mySettings.add(configuration);
        }
      }
    }
  }

  @Nullable
  private C load(@Nullable QualityToolConfigurationProvider<C> provider, @NotNull Element settingElement) {
    // A null provider, or an element name it cannot load, yields null and sends the element to the
    // local fallback.
    if (provider != null && provider.canLoad(settingElement.getName())) {
      return provider.load(settingElement);
    }

    return null;
  }

  /**
   * Option name under which the old flat format stored the tool path.
   */
  @NotNull
  protected abstract String getOldStyleToolPathName();

  /**
   * Wrapper element name; getState writes it and loadState looks for it, so both sides depend on
   * the same value.
   */
  @NotNull
  protected abstract String getConfigurationRootName();

  @Nullable
  protected abstract QualityToolConfigurationProvider<C> getConfigurationProvider();

  /**
   * Returns null when the element is not a local configuration, which lets loadState keep trying
   * later children.
   */
  @Nullable
  protected abstract C loadLocal(Element element);
}

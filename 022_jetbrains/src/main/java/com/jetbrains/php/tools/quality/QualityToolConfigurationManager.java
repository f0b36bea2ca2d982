/*
 * Keeps one quality tool's list of per-interpreter configurations and saves it as XML through the
 * platform's PersistentStateComponent contract. The configuration whose id equals LOCAL serves
 * local interpreters. It is created on demand when the list is empty or has no such entry, so
 * getAllSettings and getLocalSettings can both add to the list. getState puts every configuration
 * under a tool-specific element inside a "root" element. loadState reads either that layout or an
 * older flat list of option elements. Subclasses supply the local default, the element names and
 * the provider that turns elements into other configurations.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.openapi.components.PersistentStateComponent;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.util.xmlb.SerializationFilter;
import com.intellij.util.xmlb.SkipDefaultValuesSerializationFilters;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.config.interpreters.PhpInterpreter;

import java.util.ArrayList;
import java.util.List;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class QualityToolConfigurationManager<C extends QualityToolConfiguration> implements PersistentStateComponent<Element> {
  private static final Logger LOG = Logger.getInstance(QualityToolConfigurationManager.class.getName());
  /**
   * SkipDefaultValuesSerializationFilters leaves out fields that still hold their default values,
   * so the saved XML holds only changed settings.
   */
  private static final SerializationFilter myFilter = new SkipDefaultValuesSerializationFilters();
  private static final String ROOT = "root";
  public static final String LOCAL = "Local";

  /**
   * Every method shares this list. setSettings stores the caller's list itself, so later additions
   * by initLocalSettings and the clear in loadState act on that same list.
   */
  private List<C> mySettings = new ArrayList<C>();

  public List<C> getAllSettings() {
    // An empty list gets a fresh local configuration, so the returned list is never empty.
    if (mySettings.isEmpty()) {
      initLocalSettings();
    }
    return mySettings;
  }

  public void setSettings(@NotNull List<C> settings) {
    mySettings = settings;
  }

  @NotNull
  public C getLocalSettings() {
    // The first configuration with id LOCAL wins; any later duplicates are never returned.
    for (C configuration : mySettings) {
      if (StringUtil.equals(LOCAL, configuration.getId())) {
        return configuration;
      }
    }
    LOG.info(getQualityToolName() + " - Cannot find local settings. New default configuration will be created.");
    // The new local configuration is appended to mySettings, so the next call finds it instead of
    // creating another.
    return initLocalSettings();
  }

  @NotNull
  protected abstract C createLocalSettings();

  @NotNull
  protected abstract String getQualityToolName();

  @NotNull
  protected C initLocalSettings() {
    final C local = createLocalSettings();
    mySettings.add(local);
    return local;
  }

  @Nullable
  public C getConfigurationByInterpreter(@NotNull final PhpInterpreter interpreter) {
    // All local interpreters share the one local configuration. Remote ones are matched by
    // interpreter id, and the result is null when no configuration has that id.
    if (!interpreter.isRemote()) return getLocalSettings();
    for (C setting : mySettings) {
      if (StringUtil.equals(setting.getId(), interpreter.getId())) return setting;
    }
    return null;
  }

  @Nullable
  @Override
  public Element getState() {
    final Element root = new Element(ROOT);
    // With no configurations the state is a bare root element, with no configuration-root child.
    if (mySettings.isEmpty()) return root;
    final Element element = new Element(getConfigurationRootName());
    for (C configurations : mySettings) {
      // Each configuration becomes its own child element, with default-valued fields skipped by
      // myFilter.
      final Element settingElement = XmlSerializer.serialize(configurations, myFilter);
      element.addContent(settingElement);
    }
    root.addContent(element);
    return root;
  }

  @Override
  public void loadState(final Element element) {
    // Clearing first makes loading replace the current list rather than merge into it.
    mySettings.clear();
    final Element settings = element.getChild(getConfigurationRootName());
    // With no configuration-root child, the element is read as the older flat layout, and its
    // options all go into one new local configuration.
    if (settings == null) {
      //try load from old settings
      final C local = createLocalSettings();
      final List<Element> options = element.getChildren("option");
      for (Element option : options) {
        final Attribute name = option.getAttribute("name");
        final Attribute value = option.getAttribute("value");
        // An option missing either attribute is skipped.
        if (name == null || value == null) continue;

        if ("maxMessagesPerFile".equals(name.getValue())) {
          try {
            // A non-numeric value is logged, and the default from createLocalSettings stays.
            local.setMaxMessagesPerFile(Integer.parseInt(value.getValue()));
          }
          catch (NumberFormatException e) {
            LOG.warn(getQualityToolName() + " - Can not parse old-style local configuration: messages per file setting");
          }
        }
        else if (getOldStyleToolPathName().equals(name.getValue())) {
          final String valuePresentation = value.getValue();
          // An empty path leaves the default tool path in place.
          if (StringUtil.isNotEmpty(valuePresentation)) {
            local.setToolPath(valuePresentation);
          }
        }
        else if ("timeoutMs".equals(name.getValue())) {
          try {
            local.setTimeout(Integer.parseInt(value.getValue()));
          }
          catch (NumberFormatException e) {
            LOG.warn(getQualityToolName() + " - Can not parse old-style local configuration: timeout");
          }
        }
      }
      // This branch always yields exactly one configuration, the local one.
      mySettings.add(local);
    }
    else {
      boolean localIsLoaded = false;
      final QualityToolConfigurationProvider<C> provider = getConfigurationProvider();
      for (Object child : settings.getChildren()) {
        final Element settingElement = (Element)child;
        // Each child goes to the provider first. loadLocal is tried only when the provider gives
        // nothing and no local configuration has been loaded yet. For example, with children
        // [local, remoteA, unknown], the provider rejects local and loadLocal accepts it, remoteA
        // comes from the provider, and unknown is dropped without trying loadLocal.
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
  private C load(@Nullable final QualityToolConfigurationProvider<C> provider, @NotNull final Element settingElement) {
    C loaded = null;
    // A null provider or an element name it does not accept gives null.
    if (provider != null && provider.canLoad(settingElement.getName())) {
      loaded = provider.load(settingElement);
    }
    return loaded;
  }

  @NotNull
  protected abstract String getOldStyleToolPathName();

  @NotNull
  protected abstract String getConfigurationRootName();

  @Nullable
  protected abstract QualityToolConfigurationProvider<C> getConfigurationProvider();

  @Nullable
  protected abstract C loadLocal(Element settingElement);
}

/*
 * Application service that holds the local PHP_CodeSniffer settings, persisted under the
 * PhpCodeSniffer component in php.xml. The base manager does the loading and saving and calls the
 * overrides here for the tool name, the old-style path key, the XML root name, the optional remote
 * provider and the deserializer. Callers get the single instance through getInstance, which asks
 * the ServiceManager.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;
import com.jetbrains.php.tools.quality.QualityToolConfigurationProvider;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(
  name = "PhpCodeSniffer",
  storages = {
    @Storage("php.xml")
  }
)
public class PhpCSConfigurationManager extends QualityToolConfigurationManager<PhpCSConfiguration> {
  // Handed to the base class through getOldStyleToolPathName as the name of the old-style tool
  // path setting.
  private static final String PHP_CODE_SNIFFER_PATH = "phpCodeSnifferPath";
  private static final String CODE_SNIFFER = "Code Sniffer";
  private static final String ROOT_NAME = "phpcs_settings";

  // Same value as the field default of myMaxMessagesPerFile in PhpCSConfiguration.
  public static final int DEFAULT_MAX_MESSAGES_PER_FILE = 50;

  // Pseudo-standard that PhpCSConfiguration.getStandards always appends and setStandards drops, so
  // it never reaches the stored list.
  public static final String CUSTOM_CODING_STANDARD = "Custom";
  // Joins and splits the names in the single standards attribute, so a name that contains it would
  // read back as two names.
  public static final String STANDARDS_SEPARATOR = ";";

  public PhpCSConfigurationManager() {
  }

  public static PhpCSConfigurationManager getInstance() {
    return ServiceManager.getService(PhpCSConfigurationManager.class);
  }

  @NotNull
  @Override
  protected PhpCSConfiguration createLocalSettings() {
    return new PhpCSConfiguration();
  }

  @NotNull
  @Override
  protected String getQualityToolName() {
    return CODE_SNIFFER;
  }

  @NotNull
  @Override
  protected String getOldStyleToolPathName() {
    return PHP_CODE_SNIFFER_PATH;
  }

  @NotNull
  @Override
  protected String getConfigurationRootName() {
    return ROOT_NAME;
  }

  @Nullable
  @Override
  protected QualityToolConfigurationProvider<PhpCSConfiguration> getConfigurationProvider() {
    // Null when no provider extension is registered.
    return PhpCSConfigurationProvider.getInstances();
  }

  @Nullable
  @Override
  protected PhpCSConfiguration loadLocal(final Element elem) {
    // Builds the settings by matching the element's attributes to the Attribute-annotated getters
    // of PhpCSConfiguration.
    return (PhpCSConfiguration) XmlSerializer.deserialize(elem, PhpCSConfiguration.class);
  }
}

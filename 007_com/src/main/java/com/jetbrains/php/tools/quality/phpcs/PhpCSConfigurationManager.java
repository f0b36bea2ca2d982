/*
 * Application-level service that supplies PhpCS-specific values to the generic
 * QualityToolConfigurationManager and is stored in php.xml under PhpCodeSniffer. Its overrides
 * provide the default local settings, the tool name, the old-style path key, the XML root name,
 * the configuration provider, and XML loading for a local entry. The public static values are
 * shared with PhpCSConfiguration for its initial message limit and for its standards encoding.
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

@State(name = "PhpCodeSniffer", storages = {@Storage("php.xml")})
public class PhpCSConfigurationManager extends QualityToolConfigurationManager<PhpCSConfiguration> {

  private static final String PHP_CODE_SNIFFER_PATH = "phpCodeSnifferPath";
  private static final String CODE_SNIFFER = "Code Sniffer";
  private static final String ROOT_NAME = "phpcs_settings";

  // PhpCSConfiguration reads these three values for its default limit and when it joins, splits
  // and filters the standards list.
  public static int DEFAULT_MAX_MESSAGES_PER_FILE = 50;
  public static String CUSTOM_CODING_STANDARD = "Custom";
  public static String STANDARDS_SEPARATOR = ";";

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

  @Override
  protected @Nullable QualityToolConfigurationProvider<PhpCSConfiguration> getConfigurationProvider() {
    return PhpCSConfigurationProvider.getInstances();
  }

  @Override
  @Nullable
  protected PhpCSConfiguration loadLocal(Element element) {
    // Builds a new PhpCSConfiguration from the element's attributes using the annotated accessors;
    // fields that have no matching attribute keep their initial values.
    return XmlSerializer.deserialize(element, PhpCSConfiguration.class);
  }

}

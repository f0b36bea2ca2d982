/*
 * Application-level service that stores Code Sniffer configurations under the component name
 * PhpCodeSniffer in php.xml. The generic base manager does the storage work; these overrides
 * supply the tool name, the XML root name, the legacy path key, the tool type, the provider and
 * the factory for new local settings.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.tools.quality.QualityToolConfigurationBaseManager;
import com.jetbrains.php.tools.quality.QualityToolConfigurationProvider;
import com.jetbrains.php.tools.quality.QualityToolType;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "PhpCodeSniffer", storages = @Storage("php.xml"))
public class PhpCSConfigurationBaseManager extends QualityToolConfigurationBaseManager<PhpCSConfiguration> {
  private static final String PHP_CODE_SNIFFER_PATH = "phpCodeSnifferPath";
  private static final String CODE_SNIFFER = "Code Sniffer";
  private static final String ROOT_NAME = "phpcs_settings";

  /**
   * Looked up without a project, so every open project shares one instance.
   */
  public static PhpCSConfigurationBaseManager getInstance() {
    return ServiceManager.getService(PhpCSConfigurationBaseManager.class);
  }

  @NotNull
  protected PhpCSConfiguration createLocalSettings() {
    return new PhpCSConfiguration();
  }

  @NotNull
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
  protected QualityToolType<PhpCSConfiguration> getQualityToolType() {
    return PhpCSQualityToolType.INSTANCE;
  }

  @NotNull
  @Override
  protected String getConfigurationRootName() {
    return ROOT_NAME;
  }

  @Nullable
  protected QualityToolConfigurationProvider<PhpCSConfiguration> getConfigurationProvider() {
    return PhpCSConfigurationProvider.getInstances();
  }

  @Nullable
  @Override
  protected PhpCSConfiguration loadLocal(Element element) {
    // Maps the stored XML element onto a new PhpCSConfiguration using XmlSerializer's bean rules.
    return XmlSerializer.deserialize(element, PhpCSConfiguration.class);
  }
}

/*
 * Application-level service that stores Mess Detector configurations in php.xml under the
 * "MessDetector" state. It supplies the generic base manager with the tool name, the XML root
 * name, the key for the older single-path setting, the tool type and the configuration provider.
 * loadLocal turns stored XML back into a MessDetectorConfiguration.
 */
package com.jetbrains.php.tools.quality.messDetector;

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

@State(name = "MessDetector", storages = @Storage("php.xml"))
public class MessDetectorConfigurationBaseManager extends QualityToolConfigurationBaseManager<MessDetectorConfiguration> {
  private static final String MESS_DETECTOR_PATH = "messDetectorPath";
  private static final String MESS_DETECTOR = "Mess Detector";
  private static final String ROOT_NAME = "phpmd_settings";

  /**
   * Called without a project, so it returns the one application-wide service instance.
   */
  public static MessDetectorConfigurationBaseManager getInstance() {
    return ServiceManager.getService(MessDetectorConfigurationBaseManager.class);
  }

  @NotNull
  protected MessDetectorConfiguration createLocalSettings() {
    return new MessDetectorConfiguration();
  }

  @NotNull
  protected String getQualityToolName() {
    return MESS_DETECTOR;
  }

  @NotNull
  @Override
  protected String getOldStyleToolPathName() {
    return MESS_DETECTOR_PATH;
  }

  @NotNull
  @Override
  protected String getConfigurationRootName() {
    return ROOT_NAME;
  }

  @NotNull
  @Override
  protected QualityToolType<MessDetectorConfiguration> getQualityToolType() {
    return MessDetectorQualityToolType.INSTANCE;
  }

  @Nullable
  protected QualityToolConfigurationProvider<MessDetectorConfiguration> getConfigurationProvider() {
    return MessDetectorConfigurationProvider.getInstances();
  }

  /**
   * XmlSerializer maps the element's children onto the serializable fields of
   * MessDetectorConfiguration.
   */
  @Nullable
  @Override
  protected MessDetectorConfiguration loadLocal(Element state) {
    return XmlSerializer.deserialize(state, MessDetectorConfiguration.class);
  }

}

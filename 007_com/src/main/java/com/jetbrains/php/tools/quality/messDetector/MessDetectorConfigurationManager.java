/*
 * Supplies the Mess Detector specifics to the generic configuration manager: tool name, legacy
 * tool-path key, XML root element name, configuration provider, and how local entries are created
 * and read back. It is obtained through ServiceManager.getService without a project, so it is
 * application-level, and its state is persisted as component "MessDetector" in php.xml.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;
import com.jetbrains.php.tools.quality.QualityToolConfigurationProvider;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name= "MessDetector", storages = @Storage("php.xml"))
public class MessDetectorConfigurationManager extends QualityToolConfigurationManager<MessDetectorConfiguration> {

  /**
   * Key under which older settings stored a single tool path; the base class uses it when reading
   * settings in that form.
   */
  private static final String MESS_DETECTOR_PATH = "messDetectorPath";
  private static final String MESS_DETECTOR = "Mess Detector";
  private static final String ROOT_NAME = "phpmd_settings";

  /**
   * Per-file message cap of 50 used as the default for new settings.
   */
  public static int DEFAULT_MAX_MESSAGES_PER_FILE = 50;

  public static MessDetectorConfigurationManager getInstance() {
    return ServiceManager.getService(MessDetectorConfigurationManager.class);
  }

  @Override
  @NotNull
  protected MessDetectorConfiguration createLocalSettings() {
    final MessDetectorConfiguration configuration = new MessDetectorConfiguration();
    return configuration;
  }

  @Override
  @NotNull
  protected String getQualityToolName() {
    return MESS_DETECTOR;
  }

  @Override
  @NotNull
  protected String getOldStyleToolPathName() {
    return MESS_DETECTOR_PATH;
  }

  @Override
  @NotNull
  protected String getConfigurationRootName() {
    return ROOT_NAME;
  }

  @Override
  @Nullable
  protected QualityToolConfigurationProvider<MessDetectorConfiguration> getConfigurationProvider() {
    // May be null, which leaves only locally defined configurations available.
    return MessDetectorConfigurationProvider.getInstances();
  }

  @Override
  @Nullable
  protected MessDetectorConfiguration loadLocal(Element element) {
    // XmlSerializer maps the element's children onto the bean's properties; unknown elements are
    // ignored.
    return XmlSerializer.deserialize(element, MessDetectorConfiguration.class);
  }
}

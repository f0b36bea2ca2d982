/*
 * Application-level service holding the saved Mess Detector configurations and supplying the
 * tool-specific names and factories that the generic quality-tool manager needs. Fresh local
 * settings come from createLocalSettings, and stored settings are rebuilt by loadLocal through XML
 * deserialization.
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

/**
 * Persisted as the "MessDetector" component inside php.xml.
 */
@State(name = "MessDetector", storages = @Storage("php.xml"))
public class MessDetectorConfigurationManager extends QualityToolConfigurationManager<MessDetectorConfiguration> {
  /**
   * Setting name used by the older storage layout for the tool path, read by the base manager.
   */
  private static final String MESS_DETECTOR_PATH = "messDetectorPath";
  private static final String MESS_DETECTOR = "Mess Detector";
  private static final String ROOT_NAME = "phpmd_settings";
  /**
   * Default cap on the messages reported for one file.
   */
  public static final int DEFAULT_MAX_MESSAGES_PER_FILE = 50;

  public static MessDetectorConfigurationManager getInstance() {
    return ServiceManager.getService(MessDetectorConfigurationManager.class);
  }

  @NotNull
  @Override
  protected MessDetectorConfiguration createLocalSettings() {
    return new MessDetectorConfiguration();
  }


  @NotNull
  @Override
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

  @Nullable
  @Override
  protected QualityToolConfigurationProvider<MessDetectorConfiguration> getConfigurationProvider() {
    // May be null, so the base manager must cope with no extra configuration provider.
    return MessDetectorConfigurationProvider.getInstances();
  }

  @Nullable
  @Override
  protected MessDetectorConfiguration loadLocal(Element state) {
    // Builds a new configuration from the stored XML element and its serialized fields.
    return XmlSerializer.deserialize(state, MessDetectorConfiguration.class);
  }
}

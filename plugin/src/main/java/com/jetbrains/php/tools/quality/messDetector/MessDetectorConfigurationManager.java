/*
 * Manages mess detector settings at application and project level, saved as the "MessDetector"
 * state in php.xml in the application config directory. The constructor connects the base class to
 * a project-level MessDetectorConfigurationBaseManager when a project is given, and always to the
 * application-level one. The remaining overrides supply the tool-specific pieces the base class
 * asks for. These are the display name, the legacy tool-path key, the "phpmd_settings" root
 * element, the provider found at the extension point, and the creation and XML deserialization of
 * local configurations.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.components.ServiceManager;
import com.intellij.openapi.components.State;
import com.intellij.openapi.components.Storage;
import com.intellij.openapi.project.Project;
import com.intellij.util.xmlb.XmlSerializer;
import com.jetbrains.php.tools.quality.QualityToolConfiguration;
import com.jetbrains.php.tools.quality.QualityToolConfigurationManager;
import com.jetbrains.php.tools.quality.QualityToolConfigurationProvider;

import org.jdom.Element;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

@State(name = "MessDetector", storages = {@Storage(file = "$APP_CONFIG$/php.xml")})
public class MessDetectorConfigurationManager extends QualityToolConfigurationManager<MessDetectorConfiguration> {
  private static final String MESS_DETECTOR_PATH = "messDetectorPath";
  private static final String MESS_DETECTOR = "Mess Detector";
  private static final String ROOT_NAME = "phpmd_settings";

  // Public and non-final, so writes to it change the default that MessDetectorConfiguration reads
  // when a new instance is created.
  public static int DEFAULT_MAX_MESSAGES_PER_FILE = 50;

  public MessDetectorConfigurationManager(@Nullable Project project) {
    super(project);
    // When project is null, only the application-level manager is set.
    if (project != null) myProjectManager = project.getService(MessDetectorConfigurationBaseManager.class);
    myApplicationManager = ApplicationManager.getApplication().getService(MessDetectorConfigurationBaseManager.class);
  }

  // Returns the application-level service, the one the provider asks for its local settings.
  public static MessDetectorConfigurationManager getInstance() {
    return ServiceManager.getService(MessDetectorConfigurationManager.class);
  }

  public static MessDetectorConfigurationManager getInstance(@NotNull Project project) {
    return project.getService(MessDetectorConfigurationManager.class);
  }

  @NotNull
  protected MessDetectorConfiguration createLocalConfiguration() {
    return new MessDetectorConfiguration();
  }

  @Override
  @NotNull
  public String getQualityToolName() {
    return MESS_DETECTOR;
  }

  @NotNull
  protected String getOldStyleToolPathName() {
    return MESS_DETECTOR_PATH;
  }

  @NotNull
  protected String getConfigurationRootName() {
    return ROOT_NAME;
  }

  @Nullable
  protected QualityToolConfigurationProvider<MessDetectorConfiguration> getConfigurationProvider() {
    // Null when no provider extension is registered.
    return MessDetectorConfigurationProvider.getInstances();
  }

  @Nullable
  protected MessDetectorConfiguration loadLocal(Element parent) {
    // Builds a new MessDetectorConfiguration from the element, filling the fields bound to the
    // tool_path, max_messages_per_file and timeout attributes.
    return XmlSerializer.deserialize(parent, MessDetectorConfiguration.class);
  }

  @NotNull
  protected QualityToolConfiguration createLocalSettings() {
    // Both creation hooks return the same kind of fresh default object.
    return createLocalConfiguration();
  }
}

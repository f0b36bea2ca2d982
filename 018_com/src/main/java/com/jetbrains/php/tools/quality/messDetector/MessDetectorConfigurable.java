/*
 * Configures PHP Mess Detector by passing its local configuration and project blacklist to the
 * shared quality-tool settings page, and by supplying the tool's names and its checks on output
 * and files.
 */
package com.jetbrains.php.tools.quality.messDetector;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.config.PhpProjectConfigurableMarker;
import com.jetbrains.php.tools.quality.QualityToolConfigurable;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class MessDetectorConfigurable extends QualityToolConfigurable implements PhpProjectConfigurableMarker {
  public MessDetectorConfigurable(Project project) {
    super(MessDetectorLocalConfiguration.getInstance(), MessDetectorBlackList.getInstance(project));
  }

  @Override
  protected String getToolName() {
    return "PHP Mess Detector";
  }

  @Override
  protected String getToolLauncherName() {
    return "phpmd";  
  }

  @Override
  protected boolean isValidMessage(String message) {
    // Tool output is accepted only when it begins with "PHPMD", and the check is case-sensitive.
    return message.startsWith("PHPMD");
  }

  @Override
  protected boolean isValidToolFile(VirtualFile file) {
    // Matches on the start of the file name, so both "phpmd" and "phpmd.bat" are accepted.
    return file.getName().startsWith("phpmd");
  }
  
  @NotNull
  public String getId() {
    // The fully qualified class name serves as a unique settings id.
    return MessDetectorConfigurable.class.getName();
  }

  @Nls
  public String getDisplayName() {
    return "Mess Detector";
  }

  @Nullable
  public String getHelpTopic() {
    return null;
  }
}

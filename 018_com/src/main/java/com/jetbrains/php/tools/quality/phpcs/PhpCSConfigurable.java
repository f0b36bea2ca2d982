/*
 * Supplies the PHP Code Sniffer settings page by plugging the shared local configuration and the
 * project's blacklist into the generic quality tool page, together with this tool's names, help
 * topic and the checks used to accept a tool executable.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.jetbrains.php.tools.quality.QualityToolConfigurable;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpCSConfigurable extends QualityToolConfigurable {

  public PhpCSConfigurable(final Project project) {
    super(PhpCSLocalConfiguration.getInstance(), PhpCSBlackList.getInstance(project));
  }

  @Nls
  public String getDisplayName() {
    return "Code Sniffer";
  }

  public String getHelpTopic() {
    return "reference.settings.php.codesniffer";
  }

  @NotNull
  public String getId() {
    final String name = PhpCSConfigurable.class.getName();
    assert name != null;
    return name;
  }

  protected String getToolName() {
    return "PHP Code Sniffer";
  }

  protected String getToolLauncherName() {
    return "phpcs";
  }

  /**
   * Output counts as coming from phpcs only if it mentions "PHP_CodeSniffer".
   */
  protected boolean isValidMessage(final String message) {
    return message.contains("PHP_CodeSniffer");
  }

  /**
   * Accepts any file name with the prefix "phpcs", so both "phpcs" and "phpcs.bat" pass.
   */
  protected boolean isValidToolFile(final VirtualFile file) {
    return file.getName().startsWith("phpcs");
  }
}

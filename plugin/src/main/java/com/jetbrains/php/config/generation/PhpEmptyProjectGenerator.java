/*
 * Describes the empty PHP project in the wizard: its name, description and help id from the
 * bundle, its icon, and a peer with no inputs. generateProject does nothing, so the new project
 * stays empty.
 */
package com.jetbrains.php.config.generation;

import com.intellij.ide.util.projectWizard.WebProjectTemplate;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.ProjectGeneratorPeer;
import com.intellij.util.PlatformUtils;
import com.jetbrains.php.PhpBundle;

import icons.PhpIcons;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpEmptyProjectGenerator extends WebProjectTemplate<Object> {

  @Override
  @Nls
  @NotNull
  public String getName() {
    return PhpBundle.message("php.empty.project.generator.name");
  }

  @Override
  public String getDescription() {
    return PhpBundle.message("php.empty.project.generator.description");
  }

  @Override
  public Icon getIcon() {
    return PhpIcons.PhpProject;
  }

  @Override
  public boolean isPrimaryGenerator() {
    // Marked as the primary generator only when running in PhpStorm.
    return PlatformUtils.isPhpStorm();
  }

  /**
   * No files are written under baseDir and the module is left unchanged; the settings object
   * carries no data.
   */
  @Override
  public void generateProject(@NotNull final Project project, @NotNull final VirtualFile baseDir, @NotNull Object settings, @NotNull Module module) {
    // nothing to do
  }

  @Override
  public @NotNull ProjectGeneratorPeer<Object> createPeer() {
    // A new peer on each call, offering an empty panel and no validation.
    return new PhpEmptyProjectPeer();
  }

  @NonNls
  @Override
  public @Nullable String getHelpId() {
    return "php.empty.project.generator.dialog";
  }
}

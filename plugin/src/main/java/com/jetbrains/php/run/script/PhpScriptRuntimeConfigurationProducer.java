/*
 * Creates and finds PHP script run configurations for the file behind a caret or selection. A
 * location qualifies only if it is a PSI location in a PHP-typed file that is either a scratch
 * file or inside a project content root. A new configuration is cloned from the template, given
 * the file's presentable path and named by the configuration's own suggestion. When looking for an
 * existing configuration, the first PHP script configuration whose stored path resolves to the
 * same file path is reused. The last file examined is kept and reported as the source element.
 */
package com.jetbrains.php.run.script;

import com.intellij.execution.Location;
import com.intellij.execution.PsiLocation;
import com.intellij.execution.RunnerAndConfigurationSettings;
import com.intellij.execution.actions.ConfigurationContext;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.junit.RuntimeConfigurationProducer;
import com.intellij.ide.scratch.ScratchFileType;
import com.intellij.openapi.fileTypes.FileTypeManager;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.PhpFileType;

import org.jetbrains.annotations.NotNull;

public class PhpScriptRuntimeConfigurationProducer extends RuntimeConfigurationProducer implements Cloneable {

  /**
   * Holds the containing file of the most recent location that passed the PHP type check,
   * including one later rejected by the root check.
   */
  private PsiFile myFile;

  public PhpScriptRuntimeConfigurationProducer() {
    super(PhpScriptRunConfigurationType.getInstance());
  }

  /**
   * Returns null until createConfigurationByElement has accepted a PHP file.
   */
  public PsiElement getSourceElement() {
    return myFile;
  }

  protected RunnerAndConfigurationSettings createConfigurationByElement(final Location location, final ConfigurationContext context) {
    if (!(location instanceof PsiLocation)) return null;
    PsiElement element = location.getPsiElement();
    if (element.getContainingFile() == null) return null;
    VirtualFile file = element.getContainingFile().getVirtualFile();
    // Files with no virtual file, such as in-memory ones, and files not of PHP type produce no
    // configuration.
    if (file == null || !FileTypeManager.getInstance().isFileOfType(file, PhpFileType.INSTANCE)) return null;

    myFile = element.getContainingFile();

    // Scratch files live outside project content roots, so they skip the root check; any other file
    // outside every content root gets no configuration, even though myFile has already been set above.
    if (!FileTypeManager.getInstance().isFileOfType(file, ScratchFileType.INSTANCE)) {
      VirtualFile root = ProjectRootManager.getInstance(element.getProject()).getFileIndex().getContentRootForFile(file);
      if (root == null) return null;
    }

    // The copy starts from the template's settings; only the script path and the name are changed
    // afterwards.
    RunnerAndConfigurationSettings settings = cloneTemplateConfiguration(location.getProject(), context);
    PhpScriptRunConfiguration runConfiguration = (PhpScriptRunConfiguration)settings.getConfiguration();
    PhpScriptRunConfiguration.Settings params = runConfiguration.getSettings();
    params.setPath(file.getPresentableUrl());
    // The name is set after the path, from the configuration's own suggestion.
    settings.setName(runConfiguration.suggestedName());
    return settings;
  }

  public int compareTo(final Object o) {
    // Returns -1 whatever the argument is.
    return -1;
  }

  @Override
  protected RunnerAndConfigurationSettings findExistingByElement(Location location,
                                                                 @NotNull RunnerAndConfigurationSettings[] existingConfigurations,
                                                                 ConfigurationContext context) {
    PsiElement anchor = location.getPsiElement();
    PsiFile containingFile = anchor.getContainingFile();
    VirtualFile containingVirtualFile = containingFile.getVirtualFile();
    if (containingVirtualFile == null || !FileTypeManager.getInstance().isFileOfType(containingVirtualFile, PhpFileType.INSTANCE)) {
      return null;
    }

    for (RunnerAndConfigurationSettings settings : existingConfigurations) {
      final RunConfiguration configuration = settings.getConfiguration();
      if (!(configuration instanceof PhpScriptRunConfiguration)) {
        continue;
      }
      final PhpScriptRunConfiguration localRunConfiguration = (PhpScriptRunConfiguration)configuration;
      final PhpScriptRunConfiguration.Settings params = localRunConfiguration.getSettings();
      final String path = params.getPath();
      // Configurations with no stored path are skipped.
      if (path != null) {
        VirtualFile configurationFile = LocalFileSystem.getInstance().findFileByPath(path);
        // Configurations whose path no longer resolves to a file are skipped. Matching compares
        // the two file paths exactly, and the first match in array order is returned.
        if (configurationFile != null && containingVirtualFile.getPath().equals(configurationFile.getPath())) {
          return settings;
        }
      }
    }
    return null;
  }
}

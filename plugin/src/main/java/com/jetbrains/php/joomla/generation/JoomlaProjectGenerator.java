/*
 * Creates new Joomla extension projects from the wizard. generateProject stores the chosen Joomla
 * settings at once. After the project is initialized, it uses internal file templates inside a
 * write action to create a PHP script and an XML manifest, both named after the base directory,
 * and then opens the PHP file in the editor. Creation failures are shown in an error dialog and
 * leave nothing opened.
 */
package com.jetbrains.php.joomla.generation;

import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.FileTemplateUtil;
import com.intellij.ide.util.projectWizard.WebProjectTemplate;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.startup.StartupManager;
import com.intellij.openapi.ui.Messages;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.PlatformUtils;
import com.jetbrains.php.joomla.JoomlaBundle;
import com.jetbrains.php.joomla.settings.JoomlaDataService;

import java.io.File;
import java.util.Properties;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JoomlaProjectGenerator extends WebProjectTemplate<JoomlaProjectGeneratorSettings> {

  private static final String INTERNAL_TEMPLATE_JOOMLA_PHP_FILE = "Joomla Extension Script";
  private static final String INTERNAL_TEMPLATE_JOOMLA_XML_FILE = "Joomla Extension Manifest";
  private static final String EXT_NAME_PROPERTY = "EXT_NAME";

  @Override
  public
  @Nls
  @NotNull
  String getName() {
    // The name and the description use the same bundle message.
    return JoomlaBundle.message("joomla.plugin");
  }

  @Override
  public String getDescription() {
    return JoomlaBundle.message("joomla.plugin");
  }

  @Override
  public boolean isPrimaryGenerator() {
    // Marked as the primary generator only when running in PhpStorm.
    return PlatformUtils.isPhpStorm();
  }

  @Override
  public void generateProject(@NotNull final Project project, @NotNull final VirtualFile baseDir, @NotNull JoomlaProjectGeneratorSettings settings, @NotNull Module module) {
    JoomlaDataService joomlaDataService = JoomlaDataService.getInstance(project);
    joomlaDataService.setState(settings.getJoomlaState());

    final String directoryName = baseDir.getName();

    final Runnable generate = new Runnable() {
      @Override
      public void run() {
        // Ref carries the created file name out of the write action. It stays null if creation
        // threw or no PSI directory was found, and then no file is opened.
        final Ref<String> mainFileName = new Ref<String>();
        ApplicationManager.getApplication().runWriteAction(new Runnable() {
          @Override
          public void run() {
            try {
              String fileName = generateFiles(directoryName, baseDir, project);
              mainFileName.set(fileName);
            } catch (Exception e) {
              Messages.showErrorDialog(project,
                  JoomlaBundle.message("joomla.error.creating.joomla.plugin.0", e.getMessage()), JoomlaBundle.message("joomla.create.joomla.plugin"));
            }
            // This runs after the try block, so the directory is refreshed recursively and
            // synchronously even when creation failed.
            baseDir.refresh(false, true);
          }
        });

        if (!mainFileName.isNull()) {
          baseDir.getFileSystem().refresh(false);
          openFilesInEditor(project, baseDir, mainFileName.get());
        }
      }
    };

    StartupManager.getInstance(project).runWhenProjectIsInitialized(generate);
  }

  private static void openFilesInEditor(Project project, VirtualFile baseDir, String... fileNames) {
    if (baseDir == null) return;
    PsiDirectory psiBaseDir = PsiManager.getInstance(project).findDirectory(baseDir);
    if (psiBaseDir == null) return;
    for (String fileName : fileNames) {
      PsiFile psiFile = psiBaseDir.findFile(fileName);
      if (psiFile != null) {
        // Only the last file asks for focus, so with several files the final one ends up active.
        psiFile.navigate(fileName == fileNames[fileNames.length - 1]);
      }
    }
  }

  private
  @Nullable
  static String generateFiles(String directoryName, VirtualFile contentRoot, Project project) throws Exception {
    PsiDirectory psiDirectory = PsiManager.getInstance(project).findDirectory(contentRoot);
    if (psiDirectory == null) return null;

    String phpFileName = directoryName + ".php";
    String xmlFileName = directoryName + ".xml";
    final File targetFile = new File(contentRoot.getPath(), phpFileName);
    // If the script already exists, nothing is created, not even the manifest, and its name is
    // still returned so that it gets opened.
    if (targetFile.exists()) return targetFile.getName();

    FileTemplateManager manager = FileTemplateManager.getInstance(project);
    FileTemplate phpTemplate = manager.getInternalTemplate(INTERNAL_TEMPLATE_JOOMLA_PHP_FILE);
    FileTemplate xmlTemplate = manager.getInternalTemplate(INTERNAL_TEMPLATE_JOOMLA_XML_FILE);
    Properties properties = manager.getDefaultProperties();

    // The directory name is used unchanged as EXT_NAME. For a directory named mod_hello, the
    // templates receive EXT_NAME = mod_hello and produce mod_hello.php and mod_hello.xml.
    String improvedPluginName = directoryName;
    properties.setProperty(EXT_NAME_PROPERTY, improvedPluginName);

    FileTemplateUtil.createFromTemplate(phpTemplate, phpFileName, properties, psiDirectory, null);
    FileTemplateUtil.createFromTemplate(xmlTemplate, xmlFileName, properties, psiDirectory, null);

    // Returns the PHP script name, which is the only file opened afterwards.
    return targetFile.getName();
  }

  @Override
  public
  @NotNull
  GeneratorPeer<JoomlaProjectGeneratorSettings> createPeer() {
    return new JoomlaProjectPeer();
  }
}

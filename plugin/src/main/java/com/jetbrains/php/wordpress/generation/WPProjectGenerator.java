/*
 * Creates a WordPress plugin project: the wizard form's settings are saved to WPDataService, and a
 * main plugin PHP file is then generated from an internal file template and opened. The file name
 * and the plugin title are both derived from the project directory name. The name becomes
 * hyphenated and lowercase at word breaks, and the title becomes space-separated and capitalised.
 * File creation is deferred until the project is initialised, runs inside a write action, and
 * reports failures in an error dialog.
 */
package com.jetbrains.php.wordpress.generation;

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
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.util.text.Strings;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.platform.ProjectGeneratorPeer;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.wordpress.WPBundle;
import com.jetbrains.php.wordpress.settings.WPDataService;

import icons.WordPressIcons;

import java.io.File;
import java.util.Properties;

import javax.swing.Icon;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static java.lang.Character.isDigit;
import static java.lang.Character.isLetterOrDigit;
import static java.lang.Character.isLowerCase;
import static java.lang.Character.isUpperCase;
import static java.lang.Character.toLowerCase;
import static java.lang.Character.toUpperCase;

public class WPProjectGenerator extends WebProjectTemplate<WPProjectGeneratorSettings> {
  private static final String INTERNAL_TEMPLATE_WORD_PRESS_MAIN_PLUGIN_FILE = "WordPress Main Plugin File";
  private static final String PLUGIN_NAME_PROPERTY = "PLUGIN_NAME";

  @Override
  public String getId() {
    return "WordPress";
  }

  @Nls
  @NotNull
  @Override
  public String getName() {
    return WPBundle.message("wp.wordpress.plugin");
  }

  @Override
  public String getDescription() {
    return WPBundle.message("wp.wordpress.plugin");
  }

  @Override
  public Icon getIcon() {
    return WordPressIcons.WordPress;
  }

  @NotNull
  @Override
  public ProjectGeneratorPeer<WPProjectGeneratorSettings> createPeer() {
    return new WPProjectPeer();
  }

  /**
   * The settings state is stored right away, but file generation waits for project initialisation.
   * The Ref carries the created file name out of the write action, and the file is opened only if
   * a name was recorded. If creation failed or no PSI directory exists, the editor step is
   * skipped, but baseDir is still refreshed synchronously and recursively.
   */
  @Override
  public void generateProject(@NotNull final Project project,
                              @NotNull final VirtualFile baseDir,
                              @NotNull WPProjectGeneratorSettings settings,
                              @NotNull Module module) {
    final WPDataService dataService = WPDataService.getInstance(project);
    dataService.setState(settings.getWPState());
    final String directoryName = baseDir.getName();
    StartupManager.getInstance(project).runWhenProjectIsInitialized(() -> {
      Ref<String> mainFileName = new Ref<>();

      ApplicationManager.getApplication().runWriteAction(() -> {
        try {
          String fileName = generateMainFile(directoryName, baseDir, project);
          mainFileName.set(fileName);
        }
        catch (Exception e) {
          Messages.showErrorDialog(project, WPBundle.message("wp.error.creating.wordpress.plugin.0", e.getMessage()),
                                   WPBundle.message("wp.create.wordpress.plugin"));
        }
        baseDir.refresh(false, true);
      });

      if (!mainFileName.isNull()) {
        baseDir.getFileSystem().refresh(false);
        openFilesInEditor(project, baseDir, mainFileName.get());
      }
    });
  }

  private static void openFilesInEditor(Project project, VirtualFile baseDir, String... fileNames) {
    if (baseDir == null) return;
    PsiDirectory psiBaseDir = PsiManager.getInstance(project).findDirectory(baseDir);
    if (psiBaseDir != null) {
      for (String fileName : fileNames) {
        PsiFile psiFile = psiBaseDir.findFile(fileName);
        if (psiFile != null) {
          // auto focus only the last file in list
          psiFile.navigate(Strings.areSameInstance(fileName, fileNames[fileNames.length - 1]));
        }
      }
    }

  }

  /**
   * Returns null when the content root has no PSI directory. An existing file with the derived
   * name is reused without being regenerated, so its name is still returned and the file is
   * opened. Otherwise the internal template is filled with the default properties plus
   * PLUGIN_NAME, set to the derived title.
   */
  @Nullable
  private static String generateMainFile(String directoryName, VirtualFile contentRoot, Project project) throws Exception {
    final PsiDirectory psiDirectory = PsiManager.getInstance(project).findDirectory(contentRoot);
    if (psiDirectory == null) return null;
    final String fileName = getMainFileName(directoryName);
    final File targetFile = new File(contentRoot.getPath(), fileName);
    if (targetFile.exists()) return targetFile.getName();

    final FileTemplateManager manager = FileTemplateManager.getInstance(project);
    final FileTemplate template = manager.getInternalTemplate(INTERNAL_TEMPLATE_WORD_PRESS_MAIN_PLUGIN_FILE);
    final Properties properties = manager.getDefaultProperties();
    final String improvedPluginName = getPluginTitle(directoryName);
    properties.setProperty(PLUGIN_NAME_PROPERTY, improvedPluginName);
    FileTemplateUtil.createFromTemplate(template, fileName, properties, psiDirectory, null);
    return targetFile.getName();
  }

  /**
   * Keeps letters and digits and turns a non-alphanumeric character into '-'. A letter after '-'
   * is lowercased, and an uppercase letter following a lowercase letter or digit becomes '-' plus
   * its lowercase form. The first character's case is kept. A non-alphanumeric character directly
   * after a hyphen is appended unchanged. For example, "MyPlugin" gives "My-plugin" and "v2Beta"
   * gives "v2-beta", each followed by '.' and the PHP default extension. An empty name returns ""
   * with no extension.
   */
  private static String getMainFileName(String directoryName) {
    if (StringUtil.isEmpty(directoryName)) return "";
    StringBuilder sb = new StringBuilder(2 * directoryName.length());
    boolean wasLowercaseLetter = false;
    boolean wasHyphen = false;
    for (char c : directoryName.toCharArray()) {
      if (isLetterOrDigit(c) || wasHyphen) {
        if (isDigit(c)) {
          sb.append(c);
          wasHyphen = false;
          wasLowercaseLetter = true;
        }
        else {
          if (wasHyphen) {
            c = toLowerCase(c);
          }
          if (!wasHyphen && wasLowercaseLetter && isUpperCase(c)) {
            sb.append('-').append(toLowerCase(c));
            wasHyphen = false;
            wasLowercaseLetter = false;
          }
          else {
            sb.append(c);
            wasHyphen = false;
            wasLowercaseLetter = isLowerCase(c);
          }
        }
      }
      else {
        sb.append('-');
        wasHyphen = true;
        wasLowercaseLetter = false;
      }
    }
    sb.append('.').append(PhpFileType.INSTANCE.getDefaultExtension());
    return sb.toString();
  }

  /**
   * Mirrors getMainFileName but uses spaces and uppercases the letter after a space. Unlike the
   * file name, a digit does not count as lowercase, so "v2Beta" gets no space before 'B'. For
   * example, "my-plugin" becomes "my Plugin" and "MyPlugin" becomes "My Plugin" before
   * StringUtil.wordsToBeginFromUpperCase adjusts the capitalisation of each word.
   */
  private static String getPluginTitle(String name) {
    if (StringUtil.isEmpty(name)) return "";

    StringBuilder sb = new StringBuilder(2 * name.length());
    boolean wasLowercaseLetter = false;
    boolean wasSpace = false;
    for (char c : name.toCharArray()) {
      if (isLetterOrDigit(c) || wasSpace) {
        if (isDigit(c)) {
          sb.append(c);
          wasSpace = false;
          wasLowercaseLetter = false;
        }
        else {
          if (wasSpace) {
            c = toUpperCase(c);
          }

          if (wasLowercaseLetter && isUpperCase(c)) {
            sb.append(' ').append(c);
            wasSpace = false;
            wasLowercaseLetter = false;
          }
          else {
            sb.append(c);
            wasSpace = false;
            wasLowercaseLetter = isLowerCase(c);
          }
        }
      }
      else {
        sb.append(' ');
        wasSpace = true;
        wasLowercaseLetter = false;
      }
    }

    return StringUtil.wordsToBeginFromUpperCase(sb.toString());
  }
}

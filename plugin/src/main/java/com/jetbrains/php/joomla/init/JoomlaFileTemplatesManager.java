/*
 * Prepares four PHP doc-comment templates in the constructor and, when Joomla support is switched
 * on, offers through a notification to install them into the project's Includes templates.
 * offerJoomlaFileTemplates reacts only to the off-to-on transition and gives the notification a
 * Set action that calls setFileTemplates. setFileTemplates moves the manager to the project
 * scheme, uses isNew to drop existing Includes whose names match the prepared templates, and
 * appends the prepared ones. The prepared list is built once per instance and shared by
 * setFileTemplates and isNew.
 */
package com.jetbrains.php.joomla.init;

import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.fileTemplates.impl.CustomFileTemplate;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.joomla.JoomlaBundle;
import com.jetbrains.php.joomla.JoomlaUtil;
import com.jetbrains.php.joomla.settings.JoomlaDataService;

import java.util.Arrays;
import java.util.List;
import java.util.function.Function;

import org.jetbrains.annotations.NotNull;

public class JoomlaFileTemplatesManager {

  /**
   * Built once in the constructor. The same template objects are appended each time
   * setFileTemplates runs, and their names decide which existing Includes get replaced.
   */
  private final List<FileTemplate> myJoomlaCustomCodeTemplates;
  private final Project myProject;

  public JoomlaFileTemplatesManager(Project project) {
    final CustomFileTemplate customFileTemplate = new CustomFileTemplate("PHP File Header", "php");
    customFileTemplate.setText("/**\n" +
                               " * @package     ${NAMESPACE}\n" +
                               " * @subpackage  \n" +
                               " *\n" +
                               " * @copyright   A copyright\n" +
                               " * @license     A \"Slug\" license name e.g. GPL2\n" +
                               " */");

    final CustomFileTemplate customClassDocTemplate = new CustomFileTemplate("PHP Class Doc Comment", "php");
    // The literal text "version" is concatenated after the @since tag in the class, field and
    // function templates.
    final String version = "version";
    customClassDocTemplate.setText("/**\n" +
                                   " * @package     ${NAMESPACE}\n" +
                                   " *\n" +
                                   " * @since " + version + "\n" +
                                   " */");

    final CustomFileTemplate customFieldDocComment = new CustomFileTemplate("PHP Field Doc Comment", "php");
    customFieldDocComment.setText("/**\n" +
                                  " * @var ${TYPE_HINT}\n" +
                                  " * @since " + version + "\n" +
                                  " */\n");

    final CustomFileTemplate customMethodDocBlock = new CustomFileTemplate("PHP Function Doc Comment", "php");
    // Lines starting with # are template directives, so the @return line is emitted only when
    // TYPE_HINT is not "void".
    customMethodDocBlock.setText("/**\n" +
                                 "${PARAM_DOC}\n" +
                                 "*\n" +
                                 "#if (${TYPE_HINT} != \"void\") * @return ${TYPE_HINT}\n" +
                                 "#end\n" +
                                 "*\n" +
                                 "* @since " + version + "\n" +
                                 "${THROWS_DOC}\n" +
                                 "*/\n");

    myJoomlaCustomCodeTemplates = ContainerUtil.newArrayList(customFileTemplate,
                                                             customClassDocTemplate,
                                                             customFieldDocComment,
                                                             customMethodDocBlock);
    myProject = project;
  }

  public void offerJoomlaFileTemplates(JoomlaDataService.State newState, JoomlaDataService.State oldState) {
    if (newState.isEnabled() && !oldState.isEnabled()) {
      final FileTemplateManager manager = FileTemplateManager.getInstance(myProject);
      // No offer is shown when the current scheme already is the project scheme; the template
      // contents themselves are not compared.
      if (manager.getCurrentScheme().equals(manager.getProjectScheme())) {
        return;
      }

      Function<Notification, AnAction> setAction = notification -> {
        return new AnAction("Set") {
          @Override
          public void actionPerformed(@NotNull AnActionEvent e) {
            // Runs only when the user clicks Set, and then expires the notification.
            setFileTemplates(myProject);
            notification.expire();
          }
        };
      };
      JoomlaUtil.notifyGlobally(myProject, JoomlaBundle.message("joomla.plugin.title"), JoomlaBundle.message("joomla.offer.docblock.fileTemplate"), NotificationType.INFORMATION,
                                setAction);
    }
  }

  public void setFileTemplates(Project project) {
    final FileTemplateManager fileTemplateManager = FileTemplateManager.getInstance(project);

    // Switching first makes the following reads and writes of Includes go to the project scheme
    // instead of the previously current one.
    fileTemplateManager.setCurrentScheme(fileTemplateManager.getProjectScheme());

    @NotNull List<FileTemplate> templates =
      Arrays.asList(FileTemplateManager.getInstance(project).getTemplates("Includes"));

    // Example: if Includes holds PHP File Header and a user template Foo, only Foo is kept here,
    // and the append below yields five entries. The Joomla versions therefore replace same-named
    // templates instead of duplicating them.
    final List<FileTemplate> allTemplates =
      ContainerUtil.filter(templates, template -> !isNew(template));
    allTemplates.addAll(myJoomlaCustomCodeTemplates);
    FileTemplateManager.getInstance(project).setTemplates("Includes", allTemplates);
  }

  /**
   * Matches by exact, case-sensitive name against the four prepared templates.
   */
  public boolean isNew(FileTemplate template) {
    for (FileTemplate it : myJoomlaCustomCodeTemplates) {
      if (template.getName().equals(it.getName())) {
        return true;
      }
    }

    return false;
  }
}

/*
 * Decides whether a project looks like Joomla code and, if so, offers to turn on the Joomla
 * integration. offerIntegrationSetup tests for an extension manifest in the base directory and for
 * the _JEXEC constant, then picks the matching message. It posts a notification with two actions.
 * One opens the Joomla settings with integration pre-checked, and the other stores the do-not-ask
 * flag. Both actions expire the notification.
 */
package com.jetbrains.php.joomla.init;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.fileTypes.StdFileTypes;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.xml.XmlFile;
import com.intellij.psi.xml.XmlTag;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.joomla.JoomlaBundle;
import com.jetbrains.php.joomla.JoomlaUtil;
import com.jetbrains.php.joomla.settings.JoomlaConfigurable;
import com.jetbrains.php.joomla.settings.JoomlaDataService;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.ui.PhpUiUtil;

import java.util.Collection;
import java.util.function.Function;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JoomlaDetectionManager {
  /**
   * Hyperlink descriptions passed as arguments to the popup messages.
   */
  @NonNls private static final String ENABLE_SUPPORT_DESCRIPTION = "enableSupport";
  @NonNls private static final String DO_NOT_ASK_AGAIN_DESCRIPTION = "doNotAskAgain";

  public static final String EXTENSION_TAG = "extension";
  public static final String JEXEC_CONSTANT ="_JEXEC";

  private JoomlaDetectionManager() {
  }

  public static void offerIntegrationSetup(Project project) {
    if (project == null || project.isDefault()) {
      return;
    }
    JoomlaDataService dataService = JoomlaDataService.getInstance(project);
    // Once integration is on or the user declined, no detection work runs.
    if (dataService.isEnabled() || dataService.doNotAskAgain()) {
      return;
    }

    VirtualFile baseDir = project.getBaseDir();
    String message = null;

    Function<Notification, AnAction> enableAction = notification -> new AnAction("Enable Support") {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        // The anonymous subclass overrides reset so the settings dialog opens with the integration
        // checkbox already ticked.
        PhpUiUtil.editConfigurable(project, new JoomlaConfigurable(project) {
          @Override
          public void reset() {
            myEnableJoomlaIntegrationJBCheckBox.setSelected(true);
            updateSettingsPanelEnabled();
          }
        });
        notification.expire();
      }
    };

    Function<Notification, AnAction> doNotAskAgain = notification -> new AnAction("Do not ask again") {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        JoomlaDataService.getInstance(project).setDoNotAskAgain(true);
        notification.expire();
      }
    };

    if (isJoomlaExtension(project, baseDir)) {
      message = JoomlaBundle.message("joomla.set.up.integration.popup.extension", ENABLE_SUPPORT_DESCRIPTION, DO_NOT_ASK_AGAIN_DESCRIPTION);
    }

    // Checked after the extension test, so when both match, the framework message wins.
    if (isJoomlaFramework(project)) {
      message = JoomlaBundle.message("joomla.set.up.integration.popup.framework", ENABLE_SUPPORT_DESCRIPTION, DO_NOT_ASK_AGAIN_DESCRIPTION);
    }

    if (message != null) {
      JoomlaUtil.notifyGlobally(project,
                                JoomlaBundle.message("joomla.plugin.title"),
                                message,
                                NotificationType.INFORMATION, enableAction, doNotAskAgain);
    }
  }

  /**
   * Every _JEXEC constant that has a value must have the exact text 1, and at least one constant
   * must exist. Example: values 1 and none give true; values 1 and '1' give false, as the quoted
   * text differs; no constants give false.
   */
  public static boolean isJoomlaFramework(Project project) {
    PhpIndex instance = PhpIndex.getInstance(project);
    Collection<Constant> constantsByName = instance.getConstantsByName(JEXEC_CONSTANT);
    for (Constant it : constantsByName) {
      PsiElement itValue = it.getValue();
      if (itValue != null) {
        if (!itValue.getText().equals("1")) return false;
      }
    }
    return constantsByName.size() > 0;
  }

  /**
   * Only the first XML child of the base directory, in getChildren order, is examined, and its
   * answer is returned even if a later XML file is a manifest. Subdirectories are not searched.
   */
  public static boolean isJoomlaExtension(Project project, @Nullable VirtualFile baseDir) {
    if (baseDir == null) return false;
    VirtualFile[] children = baseDir.getChildren();

    for (VirtualFile it : children) {
      if (it.getFileType().equals(StdFileTypes.XML)) {
        return isJoomlaManifest(project, it);
      }
    }
    return false;
  }

  private static boolean isJoomlaManifest(Project project, VirtualFile vf) {
    PsiFile psifile = PsiManager.getInstance(project).findFile(vf);
    if (psifile instanceof XmlFile) {
      XmlFile xmlFile = (XmlFile)psifile;
      XmlTag rootTag = xmlFile.getRootTag();
      // A manifest is an XML file whose root tag is named extension.
      return rootTag != null && EXTENSION_TAG.equals(rootTag.getName());
    }
    return false;
  }
}

/*
 * Decides whether an opened project looks like Joomla code and, if so, shows a notification
 * offering to enable integration. The per-project JoomlaDataService flags are checked first, then
 * the base directory is probed for an extension manifest and the PHP index for a _JEXEC constant.
 * The notification's two hyperlinks carry fixed descriptions that the listener matches, either
 * opening the settings with integration pre-ticked or storing the refusal in the same data
 * service.
 */
package com.jetbrains.php.joomla.init;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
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

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class JoomlaDetectionManager {
  /**
   * Passed into the bundle message as the link descriptions and compared again in the listener, so
   * both uses must stay identical.
   */
  @NonNls private static final String ENABLE_SUPPORT_DESCRIPTION = "enableSupport";
  @NonNls private static final String DO_NOT_ASK_AGAIN_DESCRIPTION = "doNotAskAgain";
  public static final String EXTENSION_TAG = "extension";
  public static final String JEXEC_CONSTANT = "_JEXEC";

  private JoomlaDetectionManager() {
  }

  public static void offerIntegrationSetup(final Project project) {
    if (project == null || project.isDefault()) return;

    JoomlaDataService dataService = JoomlaDataService.getInstance(project);

    if (dataService.isEnabled() || dataService.doNotAskAgain()) return;

    VirtualFile baseDir = project.getBaseDir();


    String message = null;

    final NotificationListener listener = new NotificationListener() {
      public void hyperlinkUpdate(@NotNull final Notification notification, @NotNull HyperlinkEvent event) {
        String description = event.getDescription();
        if (ENABLE_SUPPORT_DESCRIPTION.equals(description)) {
          // The anonymous subclass overrides reset so the dialog opens with the integration
          // checkbox ticked and the dependent panel enabled, rather than showing the stored state.
          PhpUiUtil.editConfigurable(project, new JoomlaConfigurable(project) {
            public void reset() {
              myEnableJoomlaIntegrationJBCheckBox.setSelected(true);
              updateSettingsPanelEnabled();
            }
          });
          notification.expire();
        }
        else if (DO_NOT_ASK_AGAIN_DESCRIPTION.equals(description)) {
          JoomlaDataService.getInstance(project).setDoNotAskAgain(true);
          notification.expire();
        }
        else {
          // A link whose description matches neither constant is treated as a programming error.
          throw new IllegalStateException("Unexpected description " + description);
        }
      }
    };

    if (baseDir != null && isJoomlaExtension(project, baseDir)) {
      message = JoomlaBundle.message("joomla.set.up.integration.popup.extension", ENABLE_SUPPORT_DESCRIPTION, DO_NOT_ASK_AGAIN_DESCRIPTION);
    }

    // Checked after the extension probe, so when both match, the framework message replaces the
    // extension one.
    if(isJoomlaFramework(project)) {
      message = JoomlaBundle.message("joomla.set.up.integration.popup.framework", ENABLE_SUPPORT_DESCRIPTION, DO_NOT_ASK_AGAIN_DESCRIPTION);
    }

    if(message != null) {
      JoomlaUtil.notifyGlobally(project, JoomlaBundle.message("joomla.plugin.title"), message, NotificationType.INFORMATION, listener);
    }
  }

  /**
   * True only when at least one _JEXEC constant is indexed and none has a value other than the
   * text 1; definitions without a value are skipped. For example, values 1 and none give true,
   * values 1 and 0 give false, and no definitions give false.
   */
  private static boolean isJoomlaFramework(Project project) {
    PhpIndex instance = PhpIndex.getInstance(project);
    Collection<Constant> constantsByName = instance.getConstantsByName(JEXEC_CONSTANT);
    for (Constant constant : constantsByName) {
      PsiElement value = constant.getValue();
      if(value != null && !value.getText().equals("1")) {
        return false;
      }
    }
    return constantsByName.size() > 0;
  }

  private static boolean isJoomlaExtension(Project project, VirtualFile baseDir) {
    // Only the first XML file among the base directory's direct children decides the result, and
    // later XML files are not examined.
    for (VirtualFile child : baseDir.getChildren()) {
      if (child.getFileType().equals(StdFileTypes.XML)) {
        return isJoomlaManifest(project, child);
      }
    }
    return false;
  }

  private static boolean isJoomlaManifest(Project project, VirtualFile vf) {
    PsiFile psiFile = PsiManager.getInstance(project).findFile(vf);
    if (psiFile instanceof XmlFile) {
      XmlFile xmlFile = (XmlFile)psiFile;
      XmlTag rootTag = xmlFile.getRootTag();
      // A manifest is recognised only by its root tag being named extension; nothing below the
      // root is inspected.
      return rootTag != null && EXTENSION_TAG.equals(rootTag.getName());
    }
    return false;
  }
}

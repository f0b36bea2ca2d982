/*
 * Decides whether to offer Drupal support for an opened project through a notification, and
 * handles the notification's two links. offerIntegrationSetup stops for a null or default project,
 * and also stops when the project's DrupalDataService reports support is enabled or the user opted
 * out. Otherwise it asks shouldEnableSupport, which first checks whether the base directory itself
 * looks like a module. Failing that, it looks for project files named drupal.sh inside a folder
 * called scripts and checks the folder above as an installation, then the folder above that. The
 * listener matches clicked link descriptions against the same two constants that were passed into
 * the message.
 */
package com.jetbrains.php.drupal.init;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.jetbrains.php.drupal.DrupalBundle;
import com.jetbrains.php.drupal.DrupalUtil;
import com.jetbrains.php.drupal.settings.DrupalConfigurable;
import com.jetbrains.php.drupal.settings.DrupalDataService;
import com.jetbrains.php.ui.PhpUiUtil;

import java.util.Collection;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class DrupalModuleDetectionManager {
    /**
     * These link descriptions are passed to the bundle message and compared in the listener, so
     * both places rely on the same values.
     */
    @NonNls private static final String ENABLE_SUPPORT_DESCRIPTION = "enableSupport";
    @NonNls private static final String DO_NOT_ASK_AGAIN_DESCRIPTION = "doNotAskAgain";

    private DrupalModuleDetectionManager() {

    }

    public static void offerIntegrationSetup(Project project) {

        if (project == null || project.isDefault()) {
            return;
        }
        DrupalDataService service = DrupalDataService.getInstance(project);
        // The opt-out flag lives in the persisted service state, so once set, this project is not
        // offered setup again.
        if (service.isEnabled() || service.doNotAskAgain()) {
            return;
        }

        if (shouldEnableSupport(project)) {
            // The two descriptions are message arguments, and the listener below recognizes only
            // these values.
            String message = DrupalBundle.message("drupal.set.up.integration.popup", ENABLE_SUPPORT_DESCRIPTION, DO_NOT_ASK_AGAIN_DESCRIPTION);

            NotificationListener listener = new NotificationListener() {
                @Override
                public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
                    String description = event.getDescription();
                    if (ENABLE_SUPPORT_DESCRIPTION.equals(description)) {
                        PhpUiUtil.editConfigurable(project, new DrupalConfigurable(project));
                        notification.expire();
                    } else if (DO_NOT_ASK_AGAIN_DESCRIPTION.equals(description)) {
                        // Persisting the opt-out here is what makes the check near the top return
                        // early on later calls.
                        DrupalDataService.getInstance(project).setDoNotAskAgain(true);
                        notification.expire();
                    } else {
                        // Any other description does not come from this message, so it fails
                        // loudly instead of being ignored.
                        throw new IllegalStateException("Unexpected description " + description);
                    }
                }
            };

            DrupalUtil.notifyGlobally(project, DrupalBundle.message("plugin.title"), message, NotificationType.INFORMATION, listener);
        }
    }

    /**
     * Without a base directory nothing can be checked, so it answers false. A module-shaped base
     * directory wins before any index lookup.
     */
    private static boolean shouldEnableSupport(@NotNull Project project) {
        final VirtualFile baseDir = project.getBaseDir();
        if (baseDir == null) {
            return false;
        }

        if (isDrupalModule(baseDir)) {
            return true;
        }

        // The search is limited to the project's own scope, so a drupal.sh outside it is not
        // considered.
        Collection<VirtualFile> scripts = FilenameIndex.getVirtualFilesByName(project, "drupal.sh", GlobalSearchScope.projectScope(project));
        for (VirtualFile script : scripts) {
            VirtualFile scriptsFolder = script.getParent();
            if (!"scripts".equals(scriptsFolder.getName())) {
                continue;
            }

            VirtualFile modulesFolder = scriptsFolder.getParent();
            // A null result from validateDrupalInstallation means the folder passed; e.g. for
            // /site/scripts/drupal.sh the first candidate is /site.
            if (DrupalUtil.validateDrupalInstallation(modulesFolder, null) == null) {
                return true;
            }

            // the installation may also sit one level higher
            if (modulesFolder != null) {
                // For /site/core/scripts/drupal.sh the first candidate /site/core is tried above,
                // and /site is tried here.
                VirtualFile drupalSiteFolder = modulesFolder.getParent();
                if ("scripts".equals(scriptsFolder.getName()) && DrupalUtil.validateDrupalInstallation(drupalSiteFolder, null) == null) {
                    return true;
                }
            }
        }

        return false;
    }

    /**
     * A folder named foo counts as a module only if it holds foo.module plus either foo.info or
     * foo.info.yml.
     */
    private static boolean isDrupalModule(@NotNull VirtualFile dir) {
        String name = dir.getName();
        // info file can have the .info format
        VirtualFile info = dir.findChild(name + ".info");
        if (info == null) {
            // or be a .info.yml file
            info = dir.findChild(name + ".info.yml");
            if (info == null) {
                return false;
            }
        }
        return dir.findChild(name + ".module") != null;
    }
}

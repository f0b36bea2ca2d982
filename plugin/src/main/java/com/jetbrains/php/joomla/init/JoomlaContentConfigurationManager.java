/*
 * Keeps a project's Joomla installation reachable for PHP code insight and reads settings from its
 * configuration file. refreshIncludePaths checks the configured Joomla directory. When the project
 * base directory lies inside it and the project has exactly one module, a deferred notification
 * offers to make that directory a content root. Otherwise the directory is appended to the PHP
 * include path without asking, if no include root already covers it. getProperty goes through
 * getConfigurationClass and getConfigurationFile to read a field's default value from the JConfig
 * class. The single shared instance holds myJoomlaConfigFile, which both getJoomlaFile and
 * getConfigurationFile overwrite.
 */
package com.jetbrains.php.joomla.init;

import com.intellij.notification.Notification;
import com.intellij.notification.NotificationListener;
import com.intellij.notification.NotificationType;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.application.ModalityState;
import com.intellij.openapi.module.Module;
import com.intellij.openapi.module.ModuleManager;
import com.intellij.openapi.options.ShowSettingsUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ContentEntry;
import com.intellij.openapi.roots.ModifiableRootModel;
import com.intellij.openapi.roots.ModuleRootManager;
import com.intellij.openapi.roots.ModuleRootModificationUtil;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.util.PlatformUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpProjectConfigurable;
import com.jetbrains.php.config.library.PhpIncludePathManager;
import com.jetbrains.php.joomla.JoomlaBundle;
import com.jetbrains.php.joomla.JoomlaUtil;
import com.jetbrains.php.joomla.settings.JoomlaDataService;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.ui.PhpUiUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.function.Function;

import javax.swing.event.HyperlinkEvent;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class JoomlaContentConfigurationManager {
  /**
   * One instance for the whole application, so its field is shared by every open project.
   */
  private static final JoomlaContentConfigurationManager INSTANCE = new JoomlaContentConfigurationManager();
  /**
   * Settings page name passed to showSettingsDialog after the content roots change in PhpStorm.
   */
  @NonNls
  private static final String DIRECTORIES_CONFIGURABLE_NAME = "Directories";
  /**
   * IGNORE, FIX and CONFIGURABLE are hyperlink descriptions passed into the include path
   * suggestion message and matched against event descriptions in its listener.
   */
  @NonNls
  private static final String IGNORE = "ignore";
  @NonNls
  private static final String FIX = "fix";
  @NonNls
  private static final String CONFIGURABLE = "configurable";
  /**
   * Last file resolved by getJoomlaFile or getConfigurationFile; null when the last lookup found
   * nothing.
   */
  @Nullable
  private VirtualFile myJoomlaConfigFile;

  public static JoomlaContentConfigurationManager getInstance() {
    return INSTANCE;
  }

  private JoomlaContentConfigurationManager() {
  }

  /**
   * Does nothing for the default project, when integration is disabled, or once the user chose to
   * ignore the content configuration suggestion. Example: with Joomla at /www/joomla, base dir
   * /www/joomla/site takes the content root branch, while base dir /work/ext takes the include
   * path branch.
   */
  public void refreshIncludePaths(JoomlaDataService.State newState, Project project) {
    if (project.isDefault() || !newState.isEnabled() || newState.isDoNotAskContentConfigAgain()) return;

    VirtualFile joomlaFile = getJoomlaFile(newState);
    if (joomlaFile == null) return;

    boolean isPluginInsideJoomla = isProjectInsideJoomla(joomlaFile, project);

    if (isPluginInsideJoomla) {
      final Module[] modules = ModuleManager.getInstance(project).getModules();
      // With zero or several modules nothing happens; only a lone module is checked and changed.
      if (modules.length == 1) {
        Module module = modules[0];
        boolean isJoomlaIncluded = isFileInsideModule(joomlaFile, module);
        if (!isJoomlaIncluded) {
          suggestToChangeContentRoots(joomlaFile, project, module);
        }
      }
    }
    else {// in include path
      // Adds without asking, and only when no existing include root is the Joomla directory or one
      // of its ancestors.
      boolean isJoomlaIncluded = isInIncludePath(joomlaFile, project);
      if (!isJoomlaIncluded) {
        addToIncludeFiles(project, joomlaFile);
      }
    }
  }

  /**
   * Shows a notification with Fix and Ignore actions; nothing changes until the user picks one.
   */
  private static void suggestToChangeContentRoots(@NotNull VirtualFile joomlaFile, @NotNull Project project, @NotNull Module module) {
    String message = JoomlaBundle.message("joomla.suggestion.content.roots");

    Function<Notification, AnAction> fixAction = notification -> new AnAction("Fix") {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        ModuleRootModificationUtil.updateModel(module, (ModifiableRootModel model) -> {
          ContentEntry[] contentEntries = model.getContentEntries();
          ContentEntry rootEntry = null;
          // Finds the first content entry whose directory is the project base directory or
          // contains it; that entry is the one the Joomla directory replaces.
          for (ContentEntry entry : contentEntries) {
            VirtualFile entryFile = entry.getFile();
            VirtualFile baseDir = project.getBaseDir();
            if (entryFile != null && baseDir != null && VfsUtilCore.isAncestor(entryFile, baseDir, false)) {
              rootEntry = entry;
              break;
            }
          }
          // The Joomla entry is added before the old root is removed, both inside one updateModel
          // call, so they are committed together. If no entry covers the base directory, the
          // Joomla directory is only added.
          model.addContentEntry(joomlaFile);
          if (rootEntry != null) {
            model.removeContentEntry(rootEntry);
          }
        });
        // Only in PhpStorm is the Directories settings page then opened, deferred with invokeLater
        // and run in a non-modal state, so the user can review the new roots.
        if (PlatformUtils.isPhpStorm()) {
          Runnable runnable = () -> ShowSettingsUtil.getInstance().showSettingsDialog(project, DIRECTORIES_CONFIGURABLE_NAME);
          ApplicationManager.getApplication().invokeLater(runnable, ModalityState.NON_MODAL);
        }
      }
    };

    Function<Notification, AnAction> ignoreAction = notification -> new AnAction("Ignore") {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        // Sets the flag that refreshIncludePaths checks first, so no suggestion is shown again for
        // this project.
        JoomlaDataService.getInstance(project).setDoNotAskContentConfigurationAgain(true);
      }
    };

    showPopup(project, message, fixAction, ignoreAction);
  }

  /**
   * Offers Configure, Fix and Ignore; Fix appends the include path and expires the notification,
   * while Configure only opens the PHP project settings.
   */
  private static void suggestToAddToIncludePath(@NotNull VirtualFile joomlaFile, @NotNull Project project) {
    String message = JoomlaBundle.message("joomla.suggestion.include.paths", CONFIGURABLE, FIX, IGNORE);

    Function<Notification, AnAction> configureAction = notification -> new AnAction("Configure") {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        PhpUiUtil.editConfigurable(project, new PhpProjectConfigurable(project));
      }
    };

    Function<Notification, AnAction> fixAction = notification -> new AnAction("Fix") {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        addToIncludeFiles(project, joomlaFile);
        notification.expire();
      }
    };

    Function<Notification, AnAction> ignoreAction = notification -> new AnAction("Ignore") {
      @Override
      public void actionPerformed(@NotNull AnActionEvent e) {
        JoomlaDataService.getInstance(project).setDoNotAskContentConfigurationAgain(true);
      }
    };

    new NotificationListener() {
      @Override
      public void hyperlinkUpdate(@NotNull Notification notification, @NotNull HyperlinkEvent event) {
        String description = event.getDescription();
        if (CONFIGURABLE.equals(description)) {
          PhpUiUtil.editConfigurable(project, new PhpProjectConfigurable(project));
        }
        else if (FIX.equals(description)) {
          addToIncludeFiles(project, joomlaFile);
          notification.expire();
        }
        else if (IGNORE.equals(description)) {
          JoomlaDataService.getInstance(project).setDoNotAskContentConfigurationAgain(true);
        }
        else {
          throw new IllegalStateException("Unexpected description " + description);
        }
      }
    };

    showPopup(project, message, configureAction, fixAction, ignoreAction);
  }

  /**
   * Copies the current include paths into a list sized one larger and appends the Joomla
   * directory's path. Duplicates are not filtered here; refreshIncludePaths checks isInIncludePath
   * before calling. The new list is set inside a write action.
   */
  private static void addToIncludeFiles(@NotNull Project project, @NotNull VirtualFile joomlaFile) {
    Runnable runnable = () -> {
      PhpIncludePathManager facade = PhpIncludePathManager.getInstance(project);
      final List<String> includePaths = facade.getIncludePath();

      final List<String> newIncludePaths = new ArrayList<>(includePaths.size() + 1);
      newIncludePaths.addAll(includePaths);

      String path = joomlaFile.getPath();
      newIncludePaths.add(path);
      facade.setIncludePath(newIncludePaths);
    };
    ApplicationManager.getApplication().runWriteAction(runnable);
  }

  /**
   * A non-empty configured config path wins; otherwise the file is configuration.php under the
   * Joomla directory. The result is cached in myJoomlaConfigFile, and when neither path resolves,
   * the cache is cleared and null is returned.
   */
  @Nullable
  public PhpFile getConfigurationFile(Project project) {
    final String joomlaConfigPath = JoomlaDataService.getInstance(project).getJoomlaConfigPath();
    // Example: an empty config path with Joomla path /www/joomla resolves
    // /www/joomla/configuration.php, while a config path of /etc/jconf.php is used as it stands.
    if (joomlaConfigPath == null || joomlaConfigPath.isEmpty()) {
      myJoomlaConfigFile = null;
      final String joomlaPath = JoomlaDataService.getInstance(project).getJoomlaPath();
      if (joomlaPath != null) {
        final VirtualFile joomlaDirectoryPath = LocalFileSystem.getInstance().findFileByPath(joomlaPath);
        if (joomlaDirectoryPath != null) {
          myJoomlaConfigFile = joomlaDirectoryPath.findFileByRelativePath("configuration.php");
        }
      }
    }
    else {
      myJoomlaConfigFile = LocalFileSystem.getInstance().findFileByPath(joomlaConfigPath);
    }
    if (myJoomlaConfigFile != null) {
      PsiManager psiManager = PsiManager.getInstance(project);
      PsiFile psiManagerFile = psiManager.findFile(myJoomlaConfigFile);
      // A file the PSI layer does not give back as a PhpFile yields null, although
      // myJoomlaConfigFile still keeps the virtual file.
      return psiManagerFile instanceof PhpFile ? (PhpFile)psiManagerFile : null;
    }
    return null;
  }

  @Nullable
  public PhpClass getConfigurationClass(Project project) {
    final PhpIndex index = PhpIndex.getInstance(project);
    final Collection<PhpClass> configClasses = index.getClassesByName("JConfig");
    final PhpFile file = getConfigurationFile(project);
    if (file != null) {
      for (final PhpClass it : configClasses) {
        if (it.getContainingFile().getVirtualFile().equals(file.getVirtualFile())) {
          return it;
        }
      }
    }
    return null;
  }

  /**
   * Example: for a JConfig declaring public $db = 'joomla', getProperty(project, "db") returns the
   * text PhpCodeInsightUtil.toString builds from 'joomla'. A missing field, or one without an
   * initializer, gives null.
   */
  @Nullable
  public String getProperty(Project project, final String propertyName) {
    final PhpClass configurationClass = getConfigurationClass(project);
    if (configurationClass != null) {
      final Field fieldByName = configurationClass.findFieldByName(propertyName, false);
      if (fieldByName != null) {
        PsiElement defaultValue = fieldByName.getDefaultValue();
        if (defaultValue != null) {
          return PhpCodeInsightUtil.toString(defaultValue);
        }
      }
    }
    return null;
  }

  /**
   * A root counts when it equals the file or is one of its ancestors; null roots are skipped.
   */
  private static boolean isInIncludePath(@NotNull VirtualFile fileToCheck, @NotNull Project project) {
    final List<VirtualFile> includePaths = PhpIncludePathManager.getInstance(project).getRoots();
    for (VirtualFile path : includePaths) {
      if (path != null && VfsUtilCore.isAncestor(path, fileToCheck, false)) {
        return true;
      }
    }

    return false;
  }

  @Nullable
  private VirtualFile getJoomlaFile(JoomlaDataService.State state) {
    final String path = state.getJoomlaPath();
    if (StringUtil.isEmpty(path)) {
      return null;
    }

    final VirtualFile file = LocalFileSystem.getInstance().findFileByPath(path);
    if (file != null && file.isDirectory()) {
      myJoomlaConfigFile = file;
      return file;
    }
    myJoomlaConfigFile = null;
    return null;
  }

  private static boolean isProjectInsideJoomla(@NotNull VirtualFile joomlaFile, @NotNull Project project) {
    // True when the base directory equals the Joomla directory or lies below it.
    return VfsUtilCore.isAncestor(joomlaFile, project.getBaseDir(), false);
  }

  private static boolean isFileInsideModule(@NotNull VirtualFile joomlaFile, @NotNull Module module) {
    // Non-strict check: a content root that is the Joomla directory itself also counts as
    // including it.
    VirtualFile[] contentRoots = ModuleRootManager.getInstance(module).getContentRoots();
    for (VirtualFile root : contentRoots) {
      if (VfsUtilCore.isAncestor(root, joomlaFile, false)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Defers the notification with invokeLater in a non-modal state, so it runs once no modal dialog
   * is open. Each factory in action yields one notification action.
   */
  private static void showPopup(Project project, String message, Function<Notification, AnAction>... action) {
    Runnable runnable = () -> JoomlaUtil.notifyGlobally(project, JoomlaBundle.message("joomla.plugin.title"), message, NotificationType.INFORMATION, action);
    ApplicationManager.getApplication().invokeLater(runnable, ModalityState.NON_MODAL);
  }
}

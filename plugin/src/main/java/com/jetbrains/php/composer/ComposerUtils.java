/*
 * Gathers static Composer helpers for the PHP plugin. It builds argument lists for Composer
 * commands (require, update, remove, create-project, show, validate, run-script) and locates
 * composer.phar, composer.json and vendor directories through the IDE virtual file system. It also
 * creates a composer.json from an internal template and provides small UI pieces such as a
 * browse-field listener, an output popup and a settings link message. Command builders either
 * return bare argument lists or prepend the prefix from ComposerRunningData through
 * getSimpleBasicCommand. File lookups try the cached virtual file system first and refresh only
 * when the current thread allows it. The only shared state is the config executor pool and the
 * path-depth comparator, which is used to pick the shallowest match.
 */
package com.jetbrains.php.composer;

import com.intellij.execution.filters.HyperlinkInfo;
import com.intellij.ide.DataManager;
import com.intellij.ide.IdeBundle;
import com.intellij.ide.actions.CreateFileFromTemplateAction;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.ide.trustedProjects.TrustedProjectsDialog;
import com.intellij.notification.NotificationGroup;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.Application;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.util.MinimizeButton;
import com.intellij.openapi.util.Computable;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.registry.Registry;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.openapi.vfs.ex.temp.TempFileSystem;
import com.intellij.psi.PsiDirectory;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.scale.JBUIScale;
import com.intellij.util.SystemProperties;
import com.intellij.util.concurrency.AppExecutorUtil;
import com.intellij.util.ui.EDT;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.addDependency.ComposerPackage;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.util.PhpConfigurationUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.nio.file.InvalidPathException;
import java.nio.file.Path;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ExecutorService;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jdom.Attribute;
import org.jdom.Element;
import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Every member is static and the private constructor blocks instantiation, so the class is used
 * purely through its static entry points.
 */
public final class ComposerUtils {

  @NonNls public static final String COMPOSER_PHAR_NAME = "composer.phar";
  @NonNls public static final String COMPOSER_LINUX_NAME = "composer";
  @NonNls public static final String DOWNLOAD_URL = "https://getcomposer.org/composer-stable.phar";
  @NonNls public static final String CONFIG_DEFAULT_FILENAME = "composer.json";
  @NonNls public static final String LOCK_FILE_NAME = "composer.lock";
  @NonNls public static final String VENDOR_DIR_DEFAULT_NAME = "vendor";
  @NonNls public static final String AUTOLOAD = "autoload";
  @NonNls public static final String AUTOLOAD_DEV = "autoload-dev";
  @NonNls private static final String[] STABILITY_VERSIONS = {"dev", "alpha", "beta", "RC", "stable"};
  /**
   * Created during class initialization through createExecutorService. The thread limit comes from
   * the registry key when it holds a positive value, and otherwise from the processor count minus
   * two with a floor of one, so eight processors give six threads.
   */
  public static final ExecutorService COMPOSER_CONFIG_EXECUTOR = createExecutorService("Composer Json Listener", "php.composer.config.listener.max.threads");

  private static final Logger LOG = Logger.getInstance(ComposerUtils.class);

  /**
   * Orders files by how many "/"-separated segments their path has, not by string length, so
   * "/p/composer.phar" sorts before "/p/tools/composer.phar" even when a segment name is long.
   * Nulls sort first, and files of equal depth compare as equal.
   */
  private static final Comparator<VirtualFile> PATH_LENGTH_COMPARATOR = (o1, o2) -> {
    if (o1 == o2) {
      return 0;
    }
    if (o1 == null) {
      return -1;
    }
    if (o2 == null) {
      return 1;
    }
    int path1Length = StringUtil.split(o1.getPath(), "/").size();
    int path2Length = StringUtil.split(o2.getPath(), "/").size();
    return path1Length - path2Length;
  };


  private ComposerUtils() {
  }

  /**
   * Builds the action for a composer.phar path field. When the field is empty, the chooser opens
   * at the shallowest composer.phar in the project of the given component; otherwise the inherited
   * start location is used.
   */
  public static ComponentWithBrowseButton.BrowseFolderActionListener<JTextField> createPharBrowserListener(
    final TextFieldWithBrowseButton field,
    @Nullable final Component component) {
    FileChooserDescriptor descriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor()
      .withTitle(PhpBundle.message("framework.composer.path.dialog.path.to.composer"))
      .withDescription(PhpBundle.message("framework.composer.path.dialog.specify.composer.phar"));


    return new ComponentWithBrowseButton.BrowseFolderActionListener<>(field, null, descriptor, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT) {

      @Override
      @Nullable
      protected VirtualFile getInitialFile() {
        final String text = field.getText();
        // A typed path always wins: the project search runs only for empty text, and a failed
        // search also falls through to the default.
        if (StringUtil.isEmpty(text)) {
          final VirtualFile file = findFileInProject(component, COMPOSER_PHAR_NAME);
          if (file != null) {
            return file;
          }
        }
        return super.getInitialFile();
      }
    };
  }

  /**
   * Resolves the project from the component's data context and delegates to the project overload.
   * A null component, or a context without a project, leads to a null result.
   */
  @Nullable
  public static VirtualFile findFileInProject(@Nullable final Component component, final String fileName) {
    final Project project;
    if (component == null) {
      project = null;
    }
    else {
      final DataContext dataContext = DataManager.getInstance().getDataContext(component);
      project = CommonDataKeys.PROJECT.getData(dataContext);
    }
    return findFileInProject(project, fileName);
  }

  /**
   * Looks up files with exactly this name in project scope through the filename index and returns
   * the one with the fewest path segments. Among equally deep files, Collections.min keeps the
   * first one in the collection's iteration order.
   */
  public static VirtualFile findFileInProject(@Nullable final Project project, final String fileName) {
    if (project != null) {
      final GlobalSearchScope searchScope = GlobalSearchScope.projectScope(project);
      final Collection<VirtualFile> files = FilenameIndex.getVirtualFilesByName(fileName, searchScope);

      if (files.isEmpty()) {
        return null;
      }

      // The collection is known to be non-empty here, so Collections.min cannot throw
      // NoSuchElementException.
      return Collections.min(files, PATH_LENGTH_COMPARATOR);
    }
    return null;
  }

  @Nullable
  public static VirtualFile downloadPhar(@Nullable Project project, final JComponent component, @Nullable String toDir) {
    // Delegates to the shared download helper with the fixed stable-release address, saving the
    // file as composer.phar in toDir.
    return PhpConfigurationUtil.downloadFile(project, component, toDir, DOWNLOAD_URL, COMPOSER_PHAR_NAME);
  }

  /**
   * Creates composer.json in the given directory from the internal template and fills it with
   * defaults: the directory name as package name, stable stability, a proprietary license and the
   * OS user name as author. It then opens the file in an editor and registers it as the project
   * config only if no config path is set yet.
   */
  public static void initConfig(final VirtualFile parentDirForConfig,
                                Project project,
                                Object requester) {
    final FileTemplate template = FileTemplateManager.getInstance(project).getInternalTemplate(ComposerUtils.CONFIG_DEFAULT_FILENAME);
    final Map<String, String> defaultValues = Map.of(
      "package_name", parentDirForConfig.getName(),
      "stability", "stable",
      "license", "proprietary",
      "email", "email@example.com",
      "author", SystemProperties.getUserName()
    );
    template.setLiveTemplateEnabled(true);

    // If the directory has no PSI counterpart, nothing is created and the method returns without
    // notice.
    final PsiDirectory directory = PsiManager.getInstance(project).findDirectory(parentDirForConfig);
    if (directory != null) {
      final PsiFile file = CreateFileFromTemplateAction.createFileFromTemplate(CONFIG_DEFAULT_FILENAME, template, directory, null, true,
                                                                               defaultValues);
      if (file != null) {
        final VirtualFile virtualFile = file.getVirtualFile();
        if (virtualFile != null) {
          FileEditorManager.getInstance(file.getProject()).openFile(virtualFile, true);

          if (StringUtil.isEmpty(ComposerDataService.getInstance(project).getConfigPath())) {
            // no config registered yet, so use the newly created one
            ComposerDataService.getInstance(project).setConfigPathAndLibraryUpdateStatus(virtualFile.getPath(), true);
          }
        }
      }
    }
  }

  /**
   * Returns a fixed-size list, so callers cannot append to it. For example, "vendor/pkg" with
   * "^1.2" gives ["require", "vendor/pkg:^1.2"], while a null or empty version gives ["require",
   * "vendor/pkg"].
   */
  @NonNls
  public static List<String> getInstallationCommand(@NotNull String packageName, String version) {
    String installationTarget;
    if (StringUtil.isEmpty(version)) {
      installationTarget = packageName;
    } else {
      installationTarget = packageName + ":" + version;
    }
    return Arrays.asList("require", installationTarget);
  }

  /**
   * Copies the runner prefix into a new mutable list, then appends create-project, the package
   * name, the target path and the version when one is given. It may finish with a "-s<id>"
   * stability flag.
   */
  @NonNls
  public static List<String> getCreateProjectCommand(@NotNull ComposerPackage composerPackage, final String version,
                                                     @NotNull ComposerRunningData runningData, final String newProjectPath) {
    final List<String> commands = new ArrayList<>(runningData.getComposerCommandBeginning());
    commands.add("create-project");
    commands.add(composerPackage.getName());
    commands.add(newProjectPath);
    if (version != null) {
      commands.add(version);
    }

    // without an explicit version, pick the most stable one available
    ComposerStability stability = null;
    // Scans the package versions, keeping whichever stability isMoreStableThan the current best,
    // and stops as soon as the best equals getMostStable(). With no versions the stability stays
    // null, so no flag is added.
    if (version == null) {
      for (final String currentVersion : composerPackage.getVersions()) {
        ComposerStability currentStability = ComposerStability.getStability(currentVersion);
        if (stability == null || currentStability.isMoreStableThan(stability)) {
          stability = currentStability;
        }
        if (ComposerStability.getMostStable() == stability) {
          break;
        }
      }
    } else {
      stability = ComposerStability.getStability(version);
    }

    // The flag is added only when the chosen stability reports that it needs to be specified, so
    // stabilities that do not require it leave the command unchanged.
    if (stability != null && stability.needsToBeSpecified()) {
      commands.add("-s" + stability.getId());
    }
    return commands;
  }

  /**
   * Same argument order and stability selection as the overload above, but without the runner
   * prefix. An empty but non-null version is still appended as its own argument.
   */
  @NonNls
  public static List<String> getCreateProjectCommand(@NotNull ComposerPackage aPackage, String version, String newProjectPath) {
    @NonNls List<String> res = new ArrayList<>();
    res.add("create-project");
    res.add(aPackage.getName());
    res.add(newProjectPath);
    if (version != null) {
      res.add(version);
    }
    //sometimes composer requires to specify stability
    ComposerStability stability;
    if (version == null) {
      //version is not specified, try to find the best stability
      ComposerStability mostStable = null;
      for (String versionString : aPackage.getVersions()) {
        ComposerStability stabilityOfVersionString = ComposerStability.getStability(versionString);
        if (mostStable == null || stabilityOfVersionString.isMoreStableThan(mostStable)) {
          mostStable = stabilityOfVersionString;
        }
        if (ComposerStability.getMostStable() == mostStable) {
          //the highest stability is reached, no need to look further
          break;
        }
      }
      stability = mostStable;
    }
    else {
      //version is specified by user
      stability = ComposerStability.getStability(version);
    }
    if (stability != null && stability.needsToBeSpecified()) {
      res.add("-s" + stability.getId());
    }
    return res;
  }

  @NonNls
  public static List<String> getUpdatePackageCommand(@NotNull String packageName) {
    return Arrays.asList("update", packageName, "--no-progress");
  }

  /**
   * A dry-run update makes Composer report what it would change without writing the lock file or
   * vendor directory.
   */
  public static List<String> getUpdateSimulationCommand() {
    return Arrays.asList("update", "--dry-run");
  }

  @NonNls
  public static List<String> getRemovePackageCommand(@NotNull String packageName) {
    return Arrays.asList("remove", packageName, "--no-progress");
  }

  /**
   * Builds the popup but does not show it, so the caller must display it. The label sits on top
   * and the output sits in a read-only, word-wrapped, scrollable text area. Size and position are
   * remembered per project under a fixed dimension key, and the minimum size of 600x300 is scaled
   * for HiDPI displays.
   */
  @NotNull
  public static JBPopup createOutputPopup(String output, @NotNull @Nls String label, @Nls(capitalization = Nls.Capitalization.Title) String popupTitle, Project project) {
    JPanel popupContentsPanel = new JPanel(new BorderLayout());
    popupContentsPanel.add(new JBLabel(label), BorderLayout.NORTH);
    JTextArea textArea = new JTextArea();
    textArea.setEditable(false);
    textArea.setLineWrap(true);
    textArea.setWrapStyleWord(true);
    textArea.setBackground(JBColor.WHITE);
    textArea.setText(output);
    popupContentsPanel.add(new JBScrollPane(textArea), BorderLayout.CENTER);

    JBPopup popup = JBPopupFactory.getInstance()
      .createComponentPopupBuilder(popupContentsPanel, popupContentsPanel)
      .setTitle(popupTitle)
      .setMovable(true)
      .setResizable(true)
      .setDimensionServiceKey(project, "ComposerAddDependencyOutputPopupDimensionServiceKey", true)
      .setMinSize(new Dimension(JBUIScale.scale(600), JBUIScale.scale(300)))
      .setCancelButton(new MinimizeButton(PhpBundle.message("framework.composer.add.dependency.hide.tooltip")))
      .createPopup();
    return popup;
  }

  /**
   * Resolves the vendor directory relative to the folder holding composer.json. Because
   * Path.resolve returns an absolute vendorDirName unchanged, an absolute setting overrides the
   * folder. A null file, null name or parentless file gives null.
   */
  @Nullable
  public static VirtualFile findVendorDir(@Nullable VirtualFile composerJson, @Nullable String vendorDirName) {
    if (composerJson == null || vendorDirName == null) {
      return null;
    }
    final VirtualFile parent = composerJson.getParent();
    if (parent == null) {
      return null;
    }
    // File systems without a NIO path cannot be refreshed through LocalFileSystem, so they use a
    // plain relative lookup of the cached children instead.
    final Path parentNio = parent.getFileSystem().getNioPath(parent);
    if (parentNio == null) {
      return parent.findFileByRelativePath(vendorDirName);
    }

    return refreshAndFindFileByPath(parentNio.resolve(vendorDirName));
  }

  /**
   * A string that is not a valid path yields null instead of propagating InvalidPathException.
   */
  @Nullable
  public static VirtualFile refreshAndFindFileByPath(@NotNull String path) {
    try {
      return refreshAndFindFileByPath(Path.of(path));
    }
    catch (InvalidPathException ignored) {
      return null;
    }
  }

  /**
   * Tries three steps in order: the cached local file, then a synchronous refresh, then the temp
   * file system in unit-test mode. If none finds the file, it returns null.
   */
  @Nullable
  public static VirtualFile refreshAndFindFileByPath(@NotNull Path path) {
    VirtualFile file = LocalFileSystem.getInstance().findFileByNioFile(path);
    if (file != null) {
      return file;
    }

    Application app = ApplicationManager.getApplication();
    // The synchronous refresh runs only on the EDT or on a thread without read access. A
    // background thread that already holds read access skips it and may get null for a file that
    // exists on disk but is not yet in the virtual file system.
    if (EDT.isCurrentThreadEdt() || !app.isReadAccessAllowed()) {
      file = LocalFileSystem.getInstance().refreshAndFindFileByNioFile(path);
      if (file != null) {
        return file;
      }
    }

    if (app.isUnitTestMode()) {
      return TempFileSystem.getInstance().refreshAndFindFileByNioFile(path);
    }

    return null;
  }


  /**
   * @param callback called after the refresh; not called if <code>vendorDir</code> is <code>null</code>
   */
  public static void refreshVendorDirectory(@Nullable VirtualFile vendorDir, boolean async, @Nullable final Runnable callback) {
    // A null directory returns before anything else, so the callback is never run. When async is
    // true, the callback runs after the recursive refresh finishes, not before this method
    // returns.
    if (vendorDir == null) {
      return;
    }
    vendorDir.refresh(async, true, callback);
  }

  /**
   * Reads the vendor directory name from the first element of the config's vendor/bin pair and
   * starts an asynchronous recursive refresh with no callback. A null pair or a missing directory
   * does nothing.
   */
  public static void refreshVendorDir(@NotNull VirtualFile configFile) {
    Pair<String, String> pair = ComposerConfigUtils.getVendorAndBinDirs(configFile);
    if (pair == null) {
      return;
    }

    VirtualFile vendorDir = findVendorDir(configFile, pair.getFirst());
    refreshVendorDirectory(vendorDir, true, null);
  }



  /**
   * Returns a root-relative label such as "./sub/composer.json". It first asks the file index for
   * the content root inside a read action, skipping that step while indexes are not ready. It then
   * falls back to an ancestor scan of the content roots and finally to the canonical path, and
   * returns null for a null file or a disposed project.
   */
  @Nullable
  public static String getPresentablePath(final VirtualFile composerJson, @NotNull Project project) {
    if (composerJson == null || project.isDisposed()) {
      return null;
    }
    final ProjectRootManager projectRootManager = ProjectRootManager.getInstance(project);
    final VirtualFile[] roots = projectRootManager.getContentRoots();
    final String path = ApplicationManager.getApplication().runReadAction((Computable<String>)() -> {
      if (!DumbService.isDumb(project)) {
        final ProjectFileIndex projectFileIndex = projectRootManager.getFileIndex();
        final VirtualFile contentRoot = projectFileIndex.getContentRootForFile(composerJson);
        if (contentRoot != null) {
          return getPresentablePath(composerJson, contentRoot, roots);
        }
      }
      return null;
    });
    if (path != null) {
      return path;
    }

    for (VirtualFile root : roots) {
      // An ancestor test, so a root ".../app" does not match a file under ".../app2"; the first
      // matching root in array order wins.
      if (VfsUtilCore.isAncestor(root, composerJson, false)) {
        return getPresentablePath(composerJson, root, roots);
      }
    }
    return composerJson.getCanonicalPath();
  }

  /**
   * Both callers pass a root that contains the file, so the relative path exists. With roots
   * /w/app and /w/lib, the file /w/app/sub/composer.json becomes "./app/sub/composer.json"; with
   * only /w/app it becomes "./sub/composer.json".
   */
  @NotNull
  private static String getPresentablePath(@NotNull VirtualFile composerJson, @NotNull VirtualFile contentRoot, @NotNull VirtualFile[] roots) {
    final String relativePath = VfsUtilCore.getRelativePath(composerJson, contentRoot, '/');
    StringBuilder pathPresentationBuilder = new StringBuilder();
    pathPresentationBuilder
      .append(".")
      .append("/");

    // The root name is added only when there are several content roots, to tell apart files in
    // different roots.
    if (roots.length > 1) {
      pathPresentationBuilder.append(contentRoot.getName()).append("/");
    }
    pathPresentationBuilder.append(relativePath);
    return pathPresentationBuilder.toString();
  }


  /**
   * Null, empty or whitespace-only values leave the element without the attribute, rather than
   * writing a blank one.
   */
  public static void writeAttribute(@NotNull Element element, @NotNull String name, @Nullable String value) {
    if (!StringUtil.isEmptyOrSpaces(value)) {
      element.setAttribute(new Attribute(name, value));
    }
  }

  /**
   * Builds a two-part message: plain text with no link, followed by a "settings" link that opens
   * the Composer configurable. For example, header "Composer" and directory "/w" give: Composer
   * "/w" is not mapped to a path for interpreter.
   */
  @NotNull
  public static ArrayList<Pair<String, ? extends HyperlinkInfo>> createUnmappedMessage(String workingDirectory, String header) {
    ArrayList<Pair<String, ? extends HyperlinkInfo>> message = new ArrayList<>();
    message.add(Pair.create(header + " \"" + workingDirectory + "\" is not mapped to a path for interpreter. Configure mappings in ", null));
    message.add(Pair.create("settings", new HyperlinkInfo() {
      @Override
      public void navigate(@NotNull Project project) {
        PhpUiUtil.editConfigurable(project, new ComposerConfigurable(project, true, false));
      }

      @Override
      public boolean includeInOccurenceNavigation() {
        return false;
      }
    }));
    return message;
  }

  @NotNull
  @Contract(pure = true)
  public static List<String> getRunScriptCommand(@NotNull String scriptName, List<String> commandLineOptions) {
    List<String> result = new ArrayList<>();
    result.add("run-script");
    result.add(scriptName);
    result.addAll(commandLineOptions);
    return result;
  }

  @NotNull
  @Contract(pure = true)
  public static List<String> getShowAllPackagesCommand() {
    // Asks Composer for the names of all available packages as JSON, not just the installed ones,
    // with no per-package details.
    return Arrays.asList("show", "--format=json", "-a", "--name-only");
  }

  @NotNull
  @Contract(pure = true)
  public static List<String> getShowPackageDetailsCommand(String name) {
    return Arrays.asList("show", name, "-a");
  }

  @NotNull
  @Contract(pure = true)
  public static List<String> getValidateCommand() {
    // Validates composer.json while skipping the publish-readiness checks and the lock-file
    // freshness check.
    return Arrays.asList("validate", "--no-check-publish", "--no-check-lock");
  }

  public static String getComposerGroupDisplayId() {
    // Combines the fixed id "Composer" with the localized title into one notification group id.
    return NotificationGroup.createIdWithTitle("Composer", PhpBundle.message("framework.composer"));
  }

  /**
   * Returns true when confirmation to trust the project is not given, so callers should abort
   * Composer work in that case.
   */
  public static boolean isProjectUntrusted(Project project) {
    return !TrustedProjectsDialog.confirmLoadingUntrustedProject(project,
                                                                 IdeBundle.message("untrusted.project.general.dialog.title"),
                                                                 PhpBundle.message("untrusted.composer.dialog.text"),
                                                                 IdeBundle.message("untrusted.project.dialog.trust.button"),
                                                                 IdeBundle.message("untrusted.project.dialog.distrust.button"));
  }

  /**
   * @param name name of the executor
   * @param maxThreadsNumberRegistryKey registry key whose positive value overrides the default thread limit
   */
  @NotNull
  public static ExecutorService createExecutorService(@NotNull String name, @Nullable String maxThreadsNumberRegistryKey) {
    // A null key or a non-positive registry value keeps the limit at zero, which selects the
    // processor-based default. For example, a registry value of 4 gives 4 threads, and two
    // processors give 1 thread.
    int maxThreadsLimit = 0;
    if (maxThreadsNumberRegistryKey != null) {
      maxThreadsLimit = Registry.intValue(maxThreadsNumberRegistryKey, 0);
    }
    int processes = maxThreadsLimit > 0 ? maxThreadsLimit : Math.max(Runtime.getRuntime().availableProcessors() - 2, 1);
    return AppExecutorUtil.createBoundedApplicationPoolExecutor(name, processes);
  }

  /**
   * Resolved once during class initialization, so it keeps the bundle text that was current at
   * that moment.
   */
  @NonNls public static final String COMPOSER_GROUP_DISPLAY_ID = PhpBundle.message("framework.composer");

  @NonNls
  public static List<String> getInstallationCommand(ComposerRunningData runningData, @NotNull String packageName, String version) {
    String installationTarget;
    if (StringUtil.isEmpty(version)) {
      installationTarget = packageName;
    }
    else {
      installationTarget = packageName + ":" + version;
    }

    return getSimpleBasicCommand(runningData, "require", installationTarget);
  }

  @NonNls
  public static List<String> getUpdatePackageCommand(ComposerRunningData runningData, @NotNull String packageName) {
    return getSimpleBasicCommand(runningData, "update", packageName, "--no-progress");
  }

  @NonNls
  public static List<String> getRemovePackageCommand(ComposerRunningData runningData, @NotNull String packageName) {
    return getSimpleBasicCommand(runningData, "remove", packageName, "--no-progress");
  }

  @NonNls
  public static List<String> getSimpleBasicCommand(ComposerRunningData runningData, @NotNull String... command) {
    final List<String> basicPart = runningData.getComposerCommandBeginning();
    List<String> commands = new ArrayList<>(basicPart.size() + command.length);
    commands.addAll(basicPart);
    Collections.addAll(commands, command);
    return commands;
  }

  /**
   * Treats the run as successful only when the output contains the line Composer prints while
   * generating autoload files; any other output counts as failure.
   */
  public static boolean checkInstallationOutput(@NonNls final String output) {
    if (output.contains("Generating autoload files")) {
          return true;
        }
    return false;
  }
}

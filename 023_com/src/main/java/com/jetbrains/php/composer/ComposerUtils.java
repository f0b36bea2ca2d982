/*
 * Static helpers for the IDE's Composer support. They find files such as composer.phar in the
 * project, preferring the shallowest path, and download the phar. They create a composer.json by
 * filling a live template in an editor, and build argument lists for require, update, remove and
 * create-project, each starting from the running data's command beginning. They also show command
 * output in a popup, resolve and refresh the vendor directory named in a config, and turn a config
 * file into a short path relative to its content root.
 */
package com.jetbrains.php.composer;

import com.intellij.codeInsight.FileModificationService;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.codeInsight.template.Expression;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Result;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.TextResult;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.ide.DataManager;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.command.CommandProcessor;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.fileChooser.FileChooserDescriptor;
import com.intellij.openapi.fileChooser.FileChooserDescriptorFactory;
import com.intellij.openapi.fileEditor.FileEditor;
import com.intellij.openapi.fileEditor.FileEditorManager;
import com.intellij.openapi.fileEditor.OpenFileDescriptor;
import com.intellij.openapi.fileEditor.TextEditor;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.roots.ProjectFileIndex;
import com.intellij.openapi.roots.ProjectRootManager;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.ui.popup.JBPopup;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.ui.popup.util.MinimizeButton;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.LocalFileSystem;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.ui.JBColor;
import com.intellij.ui.components.JBLabel;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.util.ui.JBUI;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.addDependency.ComposerPackage;
import com.jetbrains.php.util.PhpConfigurationUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Dimension;
import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JTextArea;
import javax.swing.JTextField;

import org.jetbrains.annotations.Contract;
import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerUtils {
  @NonNls public static final String COMPOSER_PHAR_NAME = "composer.phar";
  @NonNls public static final String COMPOSER_LINUX_NAME = "composer";
  @NonNls public static final String DOWNLOAD_URL = "https://getcomposer.org/composer.phar";
  @NonNls public static final String CONFIG_DEFAULT_FILENAME = "composer.json";
  @NonNls public static final String LOCK_FILE_NAME = "composer.lock";
  @NonNls public static final String COMPOSER_GROUP_DISPLAY_ID = PhpBundle.message("framework.composer");
  @NonNls public static final String VENDOR_DIR_DEFAULT_NAME = "vendor";
  /**
   * The template takes the last entry as the default for minimum-stability, so the position of
   * "stable" in this array matters.
   */
  @NonNls private static final String[] STABILITY_VERSIONS = {"dev", "alpha", "beta", "RC", "stable"};
  private static final Logger LOG = Logger.getInstance(ComposerUtils.class);
  /**
   * Orders files by depth, counted as '/'-separated path segments, so /p/composer.phar sorts
   * before /p/lib/composer.phar. Null sorts first, and equal depths compare as 0.
   */
  private static final Comparator<VirtualFile> PATH_LENGTH_COMPARATOR =
    (first, second) -> {
      if (first == second) return 0;
      if (first == null) return -1;
      if (second == null) return 1;
      int size1 = StringUtil.split(first.getPath(), "/").size();
      int size2 = StringUtil.split(second.getPath(), "/").size();
      return size1 - size2;
    };

  /**
   * Only static members are used, so instances are never needed.
   */
  private ComposerUtils() {
  }

  /**
   * The listener writes the whole chosen path into the field. The dialog opens at the project's
   * shallowest composer.phar only while the field is empty; otherwise, or when none is found, the
   * superclass picks the start location.
   */
  public static ComponentWithBrowseButton.BrowseFolderActionListener<JTextField> createPharBrowserListener(final TextFieldWithBrowseButton field, @Nullable final Component component) {
    final FileChooserDescriptor composerDescriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor();
    final ComponentWithBrowseButton.BrowseFolderActionListener<JTextField> composerBrowserListener =
      new ComponentWithBrowseButton.BrowseFolderActionListener<JTextField>(PhpBundle.message("framework.composer.path.dialog.path.to.composer"), PhpBundle.message("framework.composer.path.dialog.specify.composer.phar"), field, null, composerDescriptor, TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT) {
        @Nullable
        protected VirtualFile getInitialFile() {
          final String text = field.getText();
          // Text already typed is left for the superclass to resolve, so a user's path is never
          // replaced by a project search.
          if (StringUtil.isEmpty(text)) {
            final VirtualFile file = findFileInProject(component, COMPOSER_PHAR_NAME);
            if (file != null) {
              return file;
            }
          }
          return super.getInitialFile();
        }
      };
    return composerBrowserListener;
  }

  @Nullable
  public static VirtualFile findFileInProject(@Nullable final Component component, final String fileName) {
    Project project = null;
    if (component != null) {
      final DataContext dataContext = DataManager.getInstance().getDataContext(component);
      project = CommonDataKeys.PROJECT.getData(dataContext);
    }
    return findFileInProject(project, fileName);
  }

  /**
   * Searches the filename index in project scope only. With several matches it returns the one
   * with the fewest path segments; among equal depths, Collections.min keeps whichever the
   * collection yields first. A null project or no match gives null.
   */
  public static VirtualFile findFileInProject(@Nullable final Project project, final String fileName) {
    if (project != null) {
      final GlobalSearchScope projectScope = GlobalSearchScope.projectScope(project);
      final Collection<VirtualFile> virtualFiles = FilenameIndex.getVirtualFilesByName(project, fileName, projectScope);
      if (virtualFiles.isEmpty()) {
        return null;
      }
      return Collections.min(virtualFiles, PATH_LENGTH_COMPARATOR);
    }
    return null;
  }

  @Nullable
  public static VirtualFile downloadPhar(@Nullable Project project, JComponent component, @Nullable String toDir) {
    return PhpConfigurationUtil.downloadFile(project, component, toDir, DOWNLOAD_URL, COMPOSER_PHAR_NAME);
  }

  /**
   * Creates composer.json in the given directory, opens it, records its path in
   * ComposerDataService with the library-update flag set, and then inserts the template. An
   * IOException from creation or a missing PSI file is logged and ends the method. A refused write
   * preparation ends it silently.
   */
  static void initConfig(final VirtualFile parentDirForConfig, final Project project, Object requestor) {
    final VirtualFile config;
    try {
      config = parentDirForConfig.createChildData(requestor, CONFIG_DEFAULT_FILENAME);
    }
    catch (IOException e) {
      LOG.warn(e);
      return;
    }
    final PsiFile psiFile = PsiManager.getInstance(project).findFile(config);
    if (psiFile == null) {
      LOG.warn("Failed to find psi file for " + config.getUrl());
      return;
    }
    // Stops before opening an editor when the file cannot be made writable, so no template is
    // started on a read-only document.
    if (!FileModificationService.getInstance().preparePsiElementForWrite(psiFile)) {
      return;
    }
    final Template template = createConfigTemplate(project);
    final VirtualFile vFile = psiFile.getVirtualFile();
    LOG.assertTrue(vFile != null);
    // Navigating with focus opens the file, so the selected-editor lookup right after it can find
    // that editor. The asserts only log; they do not stop execution.
    new OpenFileDescriptor(project, vFile, 0).navigate(true);
    FileEditor fileEditor = FileEditorManager.getInstance(project).getSelectedEditor(vFile);
    LOG.assertTrue(fileEditor != null);
    LOG.assertTrue(fileEditor instanceof TextEditor);
    final Editor editor = ((TextEditor)fileEditor).getEditor();
    ComposerDataService.getInstance(project).setConfigPathAndLibraryUpdateStatus(vFile.getPath(), true);

    // The insertion runs inside a titled command so it forms one undoable step, and inside a write
    // action because starting the template changes the document. The caret goes to offset 0 so the
    // template text lands at the start of the new file.
    CommandProcessor.getInstance().executeCommand(project, () -> {
      final Runnable action = (() -> {
        editor.getCaretModel().moveToOffset(0);
        TemplateManager.getInstance(project).startTemplate(editor, template, false, null, null);
      });
      ApplicationManager.getApplication().runWriteAction(action);
    }, PhpBundle.message("framework.composer.comment.old.config.command.title"), null);
  }

  /**
   * Each variable's default node repeats a placeholder, such as vendor_name or package_name, that
   * the user tabs through and overwrites. For example, the name line reads
   * "vendor_name/package_name" until edited. License defaults to proprietary. Reformatting after
   * insertion normalises the indentation of the hand-written segments.
   */
  private static Template createConfigTemplate(final Project project) {
    final Template template = TemplateManager.getInstance(project).createTemplate("", "");
    template.addTextSegment("{\n   \"name\": \"");
    template.addVariable("vendor_name", new ConstantNode("vendor_name"), true);
    template.addTextSegment("/");
    template.addVariable("package_name", new ConstantNode("package_name"), true);
    template.addTextSegment("\",\n");
    template.addTextSegment("    \"description\": \"");
    template.addVariable("description_text", new ConstantNode("description_text"), true);
    template.addTextSegment("\",\n");
    template.addTextSegment("    \"minimum-stability\": \"");
    // The expression offers all five stability words as lookup items, while the separate default
    // node puts "stable", the array's last element, into the text.
    template.addVariable("minimum-stability", new PredefinedValuesExpression(STABILITY_VERSIONS), new ConstantNode(STABILITY_VERSIONS[STABILITY_VERSIONS.length - 1]), true);
    template.addTextSegment("\",\n");
    template.addTextSegment("    \"license\": \"");
    template.addVariable("license_text", new ConstantNode("proprietary"), true);
    template.addTextSegment("\",\n");
    template.addTextSegment("    \"authors\": [\n        {");
    template.addTextSegment("            \"name\": \"");
    template.addVariable("author's name", new ConstantNode("author's name"), true);
    template.addTextSegment("\",\n");
    template.addTextSegment("            \"email\": \"");
    template.addVariable("email@example.com", new ConstantNode("email@example.com"), true);
    template.addTextSegment("\"\n        }\n    ]\n}");
    // Where the caret rests when the template finishes.
    template.addEndVariable();
    template.setToReformat(true);
    return template;
  }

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
  public static List<String> getSimpleBasicCommand(ComposerRunningData runningData, @NotNull String... command) {
    final List<String> basicPart = runningData.getComposerCommandBeginning();
    List<String> commands = new ArrayList<>(basicPart.size() + command.length);
    commands.addAll(basicPart);
    Collections.addAll(commands, command);
    return commands;
  }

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
    // Without a version, scans the package's versions and keeps the most stable level seen. The
    // loop exits as soon as the overall most stable level is found. An empty version list leaves
    // stability null, so no flag is added.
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
      // With an explicit version, the flag follows that version's own stability, not the best
      // available one.
      stability = ComposerStability.getStability(version);
    }

    // The flag is emitted only for levels that report they need to be specified.
    if (stability != null && stability.needsToBeSpecified()) {
      commands.add("-s" + stability.getId());
    }
    return commands;
  }

  @NonNls
  public static List<String> getUpdatePackageCommand(ComposerRunningData runningData, @NotNull String packageName) {
    // --no-progress turns off Composer's progress display, so the captured output holds only
    // messages.
    return getSimpleBasicCommand(runningData, "update", packageName, "--no-progress");
  }

  @NonNls
  public static List<String> getRemovePackageCommand(ComposerRunningData runningData, @NotNull String packageName) {
    return getSimpleBasicCommand(runningData, "remove", packageName, "--no-progress");
  }

  @NotNull
  public static JBPopup createOutputPopup(String output, @NotNull final String message,
                                          @Nls(capitalization = Nls.Capitalization.Title) final String title,
                                          Project project) {
    JPanel mainPanel = new JPanel(new BorderLayout());
    final JBLabel label = new JBLabel(message);
    mainPanel.add(label, BorderLayout.NORTH);

    JTextArea outputTextArea = new JTextArea();
    outputTextArea.setEditable(false);
    outputTextArea.setLineWrap(true);
    outputTextArea.setWrapStyleWord(true);
    outputTextArea.setBackground(JBColor.WHITE);
    outputTextArea.setText(output);
    JBScrollPane scrollPane = new JBScrollPane(outputTextArea);
    mainPanel.add(scrollPane, BorderLayout.CENTER);

    JBPopup popup = JBPopupFactory.getInstance().createComponentPopupBuilder(mainPanel, mainPanel)
      .setTitle(title)
      .setMovable(true)
      .setResizable(true)
      .setDimensionServiceKey(project, "ComposerAddDependencyOutputPopupDimensionServiceKey", true)
      .setMinSize(new Dimension(JBUI.scale(600), JBUI.scale(300)))
      .setCancelButton(new MinimizeButton(PhpBundle.message("framework.composer.add.dependency.hide.tooltip")))
      .createPopup();
    return popup;
  }

  /**
   * A template expression that offers a fixed list of strings as completion choices.
   */
  private static class PredefinedValuesExpression extends Expression {
    private final String[] myValues;

    private PredefinedValuesExpression(String[] values) {
      myValues = values;
    }

    @Nullable
    public Result calculateResult(ExpressionContext context) {
      // Full and quick calculation give the same answer, so a variable with several choices never
      // gets an automatic value from this expression.
      return calculateQuickResult(context);
    }

    @Nullable
    public Result calculateQuickResult(ExpressionContext context) {
      // A result comes only from a single-element list. With the five stability words it returns
      // null, and the variable's default node supplies the text instead.
      return myValues.length == 1 ? new TextResult(myValues[0]) : null;
    }

    @Nullable
    public LookupElement[] calculateLookupItems(ExpressionContext context) {
      // One plain lookup item per value, in array order.
      LookupElement[] result = new LookupElement[myValues.length];
      for (int i = 0; i < myValues.length; i++) result[i] = LookupElementBuilder.create(myValues[i]);
      return result;
    }
  }

  @Nullable
  public static VirtualFile findVendorDir(@Nullable final VirtualFile composerJson, @Nullable String vendorDirRelPath) {
    if (composerJson == null || vendorDirRelPath == null) return null;
    final VirtualFile parent = composerJson.getParent();
    if (parent == null) return null;
    final File file = new File(parent.getPath());
    final File vendorDir = new File(file, vendorDirRelPath);
    return LocalFileSystem.getInstance().refreshAndFindFileByIoFile(vendorDir);
  }

  /**
   * Refreshes the whole tree below the directory, synchronously or not as asked. A null directory
   * returns at once, and postRefresh is then never run.
   */
  public static void refreshVendorDirectory(@Nullable final VirtualFile vendorDirectory, final boolean asynchronous, @Nullable final Runnable postRefresh) {
    if (vendorDirectory == null) {
      return;
    }
    vendorDirectory.refresh(asynchronous, true, postRefresh);
  }

  /**
   * Takes the vendor setting from the config; when that read yields null, nothing is refreshed.
   * The refresh is asynchronous with no callback, so this call returns before the vendor tree is
   * up to date.
   */
  public static void refreshVendorDir(@NotNull VirtualFile configFile) {
    Pair<String, String> vendorAndBin = ComposerConfigUtils.getVendorAndBinDirs(configFile);
    if (vendorAndBin == null) {
      return;
    }
    final VirtualFile vendorDir = findVendorDir(configFile, vendorAndBin.first);
    refreshVendorDirectory(vendorDir, true, null);
  }

  @Contract("!null,_->!null")
  public static String getPresentablePath(VirtualFile configFile, @NotNull Project project) {
    if (configFile == null) return null;
    final ProjectRootManager rootManager = ProjectRootManager.getInstance(project);
    final VirtualFile[] contentRoots = rootManager.getContentRoots();
    // The file index cannot be queried while indexing, so dumb mode, or an index that is not
    // ready, falls through to checking each content root as an ancestor of the file.
    if (!DumbService.isDumb(project)) {
      try {
        final ProjectFileIndex index = rootManager.getFileIndex();
        final VirtualFile contentRoot = index.getContentRootForFile(configFile);
        if (contentRoot != null) {
          return getPresentablePath(configFile, contentRoot, contentRoots);
        }
      }
      catch (IndexNotReadyException ignored) {
      }
    }

    for (VirtualFile contentRoot : contentRoots) {
      // An ancestor test, so a root like /a/b does not match a file under /a/bc.
      if (VfsUtilCore.isAncestor(contentRoot, configFile, false)) {
        return getPresentablePath(configFile, contentRoot, contentRoots);
      }
    }
    return configFile.getCanonicalPath();
  }

  /**
   * Builds "./" plus the root's name when the project has more than one content root, then the
   * path relative to that root. With roots /w/app and /w/lib, /w/app/sub/composer.json becomes
   * "./app/sub/composer.json"; with only /w/app it becomes "./sub/composer.json".
   */
  @NotNull
  private static String getPresentablePath(@NotNull final VirtualFile composerJson,
                                           @NotNull VirtualFile contentRoot,
                                           @NotNull final VirtualFile[] contentRoots) {
    String relPath = VfsUtilCore.getRelativePath(composerJson, contentRoot, '/');
    StringBuilder sb = new StringBuilder();
    sb.append(".").append("/");
    // The root name is added only to tell roots apart; with a single root it would add nothing.
    if (contentRoots.length > 1) {
      final String contentRootName = contentRoot.getName();
      sb.append(contentRootName).append("/");
    }
    sb.append(relPath);
    final String presentation = sb.toString();
    return presentation;
  }
}

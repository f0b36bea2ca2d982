/*
 * Helpers for running Composer from the IDE: finding or downloading the Composer archive, creating
 * a starter composer.json through a live template, and building argument arrays for the require,
 * create-project and update commands. The require and update builders read the Composer path and
 * PHP path from the project's ComposerDataService. When no PHP path is set there, they fall back
 * to a PHP command macro. User options are split with shell-style quoting and appended after the
 * fixed arguments. File lookup can resolve a project from a UI component and returns the
 * shallowest matching file.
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
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.ComponentWithBrowseButton;
import com.intellij.openapi.ui.TextComponentAccessor;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.search.FilenameIndex;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ArrayUtil;
import com.intellij.util.execution.ParametersListUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.composer.addDependency.ComposerPackage;
import com.jetbrains.php.macro.PhpExecutableMacro;
import com.jetbrains.php.util.PhpConfigurationUtil;

import java.awt.Component;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

import javax.swing.JComponent;
import javax.swing.JTextField;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerUtils {

  @NonNls
  public static final String COMPOSER_PHAR_NAME = "composer.phar";

  @NonNls
  public static final String COMPOSER_LINUX_NAME ="composer";

  @NonNls
  public static final String DOWNLOAD_URL = "https://getcomposer.org/composer.phar";

  @NonNls
  public static final String CONFIG_DEFAULT_FILENAME = "composer.json";

  @NonNls
  public static final String LOCK_FILE_NAME = "composer.lock";

  @NonNls
  public static final String COMPOSER_GROUP_DISPLAY_ID = PhpBundle.message("framework.composer");

  @NonNls
  public static final String VENDOR_DIR_DEFAULT_NAME = "vendor";

  /**
   * Ordered from least to most stable; the last entry becomes the template's default for
   * minimum-stability.
   */
  @NonNls
  private static final String[] STABILITY_VERSIONS = new String[]{"dev", "alpha", "beta", "RC", "stable"};

  private ComposerUtils() {
  }

  private static final Logger LOG = Logger.getInstance("#" + ComposerUtils.class.getName());

  /**
   * Orders files by how many segments their path splits into on "/", so "/p/composer.phar" sorts
   * before "/p/lib/composer.phar". A null file sorts before any file, and the same reference
   * compares equal.
   */
  private static final Comparator<VirtualFile> PATH_LENGTH_COMPARATOR = new Comparator<VirtualFile>() {
    @Override
    public int compare(VirtualFile o1, VirtualFile o2) {
      if (o1 == o2) return 0;
      if (o1 == null) return -1;
      if (o2 == null) return 1;
      final int size1 = StringUtil.split(o1.getPath(), "/").size();
      final int size2 = StringUtil.split(o2.getPath(), "/").size();
      // Segment counts are small, so subtracting them cannot overflow.
      return size1 - size2;
    }
  };

  /**
   * Browse listener for a Composer path field that lets the user pick a single file, with jars
   * excluded, and writes the whole chosen path into the field.
   */
  public static ComponentWithBrowseButton.BrowseFolderActionListener<JTextField> createPharBrowserListener(final TextFieldWithBrowseButton field,
                                                                                                            @Nullable final Component component) {
    final FileChooserDescriptor singleFileDescriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor();
    return new ComponentWithBrowseButton.BrowseFolderActionListener<JTextField>(PhpBundle.message("framework.composer.path.dialog.path.to.composer"),
                                                                                PhpBundle
                                                                                  .message("framework.composer.path.dialog.specify.composer.phar"),
                                                                                field, null, singleFileDescriptor,
                                                                                TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT) {
      @Override
      @Nullable
      protected VirtualFile getInitialFile() {
        final String text = field.getText();
        // A suggested start location is used only when the field is empty; typed text always wins.
        if (StringUtil.isEmpty(text)) {
          final VirtualFile file = findFileInProject(component, COMPOSER_PHAR_NAME);
          if (file != null) return file;
        }

        // Reached for non-empty text or when the project has no composer.phar, leaving the start
        // location to the base listener.
        return super.getInitialFile();
      }
    };
  }

  /**
   * Resolves the project from the component's data context. A null component, or a context without
   * a project, yields a null project and therefore a null result.
   */
  @Nullable
  public static VirtualFile findFileInProject(@Nullable Component component, final String fileName) {
    Project project;
    if (component == null) {
      project = null;
    }
    else {
      final DataContext context = DataManager.getInstance().getDataContext(component);
      project = CommonDataKeys.PROJECT.getData(context);
    }

    return findFileInProject(project, fileName);
  }

  /**
   * Searches the project scope index for files named exactly fileName. It returns null for a null
   * project or no match; otherwise it returns the shallowest match, and among equal depths
   * Collections.min keeps the first one the index returned.
   */
  public static VirtualFile findFileInProject(@Nullable final Project project, final String fileName) {
    if (project != null) {
      final GlobalSearchScope scope = GlobalSearchScope.projectScope(project);
      final Collection<VirtualFile> files = FilenameIndex.getVirtualFilesByName(project, fileName, scope);
      if (files.isEmpty()) return null;
      return Collections.min(files, PATH_LENGTH_COMPARATOR);
    }
    return null;
  }

  /**
   * Downloads the Composer archive into toDir under the name composer.phar. A null result means no
   * file was produced.
   */
  @Nullable
  public static VirtualFile downloadPhar(@Nullable final Project project, final JComponent component, @Nullable final String toDir) {
    return PhpConfigurationUtil.downloadFile(project, component, toDir, DOWNLOAD_URL, "composer.phar");
  }

  /**
   * Creates composer.json in the given directory, opens it, registers it as the project's config,
   * and then fills it by running the config template in the editor.
   */
  static void initConfig(final VirtualFile parentDirForConfig, final Project project, final Object requestor) {
    final VirtualFile config;
    try {
      // A creation failure is only logged as a warning; nothing is opened or registered.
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

    // Returns silently when the file cannot be made writable, leaving an empty composer.json on
    // disk.
    if (!FileModificationService.getInstance().preparePsiElementForWrite(psiFile)) {
      return;
    }

    final Template template = createConfigTemplate(project);

    final VirtualFile vFile = psiFile.getVirtualFile();
    LOG.assertTrue(vFile != null);
    // Opening and focusing the file must come first, because the next line looks up the editor
    // currently selected for vFile.
    new OpenFileDescriptor(project, vFile, 0).navigate(true);
    final FileEditor fileEditor = FileEditorManager.getInstance(project).getSelectedEditor(vFile);
    LOG.assertTrue(fileEditor != null);
    LOG.assertTrue(fileEditor instanceof TextEditor);
    final Editor editor = ((TextEditor)fileEditor).getEditor();

    // The config path is recorded, with library update turned on, before the template has filled
    // in any content.
    ComposerDataService.getInstance(project).setConfigPathAndLibraryUpdateStatus(vFile.getPath(), true);

    // Running inside a named command groups the template insertion into one undoable step; the
    // write action is needed because the template inserts text into the document.
    CommandProcessor.getInstance().executeCommand(
      project,
      new Runnable() {
        @Override
        public void run() {
          final Runnable action = new Runnable() {
            @Override
            public void run() {
              // The file was just created empty, so placing the caret at offset 0 makes the
              // template fill it from the start.
              editor.getCaretModel().moveToOffset(0);
              TemplateManager.getInstance(project).startTemplate(editor, template, false, null, null);
            }
          };
          ApplicationManager.getApplication().runWriteAction(action);
        }
      },
      PhpBundle.message("framework.composer.comment.old.config.command.title"),
      null
    );
  }

  /**
   * Builds a composer.json skeleton in which each field is a variable the user tabs through,
   * prefilled with its own placeholder text. License defaults to "proprietary", and
   * minimum-stability offers the five stability levels with "stable" as the default. The end
   * variable puts the caret after the closing brace, and reformatting normalizes the indentation
   * of the literal segments.
   */
  private static Template createConfigTemplate(final Project project) {
    final Template template = TemplateManager.getInstance(project).createTemplate("", "");
    template.addTextSegment("{\n"
                            + "   \"name\": \"");
    template.addVariable("vendor_name", new ConstantNode("vendor_name"), true);
    template.addTextSegment("/");
    template.addVariable("package_name", new ConstantNode("package_name"), true);
    template.addTextSegment("\",\n");
    template.addTextSegment("    \"description\": \"");
    template.addVariable("description_text", new ConstantNode("description_text"), true);
    template.addTextSegment("\",\n");
    template.addTextSegment("    \"minimum-stability\": \"");
    template.addVariable("minimum-stability", new PredefinedValuesExpression(STABILITY_VERSIONS),
                         new ConstantNode(STABILITY_VERSIONS[STABILITY_VERSIONS.length - 1]), true);
    template.addTextSegment("\",\n");
    template.addTextSegment("    \"license\": \"");
    template.addVariable("license_text", new ConstantNode("proprietary"), true);
    template.addTextSegment("\",\n");
    template.addTextSegment("    \"authors\": [\n"
                            + "        {");
    template.addTextSegment("            \"name\": \"");
    template.addVariable("author's name", new ConstantNode("author's name"), true);
    template.addTextSegment("\",\n");
    template.addTextSegment("            \"email\": \"");
    template.addVariable("email@example.com", new ConstantNode("email@example.com"), true);
    template.addTextSegment("\"\n"
                            + "        }\n"
                            + "    ]\n"
                            + "}");
    template.addEndVariable();
    template.setToReformat(true);
    return template;
  }

  /**
   * Counts an install as successful only when the output contains Composer's autoload-generation
   * message; any other output, including error text, gives false.
   */
  public static boolean checkInstallationOutput(@NonNls final String output) {
    if (output.contains("Generating autoload files")) {
          return true;
        }
    return false;
  }

  @NonNls
  public static String[] getInstallationCommand(final Project project, @NotNull final ComposerPackage aPackage, final String version, @Nullable final String commandLineOptions) {
    final ComposerDataService ds = ComposerDataService.getInstance(project);
    final String php = getPhpCommand(ds, project);
    final String composer = ds.getPath();
    final String packageName;
    // A null or empty version gives the bare name. Package "a/b" with version "1.0" gives
    // "a/b:1.0".
    if (StringUtil.isEmpty(version)) {
      packageName = aPackage.getName();
    } else {
      packageName = aPackage.getName() + ":" + version;
    }

    final String[] optionsArr;
    // Null options add nothing; otherwise quoting is respected, so "--dev --no-update" becomes two
    // separate elements.
    if (commandLineOptions == null) {
      optionsArr = ArrayUtil.EMPTY_STRING_ARRAY;
    } else {
      optionsArr = ParametersListUtil.parseToArray(commandLineOptions);
    }

    final String[] commandLineArr = new String[]{
      php,
      composer,
      "require",
      packageName
    };

    // Copies the four fixed arguments first and the options after them, so the options always
    // trail the package name.
    final String[] all = new String[commandLineArr.length + optionsArr.length];
    System.arraycopy(commandLineArr, 0, all, 0, commandLineArr.length);
    System.arraycopy(optionsArr, 0, all, commandLineArr.length, optionsArr.length);
    return all;
  }

  @NonNls
  public static String[] getCreateProjectCommand(@NotNull final ComposerPackage aPackage, final String version, final String composerExePath, final String newProjectPath, @Nullable final String phpExePath, @Nullable final String commandLineOptions) {
    final List<String> options = new ArrayList<String>();
    // Without an explicit PHP path, it uses the default PHP path configured for the IDE's default
    // project, not the current one.
    options.add(phpExePath != null ? phpExePath :
                            InterpretersComboWithBrowseButton.getDefaultPhpPath(ProjectManager.getInstance().getDefaultProject()));
    options.add(composerExePath);
    options.add("create-project");
    options.add(aPackage.getName());
    options.add(newProjectPath);
    if (version != null) {
      options.add(version);
    }
    if (commandLineOptions != null) {
      final List<String> additionalOptions = ParametersListUtil.parse(commandLineOptions);
      for (String additionalOption : additionalOptions) {
        options.add(additionalOption);
      }
    }

    // without an explicit version, pick the most stable stability found among the package versions
    ComposerStability requiredStability;
    if (version == null) {
      requiredStability = null;
      // Keeps the first version whose stability beats every earlier one. An empty version list
      // leaves requiredStability null, so no stability flag is added.
      for (String compareVersion : aPackage.getVersions()) {
        final ComposerStability currentStability = ComposerStability.getStability(compareVersion);
        if (requiredStability == null || currentStability.isMoreStableThan(requiredStability)) {
          requiredStability = currentStability;
        }
        // Stops scanning once the most stable level is reached, since nothing can beat it.
        if (ComposerStability.getMostStable() == requiredStability) {
          break;
        }
      }
    } else {
      requiredStability = ComposerStability.getStability(version);
    }

    // The flag is added only for stability levels that need it, and it lands after the user's own
    // options, e.g. "-s" followed by the level id.
    if (requiredStability != null && requiredStability.needsToBeSpecified()) {
      options.add("-s" + requiredStability.getId());
    }

    return ArrayUtil.toStringArray(options);
  }

  /**
   * Template expression that offers a fixed list of choices as lookup items.
   */
  private static class PredefinedValuesExpression extends Expression {
    private final String[] myValues;

    private PredefinedValuesExpression(String[] values) {
      myValues = values;
    }

    @Nullable
    public Result calculateResult(ExpressionContext context) {
      return calculateQuickResult(context);
    }

    @Nullable
    public Result calculateQuickResult(ExpressionContext context) {
      // With exactly one choice it is filled in automatically. Otherwise null is returned, so the
      // variable keeps its default value and the user picks from the lookup.
      if (myValues.length == 1) {
        return new TextResult(myValues[0]);
      }
      return null;
    }

    @Nullable
    public LookupElement[] calculateLookupItems(ExpressionContext context) {
      // One plain lookup item per value, in the order given.
      final LookupElement[] result = new LookupElement[myValues.length];
      for (int i = 0; i < myValues.length; i++) {
        result[i] = LookupElementBuilder.create(myValues[i]);
      }
      return result;
    }
  }

  @NonNls
  public static String[] getUpdatePackageCommand(final Project project, @NotNull final ComposerPackage aPackage) {
    final ComposerDataService ds = ComposerDataService.getInstance(project);
    final String php = getPhpCommand(ds, project);
    final String composer = ds.getPath();
    return new String[]{
      php,
      composer,
      "update",
      aPackage.getName(),
      "--no-progress"
    };
  }

  @NotNull
  private static String getPhpCommand(@NotNull ComposerDataService service, @Nullable Project project) {
    String path = service.getPhpPath();
    if (path == null) {
      return PhpExecutableMacro.getPhpCommand(project);
    }
    return path;
  }
}

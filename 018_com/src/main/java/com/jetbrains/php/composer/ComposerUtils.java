/*
 * Static helpers for Composer support in the IDE: finding composer.phar in a project, downloading
 * it, creating a composer.json from a live template, and building command lines for "require" and
 * "create-project". findFileInProject gets the project from a Swing component's data context and
 * picks the shallowest matching file; the browse listener uses it to choose where the file chooser
 * starts. initConfig creates the config file, opens it, records its path in ComposerDataService
 * and then expands the template from createConfigTemplate inside an undoable command. The two
 * command builders read the PHP executable from PhpExecutableMacro; the require builder also reads
 * the stored Composer path.
 */
package com.jetbrains.php.composer;

import com.intellij.codeInsight.CodeInsightUtilBase;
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
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.PlatformDataKeys;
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

  @NonNls public static final String COMPOSER_PHAR_NAME = "composer.phar";
  @NonNls public static final String COMPOSER_LINUX_NAME = "composer";
  @NonNls public static final String DOWNLOAD_URL = "https://getcomposer.org/" + COMPOSER_PHAR_NAME;

  @NonNls public static final String CONFIG_DEFAULT_FILENAME = "composer.json";
  @NonNls public static final String COMPOSER_GROUP_DISPLAY_ID = PhpBundle.message("framework.composer");

  @NonNls public static final String VENDOR_DIR_DEFAULT_NAME = "vendor";

  /**
   * Ordered from least to most stable, so the last entry, "stable", serves as the template default
   * and the whole array becomes the completion list for minimum-stability.
   */
  @NonNls private static final String[] STABILITY_VERSIONS = new String[]{"dev", "alpha", "beta", "RC", "stable"};
  private static final Logger LOG = Logger.getInstance("#" + ComposerUtils.class.getName());

  private ComposerUtils() {
  }

  /**
   * The returned listener fills the field with the whole path of a single non-jar file chosen by
   * the user; component is only used to find the project to search.
   */
  public static ComponentWithBrowseButton.BrowseFolderActionListener<JTextField> createPharBrowserListener(final TextFieldWithBrowseButton field,
                                                                                                           @Nullable final Component component) {
    FileChooserDescriptor singleFileDescriptor = FileChooserDescriptorFactory.createSingleFileNoJarsDescriptor();
    return new ComponentWithBrowseButton.BrowseFolderActionListener<JTextField>(PhpBundle.message("framework.composer.path.dialog.path.to.composer"),
                                                                                PhpBundle.message(
                                                                                  "framework.composer.path.dialog.specify.composer.phar"),
                                                                                field, null, singleFileDescriptor,
                                                                                TextComponentAccessor.TEXT_FIELD_WHOLE_TEXT) {
      @Override
      @Nullable
      protected VirtualFile getInitialFile() {
        String text = field.getText();
        // Only an empty field triggers the project search, so a path the user already typed still
        // decides where the chooser opens.
        if (StringUtil.isEmpty(text)) {
          VirtualFile file = findFileInProject(component, COMPOSER_PHAR_NAME);
          if (file != null) {
            return file;
          }
        }
        return super.getInitialFile();
      }
    };
  }

  /**
   * A null component gives a null project, and the private overload then returns null without
   * searching.
   */
  @Nullable
  public static VirtualFile findFileInProject(@Nullable Component component, String fileName) {
    Project project;
    if (component == null) {
      project = null;
    }
    else {
      final DataContext context = DataManager.getInstance().getDataContext(component);
      project = PlatformDataKeys.PROJECT.getData(context);
    }
    return findFileInProject(project, fileName);
  }

  /**
   * Searches only project scope; with several matches the one with the fewest path segments wins,
   * e.g. /p/composer.phar is chosen over /p/lib/composer.phar.
   */
  private static VirtualFile findFileInProject(@Nullable Project project, String fileName) {
    if (project != null) {
      GlobalSearchScope scope = GlobalSearchScope.projectScope(project);
      Collection<VirtualFile> files = FilenameIndex.getVirtualFilesByName(project, fileName, scope);
      if (files.isEmpty()) {
        return null;
      }
      return Collections.min(files, PATH_LENGTH_COMPARATOR);
    }
    return null;
  }

  /**
   * Compares by the number of '/'-separated segments, not by character length, so depth decides;
   * null sorts before any file and the same reference compares equal.
   */
  private static final Comparator<VirtualFile> PATH_LENGTH_COMPARATOR = new Comparator<VirtualFile>() {
    public int compare(VirtualFile o1, VirtualFile o2) {
      if (o1 == o2) return 0;
      if (o1 == null) return -1;
      if (o2 == null) return 1;
      int size1 = StringUtil.split(o1.getPath(), "/").size();
      int size2 = StringUtil.split(o2.getPath(), "/").size();
      return size1 - size2;
    }
  };

  /**
   * Thin wrapper that fixes the download URL and target file name; toDir and project may be null
   * and are passed through unchanged.
   */
  @Nullable
  public static VirtualFile downloadPhar(@Nullable final Project project, final JComponent component, @Nullable final String toDir) {
    return PhpConfigurationUtil.downloadFile(project, component, toDir, DOWNLOAD_URL, COMPOSER_PHAR_NAME);
  }

  /**
   * createChildData changes the virtual file system, so this must run where writes are allowed; if
   * the file cannot be created (an IOException), the failure is only logged and nothing else
   * happens.
   */
  static void initConfig(VirtualFile parentDirForConfig, final Project project, final Object requestor) {
    VirtualFile config;
    try {
      config = parentDirForConfig.createChildData(requestor, CONFIG_DEFAULT_FILENAME);
    }
    catch (IOException e) {
      LOG.warn(e);
      return;
    }

    PsiFile psiFile = PsiManager.getInstance(project).findFile(config);
    if (psiFile == null) {
      LOG.warn("Failed to find psi file for " + config.getUrl());
      return;
    }
    // Stops without a message when the file cannot be made writable, before the editor is opened
    // or the config path is stored.
    if (!CodeInsightUtilBase.preparePsiElementForWrite(psiFile)) {
      return;
    }

    final Template template = createConfigTemplate(project);
    final VirtualFile vFile = psiFile.getVirtualFile();
    LOG.assertTrue(vFile != null);
    // Opening with focus must come first, because the selected editor for vFile is looked up right
    // after and is asserted to be a text editor.
    new OpenFileDescriptor(project, vFile, 0).navigate(true);
    final FileEditor fileEditor = FileEditorManager.getInstance(project).getSelectedEditor(vFile);
    LOG.assertTrue(fileEditor != null);
    LOG.assertTrue(fileEditor instanceof TextEditor);
    final Editor editor = ((TextEditor)fileEditor).getEditor();

    // The new file is registered as the project's Composer config before the template is filled
    // in, so the stored path exists even if the user abandons the template.
    ComposerDataService.getInstance(project).setConfigPath(vFile.getPath());
    // Wrapping in a command makes the template insertion one named undo step; the write action is
    // needed because starting the template edits the document, and the caret goes to offset 0 so
    // the text lands at the start of the new empty file.
    CommandProcessor.getInstance().executeCommand(project, new Runnable() {
      public void run() {
        final Runnable action = new Runnable() {
          public void run() {
            editor.getCaretModel().moveToOffset(0);
            TemplateManager.getInstance(project).startTemplate(editor, template, false, null, null);
          }
        };
        ApplicationManager.getApplication().runWriteAction(action);
      }
    }, PhpBundle.message("framework.composer.comment.old.config.command.title"), null);
  }

  /**
   * Each placeholder uses its own name as default text, and the user tabs through them in the
   * order added; addEndVariable puts the caret after the closing brace, and reformatting after
   * expansion fixes the indentation of the raw text segments.
   */
  private static Template createConfigTemplate(final Project project) {
    final TemplateManager templateManager = TemplateManager.getInstance(project);
    final Template template = templateManager.createTemplate("", "");
    template.addTextSegment("{\n   \"name\": \"");
    template.addVariable("vendor_name", new ConstantNode("vendor_name"), true);
    template.addTextSegment("/");
    template.addVariable("package_name", new ConstantNode("package_name"), true);
    template.addTextSegment("\",\n");

    template.addTextSegment("    \"description\": \"");
    template.addVariable("description_text", new ConstantNode("description_text"), true);
    template.addTextSegment("\",\n");

    template.addTextSegment("    \"minimum-stability\": \"");
    // The default is STABILITY_VERSIONS[4], i.e. "stable", while the expression supplies the five
    // values as completion choices.
    template.addVariable("minimum-stability", new PredefinedValuesExpression(STABILITY_VERSIONS),
                         new ConstantNode(STABILITY_VERSIONS[STABILITY_VERSIONS.length - 1]), true);
    template.addTextSegment("\",\n");

    template.addTextSegment("    \"authors\": [\n        {");
    template.addTextSegment("            \"name\": \"");
    template.addVariable("author's name", new ConstantNode("author's name"), true);
    template.addTextSegment("\",\n");
    template.addTextSegment("            \"email\": \"");
    template.addVariable("email@example.com", new ConstantNode("email@example.com"), true);
    template.addTextSegment("\"\n        }\n    ]\n}");
    template.addEndVariable();

    template.setToReformat(true);
    return template;
  }

  /**
   * Success is judged only by this phrase appearing in Composer's output; any other output,
   * including an empty string, counts as failure.
   */
  public static boolean checkInstallationOutput(@NonNls String output) {
    if (output.contains("Generating autoload files")) {
      return true;
    }
    return false;
  }

  /**
   * Builds an argv for "composer require": a null or empty version gives just the package name,
   * otherwise name:version, e.g. "vendor/pkg" with "1.0" becomes "vendor/pkg:1.0"; the
   * non-interactive form adds -n and --no-progress.
   */
  @NonNls
  public static String[] getInstallationCommand(Project project, @NotNull final ComposerPackage aPackage, String version, boolean interactive) {
    String phpCommand = PhpExecutableMacro.getPhpCommand(project);
    ComposerDataService composerDataService = ComposerDataService.getInstance(project);
    final String composerPath = composerDataService.getPath();

    String installationTarget;
    if (StringUtil.isEmpty(version)) {
      installationTarget = aPackage.getName();
    }
    else {
      installationTarget = aPackage.getName() + ':' + version;
    }
    return interactive ? new String[]{phpCommand, composerPath, "require", installationTarget} :
           new String[]{phpCommand, composerPath, "require", installationTarget, "-n", "--no-progress"};
  }

  /**
   * Unlike getInstallationCommand, the Composer path comes from the caller and the command is
   * always non-interactive; the version is appended only when non-null, so an empty string is
   * still passed as an argument.
   */
  @NonNls
  public static String[] getCreateProjectCommand(Project project,
                                                 @NotNull final ComposerPackage aPackage,
                                                 String version,
                                                 String composerPath,
                                                 String newProjectPath) {
    List<String> commands = new ArrayList<String>();
    String phpCommand = PhpExecutableMacro.getPhpCommand(project);
    commands.add(phpCommand);
    commands.add(composerPath);
    commands.add("create-project");
    commands.add(aPackage.getName());
    commands.add(newProjectPath);
    if (version != null) {
      commands.add(version);
    }
    commands.add("-n");
    commands.add("--no-progress");
    final ComposerStability stability;
    // With no version given, scans the package's versions for the highest stability and stops
    // early once the most stable level is reached; a package with no versions leaves stability
    // null, so no -s flag is added.
    if (version == null) {
      ComposerStability maxStability = null;
      for (String currentVersion : aPackage.getVersions()) {
        final ComposerStability currentStability = ComposerStability.getStability(currentVersion);
        if (maxStability == null || currentStability.isMoreStableThan(maxStability)) {
          maxStability = currentStability;
        }
        if (ComposerStability.getMostStable() == maxStability) {
          break;
        }
      }
      stability = maxStability;
    }
    else {
      stability = ComposerStability.getStability(version);
    }
    // The id is joined to the flag without a space, e.g. an id of "dev" gives "-sdev"; whether the
    // flag appears at all is left to ComposerStability.
    if (stability != null && stability.needsToBeSpecified()) {
      commands.add("-s" + stability.getId());
    }
    return ArrayUtil.toStringArray(commands);
  }

  /**
   * Template expression that offers a fixed list of values as completion items instead of
   * computing text.
   */
  private static class PredefinedValuesExpression extends Expression {
    private final String[] myValues;

    private PredefinedValuesExpression(String[] values) {
      myValues = values;
    }

    @Nullable
    @Override
    public Result calculateResult(ExpressionContext context) {
      return calculateQuickResult(context);
    }

    @Nullable
    @Override
    public Result calculateQuickResult(ExpressionContext context) {
      // A value is produced automatically only when exactly one choice exists; with several, null
      // is returned so no value is forced on the user.
      return myValues.length == 1 ? new TextResult(myValues[0]) : null;
    }

    @Nullable
    @Override
    public LookupElement[] calculateLookupItems(ExpressionContext context) {
      // One lookup item per value in array order, so for stability the list runs from "dev" to
      // "stable".
      LookupElement[] result = new LookupElement[myValues.length];
      for (int i = 0; i < myValues.length; i++) {
        result[i] = LookupElementBuilder.create(myValues[i]);
      }
      return result;
    }
  }
}

/*
 * Defines a Codeception run configuration on top of the generic PHP test run configuration. A
 * shared validator accepts PHP and Gherkin files and checks that a named test exists in them; the
 * constructor hands it to the base class with the handler, version detector and fix. The settings
 * editor adds a method-chooser button to the Method field. The working directory is resolved from
 * the command-line settings, then the configuration file's folder, then the base default. Console
 * properties use a location provider built on a path mapper, which is remote for a remote
 * interpreter and local otherwise.
 */
package com.jetbrains.php.codeception.run;

import com.intellij.execution.ExecutionException;
import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.fileTypes.FileType;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.TextFieldWithBrowseButton;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiFile;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.behat.BehatUtil;
import com.jetbrains.php.codeception.CodeceptionBundle;
import com.jetbrains.php.codeception.CodeceptionConfigurable;
import com.jetbrains.php.codeception.CodeceptionUtil;
import com.jetbrains.php.config.PhpProjectConfigurationFacade;
import com.jetbrains.php.config.commandLine.PhpCommandLinePathProcessor;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.phpunit.PhpMethodChooserDialog;
import com.jetbrains.php.phpunit.PhpUnitConsoleProperties;
import com.jetbrains.php.run.PhpCommandLineSettings;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.run.remote.PhpRemoteInterpreterManager;
import com.jetbrains.php.testFramework.PhpTestFrameworkConfiguration;
import com.jetbrains.php.testFramework.run.PhpDefaultTestRunnerSettingsValidator;
import com.jetbrains.php.testFramework.run.PhpTestRunConfiguration;
import com.jetbrains.php.testFramework.run.PhpTestRunConfigurationEditor;
import com.jetbrains.php.testFramework.run.PhpTestRunConfigurationSettings;
import com.jetbrains.php.testFramework.run.PhpTestRunnerSettings;
import com.jetbrains.php.util.pathmapper.PhpPathMapper;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.plugins.cucumber.psi.GherkinFileType;

public class CodeceptionRunConfiguration extends PhpTestRunConfiguration {
  private static final Logger LOG = Logger.getInstance(CodeceptionRunConfiguration.class.getName());
  public static final String ALL_TESTS = "All";
  /**
   * ALL_TESTS comes first, and this same list is given to both the validator and the editor as the
   * supported types.
   */
  public static final List<String> TYPES = ContainerUtil.newArrayList(ALL_TESTS, "acceptance", "functional", "unit");
  public static final PhpDefaultTestRunnerSettingsValidator VALIDATOR = new PhpDefaultTestRunnerSettingsValidator(
    ContainerUtil.<FileType>newArrayList(PhpFileType.INSTANCE, GherkinFileType.INSTANCE), TYPES,
    (file, name) -> {
      // For a PHP file, the name matches if any class in it has a method of that name that
      // CodeceptionUtil accepts as a test; classes without such a method yield null and are
      // skipped by the null check.
      if (file instanceof PhpFile) {
        return PhpPsiUtil.findAllClasses((PhpFile)file)
                         .stream()
                         .map(clazz -> clazz.findMethodByName(name))
                         .anyMatch(method -> method != null && CodeceptionUtil.isTestMethod(method));
      }
      // Any other accepted file, in practice a Gherkin one, is searched for a Behat scenario with
      // that name.
      return BehatUtil.findScenarioByName(file.getProject(), file, name) != null;
    }, false, true);

  public CodeceptionRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name, CodeceptionUtil.TOOL_NAME, VALIDATOR, CodeceptionRunConfigurationHandler.getInstance(),
          CodeceptionConfigurable.VERSION_DETECTOR, CodeceptionConfigurable.createFix(project));
  }

  @NotNull
  @Override
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    final PhpTestRunConfigurationEditor editor = getConfigurationEditor(ContainerUtil.newEnumMap(PhpTestRunnerSettings.Scope.class));
    editor.setSupportedTypes(TYPES);
    editor.setRunnerOptionsDocumentation("http://codeception.com/docs/reference/Commands#Run");

    // The Method field gets its browse button wired here, so the user can pick a test method
    // instead of typing its name.
    TextFieldWithBrowseButton methodTextField = editor.getByScope(PhpTestRunnerSettings.Scope.Method);
    methodTextField.getButton().addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The file is resolved from the File field's text at click time, so edits made to that
        // field after the editor was built are respected.
        PsiFile file = PhpRunUtil.findPsiFile(getProject(), editor.getByScope(PhpTestRunnerSettings.Scope.File).getText());
        if (!(file instanceof PhpFile)) return;

        Collection<PhpClass> classes = PhpPsiUtil.findAllClasses((PhpFile)file);
        if (classes.isEmpty()) return;

        String title = CodeceptionBundle.message("php.codeception.run.configuration.ui.choose.specification.dialog.title");
        String selection = methodTextField.getText();
        // Only the first class is offered; in a file with two classes, methods of the second
        // cannot be chosen through this dialog.
        PhpClass clazz = classes.iterator().next();
        // The filter casts each element to Method, so the chooser shows only those that
        // CodeceptionUtil counts as test methods.
        PhpMethodChooserDialog dialog = new PhpMethodChooserDialog(
          clazz, el -> CodeceptionUtil.isTestMethod((Method)el), editor.getComponent(), selection, title);
        if (dialog.showAndGet()) {
          Method method = (Method)dialog.getSelectedElement();
          // Only the bare method name is stored, not a class-qualified one.
          methodTextField.setText(method.getName());
        }
      }
    });
    // The button is made visible explicitly, since attaching a listener alone does not show it.
    methodTextField.getButton().setVisible(true);

    return editor;
  }

  @Override
  @Nullable
  protected String getWorkingDirectory(@NotNull Project project, @NotNull PhpTestRunConfigurationSettings settings,
                                       @Nullable PhpTestFrameworkConfiguration config) {
    final PhpCommandLineSettings cli = settings.getCommandLineSettings();
    // A working directory set in the command-line settings always wins over the derived ones
    // below.
    if (StringUtil.isNotEmpty(cli.getWorkingDirectory())) {
      return cli.getWorkingDirectory();
    }

    // Otherwise the configuration file's parent folder is used, e.g. /p/tests/codeception.yml
    // gives /p/tests.
    String configurationFilePath = getConfigurationFile(settings.getRunnerSettings(), config);
    if (!StringUtil.isEmptyOrSpaces(configurationFilePath)) {
      final VirtualFile file = PhpRunUtil.findFile(configurationFilePath);
      if (file != null) {
        VirtualFile dir = file.getParent();
        if (dir != null) return file.getParent().getPath();
      }
    }

    // With no usable configuration file, the base class picks the directory.
    return super.getWorkingDirectory(project, settings, config);
  }

  public SMTRunnerConsoleProperties createTestConsoleProperties(Executor executor) {
    // The mapper lets the location provider translate file paths reported by the interpreter into
    // local project files when tests are navigated.
    PhpCommandLinePathProcessor pathProcessor = createPathMapper(getProject());
    PhpPathMapper mapper = pathProcessor.createPathMapper(getProject());
    final CodeceptionLocationProvider locationProvider = new CodeceptionLocationProvider(mapper);
    return new PhpUnitConsoleProperties(this, executor, locationProvider);
  }

  @NotNull
  private PhpCommandLinePathProcessor createPathMapper(@NotNull Project project) {
    PhpInterpreter interpreter = PhpProjectConfigurationFacade.getInstance(getProject()).getInterpreter();
    // Remote mapping is tried only for a remote interpreter and only when a remote manager exists.
    if (interpreter != null && interpreter.isRemote()) {
      PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      if (manager != null) {
        try {
          return manager.createPathMapper(getProject(), interpreter.getPhpSdkAdditionalData());
        }
        catch (ExecutionException e) {
          // A failed mapping lookup is only logged, and the method falls through to the local
          // processor.
          LOG.warn("Can not detect path mappings for '" + interpreter.getName() + "' interpreter", e);
        }
      }
    }
    return PhpCommandLinePathProcessor.LOCAL;
  }
}

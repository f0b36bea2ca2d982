/*
 * Defines the Codeception run configuration by plugging Codeception's framework type, command
 * handler, version detector and a file validator into the shared PHP test configuration base. The
 * settings editor limits the type choice to TYPES. It also gives the method field a browse button
 * that opens a chooser of test methods and a completion provider with the same test-method filter.
 * At launch, the working directory comes from the explicit setting, else the folder of the
 * configuration file, else the base class default. The test console gets a location provider built
 * on a path mapper, which is remote-aware only when the project interpreter is remote and its
 * mappings can be obtained.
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
import com.intellij.util.TextFieldCompletionProvider;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.behat.BehatUtil;
import com.jetbrains.php.codeception.CodeceptionBundle;
import com.jetbrains.php.codeception.CodeceptionFrameworkType;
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
import com.jetbrains.php.testFramework.run.PhpTestRunnerConfigurationEditor;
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
  private static final Logger LOG = Logger.getInstance(CodeceptionRunConfiguration.class);
  public static final String ALL_TESTS = "All";
  /**
   * The first entry equals the literal "All" that the handler's runType checks, so choosing it
   * adds no suite argument to the command.
   */
  public static final List<String> TYPES = ContainerUtil.newArrayList(ALL_TESTS, "acceptance", "functional", "unit");

  /**
   * Accepts PHP and Gherkin files and the TYPES list, and checks whether a named test exists in a
   * file; the two trailing flags are passed through as given.
   */
  public static final PhpDefaultTestRunnerSettingsValidator VALIDATOR = new PhpDefaultTestRunnerSettingsValidator(
    ContainerUtil.<FileType>newArrayList(PhpFileType.INSTANCE, GherkinFileType.INSTANCE),
    TYPES,
    (file, name) -> {
      // In a PHP file a name counts when any class has a method of that name that isTestMethod
      // accepts, e.g. "testLogin" is found only if some class declares testLogin as a test. Any
      // other accepted file is checked by scenario name instead.
      if (file instanceof PhpFile) {
        return PhpPsiUtil.findAllClasses((PhpFile) file)
          .stream()
          .map(clazz -> clazz.findMethodByName(name))
          .anyMatch(method -> method != null && CodeceptionUtil.isTestMethod(method));
      }
      else {
        return BehatUtil.findScenarioByName(file, name) != null;
      }
    },
    false, true);

  public CodeceptionRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name, CodeceptionFrameworkType.getInstance(), VALIDATOR, CodeceptionRunConfigurationHandler.getInstance(), CodeceptionFrameworkType.VERSION_DETECTOR);
  }

  @NotNull
  @Override
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    final PhpTestRunConfigurationEditor editor = getConfigurationEditor(ContainerUtil.newEnumMap(PhpTestRunnerSettings.Scope.class));
    // Restricts the type selector to the same suites the validator accepts.
    editor.setSupportedTypes(TYPES);
    editor.setRunnerOptionsDocumentation("http://codeception.com/docs/reference/Commands#Run");
    final TextFieldWithBrowseButton methodTextField = editor.getByScope(PhpTestRunnerSettings.Scope.Method);
    methodTextField.getButton().addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The file is resolved from the File field's text at click time, so the chooser follows
        // whatever file the user has typed since the editor was built.
        final PsiFile psiFile = PhpRunUtil.findPsiFile(
          CodeceptionRunConfiguration.this.getProject(),
          editor.getByScope(PhpTestRunnerSettings.Scope.File).getText()
        );

        // An unresolved path or a non-PHP file, such as a feature file, makes the button do
        // nothing.
        if (!(psiFile instanceof PhpFile)) {
          return;
        }
        final Collection<PhpClass> classes = PhpPsiUtil.findAllClasses((PhpFile) psiFile);
        if (classes.isEmpty()) {
          return;
        }
        final String dialogTitle =
          CodeceptionBundle.message("php.codeception.run.configuration.ui.choose.specification.dialog.title");
        final String text = methodTextField.getText();
        // Only the first class found is offered, so in a file with several classes the methods of
        // the others cannot be picked here.
        final PhpClass codeceptionClass = classes.iterator().next();
        // The dialog lists only methods that isTestMethod accepts and is seeded with the method
        // name already in the field.
        final PhpMethodChooserDialog dialog = new PhpMethodChooserDialog(
          codeceptionClass,
          candidate -> CodeceptionUtil.isTestMethod(candidate),
          editor.getComponent(),
          dialogTitle,
          text
        );

        // Cancelling the dialog leaves the field untouched.
        if (dialog.showAndGet()) {
          final Method selectedMethod = dialog.getSelectedElement();
          methodTextField.setText(selectedMethod.getName());
        }
      }
    });
    // Shows the browse button that carries the chooser listener attached above.
    methodTextField.getButton().setVisible(true);
    return editor;
  }

  @NotNull
  @Override
  protected TextFieldCompletionProvider createMethodFieldCompletionProvider(@NotNull PhpTestRunnerConfigurationEditor editor) {
    // Uses the same isTestMethod filter as the chooser and the validator, so completion, picking
    // and validation agree on what a test method is.
    return createMethodFileCompletionProvider(getProject(), editor, CodeceptionUtil::isTestMethod);
  }

  @Override
  @Nullable
  protected String getWorkingDirectory(@NotNull Project project,
                                       @NotNull PhpTestRunConfigurationSettings settings,
                                       @Nullable PhpTestFrameworkConfiguration config) {
    PhpCommandLineSettings commandLineSettings = settings.getCommandLineSettings();
    // An explicit working directory wins even when a configuration file is also set.
    if (StringUtil.isNotEmpty(commandLineSettings.getWorkingDirectory())) {
      return commandLineSettings.getWorkingDirectory();
    }

    final String configurationFilePath = getConfigurationFile(settings.getRunnerSettings(), config);

    // With a config file at /proj/tests/codeception.yml, tests run in /proj/tests. A blank path, a
    // file that cannot be found, or a file without a parent falls through to the base class.
    if (!StringUtil.isEmptyOrSpaces(configurationFilePath)) {
      final VirtualFile configFile = PhpRunUtil.findFile(configurationFilePath);
      if (configFile != null) {
        final VirtualFile configFileParent = configFile.getParent();
        if (configFileParent != null) {
          return configFile.getParent().getPath();
        }
      }
    }
    return super.getWorkingDirectory(project, settings, config);
  }


  @Override
  public SMTRunnerConsoleProperties createTestConsoleProperties(Executor executor) {
    // The mapper comes from the interpreter's path processor, which is the local one unless a
    // remote processor could be created.
    final PhpCommandLinePathProcessor pathProcessor = createPathMapper(getProject());
    final PhpPathMapper pathMapper = pathProcessor.createPathMapper(getProject());
    final CodeceptionLocationProvider locationProvider = new CodeceptionLocationProvider(pathMapper);
    return new PhpUnitConsoleProperties(this, executor, locationProvider);
  }

  @NotNull
  private PhpCommandLinePathProcessor createPathMapper(@NotNull Project project) {
    final PhpInterpreter phpInterpreter = PhpProjectConfigurationFacade.getInstance(getProject()).getInterpreter();

    // A missing interpreter, a local interpreter or an absent remote manager all give the LOCAL
    // processor.
    if (phpInterpreter != null && phpInterpreter.isRemote()) {
      final PhpRemoteInterpreterManager manager = PhpRemoteInterpreterManager.getInstance();
      if (manager != null) {
        try {
          final PhpCommandLinePathProcessor cmdPathProcessor =
            manager.createPathMapper(getProject(), phpInterpreter.getPhpSdkAdditionalData());

          return cmdPathProcessor;
        }
        catch (ExecutionException e) {
          // A failure to read the remote mappings only logs a warning, and the run goes on with
          // LOCAL paths.
          LOG.warn("Can not detect path mappings for '" + phpInterpreter.getName() + "' interpreter", e);
        }
      }
    }
    return PhpCommandLinePathProcessor.LOCAL;
  }
}

/*
 * Defines the phpspec run configuration that plugs into the shared PHP test-run framework.
 * Settings are validated by a validator built once per class, command lines are built by the
 * handler singleton, and test output is read through phpspec-specific console properties. The
 * settings editor relabels the Method scope as a specification field. Its button opens a chooser
 * listing the spec methods of the first class in whatever file the File field currently names.
 */
package com.jetbrains.php.phpspec.run;

import com.intellij.execution.Executor;
import com.intellij.execution.configurations.ConfigurationFactory;
import com.intellij.execution.configurations.RunConfiguration;
import com.intellij.execution.testframework.sm.runner.SMTRunnerConsoleProperties;
import com.intellij.openapi.options.SettingsEditor;
import com.intellij.openapi.project.Project;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.phpspec.PhpSpecBundle;
import com.jetbrains.php.phpspec.PhpSpecFrameworkType;
import com.jetbrains.php.phpspec.PhpSpecUtil;
import com.jetbrains.php.phpunit.PhpMethodChooserDialog;
import com.jetbrains.php.run.PhpRunUtil;
import com.jetbrains.php.testFramework.run.PhpDefaultTestRunnerSettingsValidator;
import com.jetbrains.php.testFramework.run.PhpTestRunConfiguration;
import com.jetbrains.php.testFramework.run.PhpTestRunnerSettings;

import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collections;

import org.jetbrains.annotations.NotNull;

public class PhpSpecRunConfiguration extends PhpTestRunConfiguration {
  /**
   * Shared by every instance. The lambda accepts a method name when any class in the PHP file
   * declares a method with that name; the two trailing flags are passed through as given.
   */
  @SuppressWarnings("unchecked")
  private static final PhpDefaultTestRunnerSettingsValidator VALIDATOR = new PhpDefaultTestRunnerSettingsValidator(
    Collections.singletonList(PhpFileType.INSTANCE),
    (file, name) -> PhpPsiUtil.findAllClasses((PhpFile)file).stream().anyMatch(c -> c.findMethodByName(name) != null),
    true, true
  );

  public PhpSpecRunConfiguration(Project project, ConfigurationFactory factory, String name) {
    super(project, factory, name, PhpSpecFrameworkType.getInstance(), VALIDATOR, PhpSpecRunConfigurationHandler.getInstance());
  }

  @NotNull
  @Override
  public SettingsEditor<? extends RunConfiguration> getConfigurationEditor() {
    // Only the Method scope gets a custom label; the ampersand marks the mnemonic character.
    var names = ContainerUtil.<PhpTestRunnerSettings.Scope, String>newEnumMap(PhpTestRunnerSettings.Scope.class);
    names.put(PhpTestRunnerSettings.Scope.Method, "&Specification");

    var editor = getConfigurationEditor(names);
    editor.setRunnerOptionsDocumentation("http://www.phpspec.net/en/stable/cookbook/console.html");

    final var methodTextField = editor.getByScope(PhpTestRunnerSettings.Scope.Method);
    methodTextField.getButton().addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // The File field is read at click time, so the chooser follows the path currently typed in
        // the editor, not the saved settings.
        final var file = PhpRunUtil.findPsiFile(getProject(), editor.getByScope(PhpTestRunnerSettings.Scope.File).getText());
        // A path that does not resolve to a PHP file, or a file with no classes, makes the button
        // do nothing.
        if (!(file instanceof PhpFile)) {
          return;
        }

        var classes = PhpPsiUtil.findAllClasses((PhpFile)file);
        if (classes.isEmpty()) {
          return;
        }

        final var title = PhpSpecBundle.message("php.phpspec.run.configuration.ui.choose.specification.dialog.title");
        var selection = methodTextField.getText();

        // Only the first class is offered, so spec methods of other classes in the same file do
        // not appear in the chooser.
        var clazz = classes.iterator().next();
        // The filter keeps only methods PhpSpecUtil recognises as spec methods, and the field's
        // current text is passed in as the initial selection.
        var dialog = new PhpMethodChooserDialog(clazz, candidate -> PhpSpecUtil.isSpecTestMethod((Method)candidate),
                                                editor.getComponent(), selection, title);
        if (dialog.showAndGet()) {
          var specifications = (Method)dialog.getSelectedElement();
          // Only the bare method name is stored; the file stays in the File field, and the handler
          // later resolves the name within that file.
          methodTextField.setText(specifications.getName());
        }
      }
    });
    methodTextField.getButton().setVisible(true);
    return editor;
  }

  @Override
  public SMTRunnerConsoleProperties createTestConsoleProperties(Executor executor) {
    return new PhpSpecRunnerConsoleProperties(this, getFrameworkName(), executor, false);
  }
}

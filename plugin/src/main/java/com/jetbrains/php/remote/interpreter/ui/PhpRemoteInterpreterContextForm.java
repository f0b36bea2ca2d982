package com.jetbrains.php.remote.interpreter.ui;

import com.intellij.openapi.Disposable;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.config.interpreters.PhpInterpreterDependentSettings;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import java.awt.BorderLayout;

import org.jetbrains.annotations.NotNull;

/**
 * The panel on top of the settings made for one interpreter: it shows that interpreter, read-only, since it is fixed
 * when the settings are made.
 */
public class PhpRemoteInterpreterContextForm<S extends PhpInterpreterDependentSettings> implements Disposable {
  private final Project myProject;
  private final JPanel myMainPanel = new JPanel(new BorderLayout());

  public PhpRemoteInterpreterContextForm(@NotNull Project project) {
    myProject = project;
  }

  public void init(@NotNull Project project, @NotNull S settings, @NotNull JComponent parent) {
    String interpreterName = PhpInterpretersManagerImpl.getInstance(project).findInterpreterName(settings.getInterpreterId());
    myMainPanel.removeAll();
    myMainPanel.add(new JLabel(interpreterName), BorderLayout.WEST);
  }

  public @NotNull JComponent getMainComponent() {
    return myMainPanel;
  }

  @Override
  public void dispose() {
  }
}

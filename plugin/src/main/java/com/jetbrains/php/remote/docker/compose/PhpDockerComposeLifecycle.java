/*
 * Provides a small Swing panel with two radio buttons that turns a start command into a selection
 * and back again. The constructor builds the components, then selects the button that matches the
 * given command. A ButtonGroup keeps the two choices mutually exclusive, and getStartCommand reads
 * the selection back as EXEC or RUN.
 */
package com.jetbrains.php.remote.docker.compose;

import com.intellij.ui.components.JBRadioButton;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;

import javax.swing.ButtonGroup;
import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

public class PhpDockerComposeLifecycle {
  private JPanel myMainPanel;
  private JBRadioButton myStartBeforeAndStopAfter;
  private JBRadioButton myConnectToExistingContainer;

  public PhpDockerComposeLifecycle(@NotNull PhpDockerComposeStartCommand startCommand) {
    setupUI();
    // Only EXEC selects the connect button. RUN, and any other value, selects the
    // start-new-container button, so one button is always selected after construction.
    if (startCommand == PhpDockerComposeStartCommand.EXEC) {
      myConnectToExistingContainer.setSelected(true);
    }
    else {
      myStartBeforeAndStopAfter.setSelected(true);
    }
  }

  public JPanel getMainPanel() {
    return myMainPanel;
  }

  public @NotNull PhpDockerComposeStartCommand getStartCommand() {
    // Mirrors the constructor: the connect button means EXEC, and anything else, including no
    // selection, means RUN.
    return myConnectToExistingContainer.isSelected() ? PhpDockerComposeStartCommand.EXEC : PhpDockerComposeStartCommand.RUN;
  }

  // Builds the panel: two mutually exclusive radio buttons above a vertical spacer
  private void setupUI() {
    JPanel panel = new JPanel();
    myMainPanel = panel;
    // Uses three rows in one column: the start button in row 0, the connect button in row 1, and
    // the spacer in row 2, which pushes the buttons to the top.
    panel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    JBRadioButton connectButton = new JBRadioButton();
    myConnectToExistingContainer = connectButton;
    connectButton.setText("Connect to existing container ('docker-compose exec')");
    panel.add(connectButton, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    JBRadioButton startButton = new JBRadioButton();
    myStartBeforeAndStopAfter = startButton;
    startButton.setText("Always start a new container ('docker-compose run')");
    panel.add(startButton, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    // Without the group, both buttons could be selected at once, and getStartCommand would
    // silently favour EXEC.
    ButtonGroup group = new ButtonGroup();
    group.add(connectButton);
    group.add(startButton);
  }

  /**
   * Returns the same panel as getMainPanel.
   */
  public JComponent getRootComponent() {
    return myMainPanel;
  }
}

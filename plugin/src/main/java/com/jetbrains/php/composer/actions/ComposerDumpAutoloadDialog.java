/*
 * Dialog that maps Composer dump-autoload flags to checkboxes and back to a command-line string.
 * setCommandLineOptions fills the boxes by searching a stored option string for each flag;
 * getCommandLineOptions rebuilds a string from the boxes. Listeners on two boxes keep the rule
 * that the classmap-only option implies optimization. The layout is built in setupUI, which must
 * run before the fields are used.
 */
package com.jetbrains.php.composer.actions;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class ComposerDumpAutoloadDialog extends DialogWrapper {
  private JPanel myMainPanel;
  private JBCheckBox myScriptCheckBox;
  private JBCheckBox myOptimizeCheckBox;
  private JBCheckBox myClassMapCheckBox;
  private JBCheckBox myAPCuCheckBox;
  private JBCheckBox myDevCheckBox;

  protected ComposerDumpAutoloadDialog(@Nullable Project project) {
    super(project);
    // setupUI must come first because the checkbox fields stay null until it assigns them, and
    // init() below calls createCenterPanel, which returns the panel built here.
    setupUI();

    setTitle("Autoloader Generation Settings");
    setOKButtonText("Generate");
    // Unchecking optimize also clears classmap-only, and checking classmap-only sets optimize, so
    // classmap-only is never shown without optimize. These listeners react only to user clicks,
    // not to setSelected calls.
    myOptimizeCheckBox.addActionListener(e -> {
      if (!myOptimizeCheckBox.isSelected()) {
        myClassMapCheckBox.setSelected(false);
      }
    });
    myClassMapCheckBox.addActionListener(e -> {
      if (myClassMapCheckBox.isSelected()) {
        myOptimizeCheckBox.setSelected(true);
      }
    });

    init();
    pack();
  }

  @Nullable
  @Override
  protected JComponent createCenterPanel() {
    return myMainPanel;
  }

  public void setCommandLineOptions(String options) {
    // A null string yields all boxes cleared. Matching is by substring: "--classmap-authoritative"
    // alone checks both optimize and classmap-only, since setSelected here does not trigger the
    // listeners that would enforce that rule.
    options = StringUtil.notNullize(options);
    myScriptCheckBox.setSelected(options.contains("--no-scripts"));
    myOptimizeCheckBox.setSelected(options.contains("--optimize") || options.contains("--classmap-authoritative"));
    myClassMapCheckBox.setSelected(options.contains("--classmap-authoritative"));
    myAPCuCheckBox.setSelected(options.contains("--apcu"));
    myDevCheckBox.setSelected(options.contains("--no-dev"));
  }

  @NotNull
  public String getCommandLineOptions() {
    StringBuilder sb = new StringBuilder("--no-interaction --ansi --verbose");
    if (myScriptCheckBox.isSelected()) {
      sb.append(" --no-scripts");
    }
    // "--optimize" is left out when classmap-only is checked, so with both boxes ticked the result
    // is "--no-interaction --ansi --verbose --classmap-authoritative", and loading that string
    // back ticks both boxes again.
    if (myOptimizeCheckBox.isSelected() && !myClassMapCheckBox.isSelected()) {
      sb.append(" --optimize");
    }
    if (myClassMapCheckBox.isSelected()) {
      sb.append(" --classmap-authoritative");
    }
    if (myAPCuCheckBox.isSelected()) {
      sb.append(" --apcu");
    }
    if (myDevCheckBox.isSelected()) {
      sb.append(" --no-dev");
    }
    return sb.toString();
  }

  @Nullable
  @Override
  protected String getDimensionServiceKey() {
    // DialogWrapper uses this key to remember the dialog's size and position between openings.
    return "ComposerDumpAutoloadDialog";
  }

  // Builds the form layout: one option per row, with a spacer filling the last row
  private void setupUI() {
    JPanel panel = new JPanel();
    myMainPanel = panel;
    // Row indices, not the order of the add calls, set the visual order: scripts, optimize, the
    // hint label, classmap-only, APCu, no-dev, then the spacer in the last row.
    panel.setLayout(new GridLayoutManager(7, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    JBCheckBox scriptCheckBox = new JBCheckBox();
    myScriptCheckBox = scriptCheckBox;
    scriptCheckBox.setText("Skip scripts execution");
    panel.add(scriptCheckBox, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    panel.add(new Spacer(), new GridConstraints(6, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    JBCheckBox optimizeCheckBox = new JBCheckBox();
    myOptimizeCheckBox = optimizeCheckBox;
    optimizeCheckBox.setText("Optimize autoloader (Convert PSR-0/4 rules to a classmap)");
    panel.add(optimizeCheckBox, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    JBCheckBox devCheckBox = new JBCheckBox();
    myDevCheckBox = devCheckBox;
    devCheckBox.setText("Disable autoload-dev dependencies");
    panel.add(devCheckBox, new GridConstraints(5, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    JBCheckBox apcuCheckBox = new JBCheckBox();
    myAPCuCheckBox = apcuCheckBox;
    apcuCheckBox.setText("Use APCu to cache found/not-found classes");
    panel.add(apcuCheckBox, new GridConstraints(4, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    JBCheckBox classMapCheckBox = new JBCheckBox();
    myClassMapCheckBox = classMapCheckBox;
    classMapCheckBox.setText("Autoload classes from the classmap only");
    panel.add(classMapCheckBox, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    JBLabel label = new JBLabel();
    label.setEnabled(true);
    label.setText("Can be time-consuming");
    panel.add(label, new GridConstraints(2, 0, 1, 1, 0, 1, 0, 0, null, null, null, 3));
  }

  public JComponent getRootComponent() {
    return myMainPanel;
  }
}

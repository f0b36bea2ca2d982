/*
 * Builds the Swing settings panel for PHP debugging and keeps it in step with the project's
 * PhpProjectDebugConfiguration state. The constructor lays out every control once. After that,
 * reset copies the stored state into the controls, isModified compares each control with the
 * state, validate checks the four numeric fields, and apply writes every control back into the
 * state object. The state is fetched from the project on each of these calls, so the form keeps no
 * copy of it between calls. Numeric settings exist only as field text and are parsed on demand by
 * four private getters, so all parsing goes through one helper.
 */
package com.jetbrains.php.debug;

import com.intellij.ide.BrowserUtil;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.ui.HoverHyperlinkLabel;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.util.ConfigurableFormWithValidation;

import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextField;
import javax.swing.event.HyperlinkEvent;
import javax.swing.event.HyperlinkListener;

import org.jetbrains.annotations.NotNull;

/**
 * The settings host drives this form through getComponent, reset, isModified, validate and apply.
 * apply does no range checks of its own; the negative-value check exists only in validate.
 */
public class PhpDebugConfigurableForm implements ConfigurableFormWithValidation {
  /**
   * Root of the whole layout. It is assigned in the layout builder and returned by both
   * getComponent and the root-component accessor.
   */
  private JPanel myMainPanel;
  /**
   * The four text fields hold numbers as plain text and install no input filter, so any text can
   * sit in them until a getter parses it.
   */
  private JTextField myZendDebuggerDebugPortField;
  private JTextField myXDebugDebugPortField;
  private JTextField myZendDebuggerSettingsBroadcastingPortField;
  private JCheckBox myValidateRemoteBreakpointsWithCheckBox;
  private JCheckBox myXDebugCanAcceptExternalConnectionsCheckBox;
  private JCheckBox myZendDebuggerCanAcceptExternalConnectionsCheckBox;
  private JTextField myValuesTooltipDelayField;
  private JCheckBox myIgnoreConnectionsThroughUnregisteredServersCheckBox;
  /**
   * Unlike the other controls, this one is created in createUIComponents, and the layout builder
   * only places it.
   */
  private HoverHyperlinkLabel myBookmarkletsHyperlink;

  private JCheckBox myXdebugSafeEvaluationModeCheckBox;
  private JCheckBox myXdebugForceBreakWhenNoPathMappingCheckBox;
  private JCheckBox myForceBreakWhenOutsideProjectCheckBox;

  /**
   * Used on every reset, isModified and apply call to look up this project's debug configuration
   * instance.
   */
  private final Project myProject;
  private JBCheckBox myPassConfigurationOptionsCheckBox;

  public PhpDebugConfigurableForm(@NotNull final Project project) {
    myProject = project;
    // Builds all controls; every control field stays null until this returns, so no other method
    // may run before it.
    $$$setupUI$$$();
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return myMainPanel;
  }

  @Override
  public boolean isModified() {
    // Fetches the live state object that apply writes into, so this compares against what was last
    // applied or loaded.
    final PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(myProject).getState();

    // Numeric settings are compared as parsed ints, not as raw text, so a text edit that parses to
    // the same number counts as unchanged.
    if (state.getValuesTooltipDelay() != getValuesTooltipDelay()) return true;
    if (state.isSafeEvaluationMode() != myXdebugSafeEvaluationModeCheckBox.isSelected()) return true;
    if (state.isLocalPassConfigurationOptions() != myPassConfigurationOptionsCheckBox.isSelected()) return true;
    if (state.isRemoteValidateBreakpointsWithFileExists() != myValidateRemoteBreakpointsWithCheckBox.isSelected()) return true;
    if (state.isIgnoreConnectionsThroughUnregisteredServers() != myIgnoreConnectionsThroughUnregisteredServersCheckBox.isSelected()) {
      return true;
    }

    // The checks are grouped as general, Xdebug, then Zend Debugger, mirroring apply and reset.
    // The first mismatch returns true, so the order does not change the result.
    if (state.getXDebugDebugPort() != getXDebugDebugPort()) return true;
    if (state.isXDebugCanAcceptExternalConnections() != myXDebugCanAcceptExternalConnectionsCheckBox.isSelected()) return true;
    if (state.isXdebugForceBreakWhenNoPathMapping() != myXdebugForceBreakWhenNoPathMappingCheckBox.isSelected()) return true;
    if (state.isXdebugForceBreakWhenOutsideProject() != myForceBreakWhenOutsideProjectCheckBox.isSelected()) return true;

    if (state.getZendDebuggerDebugPort() != getZendDebuggerDebugPort()) return true;
    if (state.isZendDebuggerCanAcceptExternalConnections() != myZendDebuggerCanAcceptExternalConnectionsCheckBox.isSelected()) return true;
    if (state.getZendDebuggerSettingsBroadcastingPort() != getZendDebuggerSettingsBroadcastingPort()) return true;
    
    // Reached only when all twelve settings match the state.
    return false;
  }

  @Override
  public void apply() {
    // Parses all four numeric fields up front and stores them unchecked; a negative parse result
    // would be written as is unless validate ran first.
    final int delay = getValuesTooltipDelay();
    final int xDebugPort = getXDebugDebugPort();
    final int zendDebugPort = getZendDebuggerDebugPort();
    final int zendBroadcastingPort = getZendDebuggerSettingsBroadcastingPort();

    // The setters below mutate this state object in place.
    final PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(myProject).getState();

    // Writes the same twelve settings that isModified compares and reset loads, so an apply
    // followed by reset shows the same values.
    state.setValuesTooltipDelay(delay);
    state.setSafeEvaluationMode(myXdebugSafeEvaluationModeCheckBox.isSelected());

    state.setLocalPassConfigurationOptions(myPassConfigurationOptionsCheckBox.isSelected());
    state.setRemoteValidateBreakpointsWithFileExists(myValidateRemoteBreakpointsWithCheckBox.isSelected());
    state.setIgnoreConnectionsThroughUnregisteredServers(myIgnoreConnectionsThroughUnregisteredServersCheckBox.isSelected());

    state.setXDebugDebugPort(xDebugPort);
    state.setXDebugCanAcceptExternalConnections(myXDebugCanAcceptExternalConnectionsCheckBox.isSelected());
    state.setXdebugForceBreakWhenNoPathMapping(myXdebugForceBreakWhenNoPathMappingCheckBox.isSelected());
    state.setXdebugForceBreakWhenOutsideProject(myForceBreakWhenOutsideProjectCheckBox.isSelected());

    state.setZendDebuggerDebugPort(zendDebugPort);
    state.setZendDebuggerCanAcceptExternalConnections(myZendDebuggerCanAcceptExternalConnectionsCheckBox.isSelected());
    state.setZendDebuggerSettingsBroadcastingPort(zendBroadcastingPort);
  }

  @Override
  public void reset() {
    final PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(myProject).getState();

    // Ints go back into the fields through String.valueOf, which is the text form the getters
    // parse again.
    myValuesTooltipDelayField.setText(String.valueOf(state.getValuesTooltipDelay()));

    myXdebugSafeEvaluationModeCheckBox.setSelected(state.isSafeEvaluationMode());

    myPassConfigurationOptionsCheckBox.setSelected(state.isLocalPassConfigurationOptions());
    myValidateRemoteBreakpointsWithCheckBox.setSelected(state.isRemoteValidateBreakpointsWithFileExists());
    myIgnoreConnectionsThroughUnregisteredServersCheckBox.setSelected(state.isIgnoreConnectionsThroughUnregisteredServers());

    myXDebugDebugPortField.setText(String.valueOf(state.getXDebugDebugPort()));
    myXDebugCanAcceptExternalConnectionsCheckBox.setSelected(state.isXDebugCanAcceptExternalConnections());
    myXdebugForceBreakWhenNoPathMappingCheckBox.setSelected(state.isXdebugForceBreakWhenNoPathMapping());
    myForceBreakWhenOutsideProjectCheckBox.setSelected(state.isXdebugForceBreakWhenOutsideProject());

    myZendDebuggerDebugPortField.setText(String.valueOf(state.getZendDebuggerDebugPort()));
    myZendDebuggerCanAcceptExternalConnectionsCheckBox.setSelected(state.isZendDebuggerCanAcceptExternalConnections());
    myZendDebuggerSettingsBroadcastingPortField.setText(String.valueOf(state.getZendDebuggerSettingsBroadcastingPort()));
  }

  @Override
  public void validate() throws ConfigurationException {
    // Checks the delay, Xdebug port, Zend port and broadcasting port in that order and throws on
    // the first negative one. For example, with the delay valid and the Xdebug port parsing below
    // zero, the message names the Xdebug port, and the Zend fields are not reached.
    final int delay = getValuesTooltipDelay();
    if (delay < 0) {
      // The outer message key is shared by all four checks, and only the inner bundle key naming
      // the field differs.
      throw new ConfigurationException(PhpBundle.message("validation.value.is.not.specified.or.invalid", PhpBundle.message("PhpDebugConfigurable.values.tooltip.delay")));
    }

    final int xDebugPort = getXDebugDebugPort();
    if (xDebugPort < 0) {
      throw new ConfigurationException(PhpBundle.message("validation.value.is.not.specified.or.invalid", PhpBundle.message("PhpDebugConfigurable.xdebug.debug.port")));
    }

    final int zendDebugPort = getZendDebuggerDebugPort();
    if (zendDebugPort < 0) {
      throw new ConfigurationException(PhpBundle.message("validation.value.is.not.specified.or.invalid", PhpBundle.message("PhpDebugConfigurable.zend.debug.port")));
    }

    final int zendBroadcastingPort = getZendDebuggerSettingsBroadcastingPort();
    if (zendBroadcastingPort < 0) {
      throw new ConfigurationException(PhpBundle.message("validation.value.is.not.specified.or.invalid", PhpBundle.message("PhpDebugConfigurable.zend.settings.broadcasting.port")));
    }
  }

  /**
   * Each of these four getters parses its field's current text through PhpUiUtil.getIntValue.
   * isModified, apply and validate call them instead of reading the field directly.
   */
  private int getValuesTooltipDelay() {
    return PhpUiUtil.getIntValue(myValuesTooltipDelayField.getText());
  }

  private int getXDebugDebugPort() {
    return PhpUiUtil.getIntValue(myXDebugDebugPortField.getText());
  }

  private int getZendDebuggerDebugPort() {
    return PhpUiUtil.getIntValue(myZendDebuggerDebugPortField.getText());
  }

  private int getZendDebuggerSettingsBroadcastingPort() {
    return PhpUiUtil.getIntValue(myZendDebuggerSettingsBroadcastingPortField.getText());
  }

  /**
   * Called first by the layout builder so the hyperlink label already exists when it is added to
   * the bookmarklets panel.
   */
  private void createUIComponents() {
    myBookmarkletsHyperlink = new HoverHyperlinkLabel("Use debugger bookmarklets to initiate debugging from your favorite browser");
    myBookmarkletsHyperlink.addHyperlinkListener(new HyperlinkListener() {
      @Override
      public void hyperlinkUpdate(HyperlinkEvent e) {
        // Hover enter and exit events also reach this listener; only activation opens the browser.
        if (e.getEventType() == HyperlinkEvent.EventType.ACTIVATED) {
          BrowserUtil.launchBrowser("http://www.vendor.example/ide/marklets/");
        }
      }
    });
  }

  // Builds the form layout.
  private void $$$setupUI$$$() {
    // Must precede the bookmarklets panel setup, which adds myBookmarkletsHyperlink.
    createUIComponents();
    final JPanel mainPanel = new JPanel();
    myMainPanel = mainPanel;
    // Seven rows in one column. The sections are built out of visual order, but their row
    // constraints place them as evaluation (0), local (1), remote (2), Xdebug (3), Zend Debugger
    // (4), bookmarklets (5) and a spacer (6).
    mainPanel.setLayout(new GridLayoutManager(7, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));

    final JPanel xdebugPanel = new JPanel();
    xdebugPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    xdebugPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$BoldSmallWithIndent");
    // Row 3 of the main panel; the Xdebug section is built first but shown fourth.
    mainPanel.add(xdebugPanel, new GridConstraints(3, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    xdebugPanel.setBorder(IdeBorderFactory.BoldSmallWithIndent.createTitledBorder(null, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpDebugConfigurable.xdebug"), 0, 0, null, null));
    final Container xdebugPortPanel = new JPanel();
    // One row, four columns: port label, port field, external-connections checkbox, then a
    // trailing spacer.
    xdebugPortPanel.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // The port row takes row 0 of the Xdebug section, and the two force-break checkboxes take rows
    // 1 and 2.
    xdebugPanel.add(xdebugPortPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 1));
    final JLabel xdebugPortLabel = new JLabel();
    $$$loadLabelText$$$(xdebugPortLabel, ResourceBundle.getBundle("messages/PhpBundle").getString("debug.debug.port"));
    xdebugPortPanel.add(xdebugPortLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final JTextField xdebugPortField = new JTextField();
    myXDebugDebugPortField = xdebugPortField;
    // Column 1, with a preferred width of 70 pixels so the port field stays narrow.
    xdebugPortPanel.add(xdebugPortField, new GridConstraints(0, 1, 1, 1, 8, 1, 0, 0, null, new Dimension(70, -1), null));
    // Column 3, the rightmost, so leftover width collects after the checkbox instead of stretching
    // the port controls.
    xdebugPortPanel.add(new Spacer(), new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));
    final JCheckBox xdebugExternalBox = new JCheckBox();
    myXDebugCanAcceptExternalConnectionsCheckBox = xdebugExternalBox;
    xdebugExternalBox.setText("Can accept external connections");
    // Column 2, between the field and the spacer; the constraints, not the add order, fix its
    // position.
    xdebugPortPanel.add(xdebugExternalBox, new GridConstraints(0, 2, 1, 1, 8, 0, 3, 0, null, null, null));
    final JCheckBox noPathMappingBox = new JCheckBox();
    myXdebugForceBreakWhenNoPathMappingCheckBox = noPathMappingBox;
    $$$loadButtonText$$$(noPathMappingBox, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpDebugConfigurable.xdebug.force.break.no.path.mapping"));
    xdebugPanel.add(noPathMappingBox, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    final JCheckBox outsideProjectBox = new JCheckBox();
    myForceBreakWhenOutsideProjectCheckBox = outsideProjectBox;
    $$$loadButtonText$$$(outsideProjectBox, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpDebugConfigurable.xdebug.force.break.when.outside.project"));
    xdebugPanel.add(outsideProjectBox, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    final JPanel zendPanel = new JPanel();
    zendPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    zendPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$BoldSmallWithIndent");
    // Row 4 of the main panel, directly under the Xdebug section.
    mainPanel.add(zendPanel, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    zendPanel.setBorder(IdeBorderFactory.BoldSmallWithIndent.createTitledBorder(null, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpDebugConfigurable.zend.debugger"), 0, 0, null, null));
    final Container zendPortPanel = new JPanel();
    // Two rows, four columns: the debug port row also carries the external-connections checkbox,
    // and the broadcasting port row ends in the spacer.
    zendPortPanel.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    zendPanel.add(zendPortPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 1));
    final JLabel zendPortLabel = new JLabel();
    $$$loadLabelText$$$(zendPortLabel, ResourceBundle.getBundle("messages/PhpBundle").getString("debug.debug.port"));
    zendPortPanel.add(zendPortLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 1, null, null, null));
    final JTextField zendPortField = new JTextField();
    myZendDebuggerDebugPortField = zendPortField;
    zendPortPanel.add(zendPortField, new GridConstraints(0, 1, 1, 1, 8, 1, 0, 0, null, new Dimension(70, -1), null));
    final JLabel broadcastingPortLabel = new JLabel();
    $$$loadLabelText$$$(broadcastingPortLabel, ResourceBundle.getBundle("messages/PhpBundle").getString("debug.settings.broadcasting.port"));
    zendPortPanel.add(broadcastingPortLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final JTextField broadcastingPortField = new JTextField();
    myZendDebuggerSettingsBroadcastingPortField = broadcastingPortField;
    zendPortPanel.add(broadcastingPortField, new GridConstraints(1, 1, 1, 1, 8, 1, 0, 0, null, new Dimension(70, -1), null));
    // Row 1, column 3, beside the broadcasting port field; the checkbox above occupies column 2 of
    // row 0.
    zendPortPanel.add(new Spacer(), new GridConstraints(1, 3, 1, 1, 0, 1, 6, 1, null, null, null));
    final JCheckBox zendExternalBox = new JCheckBox();
    myZendDebuggerCanAcceptExternalConnectionsCheckBox = zendExternalBox;
    zendExternalBox.setText("Can accept external connections");
    zendPortPanel.add(zendExternalBox, new GridConstraints(0, 2, 1, 1, 8, 0, 3, 0, null, null, null));
    // Last row of the main panel, below all sections.
    mainPanel.add(new Spacer(), new GridConstraints(6, 0, 1, 1, 0, 2, 1, 6, null, null, null));

    final JPanel remotePanel = new JPanel();
    remotePanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    remotePanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$BoldSmallWithIndent");
    // Row 2 of the main panel: two checkbox rows, with a spacer beside the first one.
    mainPanel.add(remotePanel, new GridConstraints(2, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    remotePanel.setBorder(IdeBorderFactory.BoldSmallWithIndent.createTitledBorder(null, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpDebugConfigurable.remote.debug"), 0, 0, null, null));
    final JCheckBox validateBox = new JCheckBox();
    myValidateRemoteBreakpointsWithCheckBox = validateBox;
    $$$loadButtonText$$$(validateBox, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpDebugConfigurable.remote.debug.validate.file.exists"));
    remotePanel.add(validateBox, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    remotePanel.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
    final JCheckBox ignoreUnregisteredBox = new JCheckBox();
    myIgnoreConnectionsThroughUnregisteredServersCheckBox = ignoreUnregisteredBox;
    $$$loadButtonText$$$(ignoreUnregisteredBox, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpDebugConfigurable.ignore.external.connections.through.unregistered.server.configurations.label"));
    remotePanel.add(ignoreUnregisteredBox, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    final Container bookmarkletsPanel = new JPanel();
    bookmarkletsPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // Row 5 of the main panel: the hyperlink sits in column 0, and a spacer fills column 1.
    mainPanel.add(bookmarkletsPanel, new GridConstraints(5, 0, 1, 1, 0, 3, 3, 3, null, null, null, 1));
    bookmarkletsPanel.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
    bookmarkletsPanel.add(myBookmarkletsHyperlink, new GridConstraints(0, 0, 1, 1, 0, 0, 3, 3, null, null, null));

    final JPanel evaluationPanel = new JPanel();
    evaluationPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    evaluationPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$BoldSmallWithIndent");
    // Row 0 of the main panel. Its title is a literal string, while the other titled sections read
    // theirs from the bundle.
    mainPanel.add(evaluationPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    evaluationPanel.setBorder(IdeBorderFactory.BoldSmallWithIndent.createTitledBorder(null, "Evaluation", 0, 0, null, null));
    final Container tooltipDelayPanel = new JPanel();
    // Label in column 0, delay field in column 1 and spacer in column 2, even though the field is
    // added before the label.
    tooltipDelayPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    evaluationPanel.add(tooltipDelayPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 1));
    final JTextField tooltipDelayField = new JTextField();
    myValuesTooltipDelayField = tooltipDelayField;
    tooltipDelayPanel.add(tooltipDelayField, new GridConstraints(0, 1, 1, 1, 8, 1, 2, 0, null, new Dimension(70, -1), null));
    tooltipDelayPanel.add(new Spacer(), new GridConstraints(0, 2, 1, 1, 0, 1, 6, 1, null, null, null));
    final JLabel tooltipDelayLabel = new JLabel();
    $$$loadLabelText$$$(tooltipDelayLabel, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpDebugConfigurable.values.tooltip.delay.label"));
    tooltipDelayPanel.add(tooltipDelayLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    final Container safeEvaluationPanel = new JPanel();
    safeEvaluationPanel.setLayout(new GridLayoutManager(1, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // Second row of the evaluation section, holding the safe evaluation checkbox with a spacer to
    // its right.
    evaluationPanel.add(safeEvaluationPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    final JCheckBox safeEvaluationBox = new JCheckBox();
    myXdebugSafeEvaluationModeCheckBox = safeEvaluationBox;
    $$$loadButtonText$$$(safeEvaluationBox, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpDebugConfigurable.safe.evaluation.mode"));
    safeEvaluationPanel.add(safeEvaluationBox, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    safeEvaluationPanel.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));

    final JPanel localPanel = new JPanel();
    localPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    localPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$BoldSmallWithIndent");
    // Row 1 of the main panel, holding only the pass-configuration-options checkbox.
    mainPanel.add(localPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    localPanel.setBorder(IdeBorderFactory.BoldSmallWithIndent.createTitledBorder(null, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpDebugConfigurable.local.debug"), 0, 0, null, null));
    final JBCheckBox passOptionsBox = new JBCheckBox();
    myPassConfigurationOptionsCheckBox = passOptionsBox;
    $$$loadButtonText$$$(passOptionsBox, ResourceBundle.getBundle("messages/PhpBundle").getString("PhpDebugConfigurable.pass.required.configuration.options"));
    localPanel.add(passOptionsBox, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));

    // Linking each label to its field lets the label's mnemonic move focus to that field.
    xdebugPortLabel.setLabelFor(xdebugPortField);
    zendPortLabel.setLabelFor(zendPortField);
    broadcastingPortLabel.setLabelFor(broadcastingPortField);
    new ButtonGroup();
  }

  /**
   * Returns the same panel as getComponent.
   */
  public JComponent $$$getRootComponent$$$() {
    return myMainPanel;
  }

  // '&' marks the mnemonic character, "&&" stands for a literal '&'.
  private void $$$loadLabelText$$$(JLabel label, String text) {
    // Worked example: "Po&rt &a" becomes "Port a" with mnemonic 'r' at index 2. Only the first
    // single '&' sets the mnemonic, and a later one is just dropped from the text.
    final StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        // A lone '&' at the very end is discarded without being appended.
        if (i == text.length()) break;
        // For "&&", the second '&' is seen here, skips the mnemonic branch and is appended as a
        // literal '&'.
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          // The index points into the stripped output, not the source text, because it is taken
          // from result before the character is appended.
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    // The stripped text is set even when no mnemonic was found.
    label.setText(result.toString());
    if (haveMnemonic) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  /**
   * Parses the same '&' markup as the label variant; only the final calls differ, using the
   * button's mnemonic setter.
   */
  private void $$$loadButtonText$$$(AbstractButton button, String text) {
    final StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) break;
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    button.setText(result.toString());
    if (haveMnemonic) {
      // The mnemonic and its displayed index are set only when a mnemonic character was found.
      button.setMnemonic(mnemonic);
      button.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}

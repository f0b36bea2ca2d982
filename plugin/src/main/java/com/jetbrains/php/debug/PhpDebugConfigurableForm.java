/*
 * Builds the PHP debugger settings page for a project, with widgets that mirror the fields of
 * PhpProjectDebugConfiguration.State and a nested advanced-settings form. reset copies the state
 * into the widgets, and isModified compares them field by field. validate rejects port fields that
 * parse to a negative value, or a missing manual host. apply writes the widgets back into the same
 * state object and then hands that object to the nested form. The Zend Debugger host field has two
 * modes: with auto-detect ticked it is read-only and filled by a background detection, otherwise
 * it holds a typed host that is remembered across toggles.
 */
package com.jetbrains.php.debug;

import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.HideableTitledPanel;
import com.intellij.ui.IdeBorderFactory.PlainSmallWithIndent;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.ui.components.JBLabel;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.Consumer;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.ui.PhpUiUtil;
import com.jetbrains.php.util.ConfigurableFormWithValidation;

import java.awt.BorderLayout;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.ResourceBundle;

import javax.swing.AbstractButton;
import javax.swing.ButtonGroup;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JSpinner;
import javax.swing.JTextField;
import javax.swing.SpinnerNumberModel;
import javax.swing.SwingConstants;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;

/**
 * Keeps no dirty flag: isModified recomputes the answer from the widgets and the shared project
 * state on every call, so widgets changed in code count the same as user edits.
 */
public class PhpDebugConfigurableForm implements ConfigurableFormWithValidation {

  /**
   * Loaded once when the class is initialised; besides being shown to the user, this exact text in
   * the host field is how isDetectingHostsInProgress tells that a detection has not yet delivered
   * its result.
   */
  private static final String DETECTING_MESSAGE = PhpBundle.message("PhpDebugConfigurable.zend.settings.ide.hosts.detect");

  /**
   * Lower and upper bounds of the spinner model installed in the constructor, so the spinner can
   * step only through 1 to 20.
   */
  public static final int MIN_SIMULTANEOUS_CONNECTIONS = 1;
  public static final int MAX_SIMULTANEOUS_CONNECTIONS = 20;

  private JPanel myMainPanel;
  private JTextField myZendDebuggerDebugPortField;
  private JTextField myXDebugDebugPortField;
  private JTextField myZendDebuggerSettingsBroadcastingPortField;
  private JCheckBox myXDebugCanAcceptExternalConnectionsCheckBox;
  private JCheckBox myZendDebuggerCanAcceptExternalConnectionsCheckBox;
  private JCheckBox myIgnoreConnectionsThroughUnregisteredServersCheckBox;
  private JBCheckBox myZendAutoDetectHostCheckbox;
  private JTextField myZendConfiguredHostField;
  private JCheckBox myXdebugForceBreakWhenNoPathMappingCheckBox;
  private JCheckBox myForceBreakWhenOutsideProjectCheckBox;
  private JSpinner myMaxSimultaneousConnectionsSpinner;
  private JBCheckBox myZendDebuggerIgnoreZRaySystemRequests;
  private HideableTitledPanel myAdvancedSettingsHideablePanel;
  private JCheckBox myBreakAtFirstLineCheckBox;
  private JCheckBox myXdebugSafeEvaluationModeCheckBox;
  private JBCheckBox myImportUseStatementsCheckBox;
  private JBCheckBox myShowArrayChildrenInRepl;
  private JPanel myPreConfigurationPanel;

  /**
   * Receives the same State instance as this form in isModified, apply and reset, so both forms
   * read and write one shared settings object.
   */
  private final PhpDebugAdvancedConfigurationsForm myAdvancedConfigurationsForm;
  private final Project myProject;
  /**
   * The last host typed by the user or loaded from state; it is written back into the host field
   * when auto-detect is unticked, so toggling the checkbox off restores what was there before
   * detection replaced it.
   */
  private String myZendDebuggerConfiguredHost;

  public PhpDebugConfigurableForm(@NotNull final Project project) {
    myProject = project;
    // Must run first, because every widget field used below stays null until setupUI assigns it.
    setupUI();
    // Starts at 1 with step 1; the value shown after reset comes from the stored state, not from
    // this initial value.
    myMaxSimultaneousConnectionsSpinner.setModel(new SpinnerNumberModel(1,
                                                                        MIN_SIMULTANEOUS_CONNECTIONS,
                                                                        MAX_SIMULTANEOUS_CONNECTIONS, 1));

    myAdvancedConfigurationsForm = new PhpDebugAdvancedConfigurationsForm();
    myAdvancedSettingsHideablePanel.setContentComponent(myAdvancedConfigurationsForm.getMainComponent());
    // Starts collapsed, so the advanced options stay hidden until the user expands the panel.
    myAdvancedSettingsHideablePanel.setOn(false);

    // The pre-configuration panel uses a BorderLayout (set in setupUI), so the instructions added
    // at CENTER take its whole area.
    myPreConfigurationPanel.add(PhpDebugConfigInstructionsPanel.createZeroConfigurationInstructions(project), BorderLayout.CENTER);

    // Fires only on user clicks; setSelected calls from reset do not raise an ActionEvent, which
    // is why reset sets editability and the host text itself.
    myZendAutoDetectHostCheckbox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        updateZendConfiguredHostField();
      }
    });
  }

  /**
   * Switches the host field between its two modes when the user toggles auto-detect.
   */
  private void updateZendConfiguredHostField() {
    if (myZendAutoDetectHostCheckbox.isSelected()) {
      // Read before updateHostAsynchronously replaces the text with the placeholder; swapping
      // these two steps would store the placeholder as the remembered host.
      myZendDebuggerConfiguredHost = StringUtil.notNullize(myZendConfiguredHostField.getText()).trim();

      // Only the field text gets the detected host; the remembered host keeps the typed value, so
      // unticking auto-detect later brings the typed value back rather than the detected one.
      updateHostAsynchronously(host -> myZendConfiguredHostField.setText(host));
    }
    else {
      myZendConfiguredHostField.setText(myZendDebuggerConfiguredHost);
    }
    // The field is editable only in manual mode, so the user cannot type over a detected host or
    // over the placeholder.
    myZendConfiguredHostField.setEditable(!myZendAutoDetectHostCheckbox.isSelected());
  }

  @NotNull
  @Override
  public JComponent getComponent() {
    return myMainPanel;
  }

  @Override
  public boolean isModified() {
    // The state is expected to be non-null; the assert checks this only when assertions are
    // enabled.
    final PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(myProject).getState();
    assert state != null;
    if (state.isSafeEvaluationMode() != myXdebugSafeEvaluationModeCheckBox.isSelected()) {
      return true;
    }
    if (state.isImportUseStatementsFromContext() != myImportUseStatementsCheckBox.isSelected()) {
      return true;
    }
    if (state.isShowArrayChildrenInRepl() != myShowArrayChildrenInRepl.isSelected()) {
      return true;
    }
    if (state.isIgnoreConnectionsThroughUnregisteredServers() != myIgnoreConnectionsThroughUnregisteredServersCheckBox.isSelected()) {
      return true;
    }
    if (state.isBreakAtFirstLine() != myBreakAtFirstLineCheckBox.isSelected()) {
      return true;
    }
    // The spinner value is compared as an int; the three port fields are compared through their
    // parsed int values, not their raw text.
    if (state.getMaxSimultaneousConnections() != getMaxSimultaneousConnections()) {
      return true;
    }
    if (state.getXDebugDebugPort() != getXDebugDebugPort()) {
      return true;
    }
    if (state.isXDebugCanAcceptExternalConnections() != myXDebugCanAcceptExternalConnectionsCheckBox.isSelected()) {
      return true;
    }
    if (state.isXdebugForceBreakWhenNoPathMapping() != myXdebugForceBreakWhenNoPathMappingCheckBox.isSelected()) {
      return true;
    }
    if (state.isXdebugForceBreakWhenOutsideProject() != myForceBreakWhenOutsideProjectCheckBox.isSelected()) {
      return true;
    }
    if (state.getZendDebuggerDebugPort() != getZendDebuggerDebugPort()) {
      return true;
    }
    if (state.isZendDebuggerCanAcceptExternalConnections() != myZendDebuggerCanAcceptExternalConnectionsCheckBox.isSelected()) {
      return true;
    }
    if (state.isZendDebuggerIgnoreZRaySystemRequests() != myZendDebuggerIgnoreZRaySystemRequests.isSelected()) {
      return true;
    }
    if (state.getZendDebuggerSettingsBroadcastingPort() != getZendDebuggerSettingsBroadcastingPort()) {
      return true;
    }
    if (state.isZendDebuggerAutoDetectHosts() != myZendAutoDetectHostCheckbox.isSelected()) {
      return true;
    }
    // In auto-detect mode the form side is the empty string, so this matches only when the stored
    // hosts are empty too, which is what apply writes in that mode.
    if (!state.getZendDebuggerConfiguredHosts().equals(getZendDebuggerConfiguredHost())) {
      return true;
    }
    // Checked last; the nested form decides on its own fields whether anything changed.
    if (myAdvancedConfigurationsForm.isModified(state)) {
      return true;
    }
    return false;
  }

  @Override
  public void apply() {
    // Each port field is parsed once here and the results are reused for the setters below.
    final int xDebugDebugPort = getXDebugDebugPort();
    final int zendDebuggerDebugPort = getZendDebuggerDebugPort();
    final int zendDebuggerSettingsBroadcastingPort = getZendDebuggerSettingsBroadcastingPort();

    final PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(myProject).getState();
    assert state != null;
    state.setSafeEvaluationMode(myXdebugSafeEvaluationModeCheckBox.isSelected());
    state.setImportUseStatementsFromContext(myImportUseStatementsCheckBox.isSelected());
    state.setShowArrayChildrenInRepl(myShowArrayChildrenInRepl.isSelected());
    state.setIgnoreConnectionsThroughUnregisteredServers(myIgnoreConnectionsThroughUnregisteredServersCheckBox.isSelected());
    state.setBreakAtFirstLine(myBreakAtFirstLineCheckBox.isSelected());
    state.setMaxSimultaneousConnections(getMaxSimultaneousConnections());
    state.setXDebugDebugPort(xDebugDebugPort);
    state.setXDebugCanAcceptExternalConnections(myXDebugCanAcceptExternalConnectionsCheckBox.isSelected());
    state.setXdebugForceBreakWhenNoPathMapping(myXdebugForceBreakWhenNoPathMappingCheckBox.isSelected());
    state.setXdebugForceBreakWhenOutsideProject(myForceBreakWhenOutsideProjectCheckBox.isSelected());
    state.setZendDebuggerDebugPort(zendDebuggerDebugPort);
    state.setZendDebuggerCanAcceptExternalConnections(myZendDebuggerCanAcceptExternalConnectionsCheckBox.isSelected());
    state.setZendDebuggerAutoDetectHosts(myZendAutoDetectHostCheckbox.isSelected());
    // Stores the empty string while auto-detect is ticked, so a detected host is never persisted,
    // only a manually entered one.
    state.setZendDebuggerConfiguredHosts(getZendDebuggerConfiguredHost());
    state.setZendDebuggerIgnoreZRaySystemRequests(myZendDebuggerIgnoreZRaySystemRequests.isSelected());
    state.setZendDebuggerSettingsBroadcastingPort(zendDebuggerSettingsBroadcastingPort);

    // Runs after every field of this form has been written, on the same state object.
    myAdvancedConfigurationsForm.apply(state);
  }

  @Override
  public void reset() {
    // Rebuilds every widget from the stored state, discarding any unsaved edits.
    final PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(myProject).getState();
    assert state != null;
    myXdebugSafeEvaluationModeCheckBox.setSelected(state.isSafeEvaluationMode());
    myImportUseStatementsCheckBox.setSelected(state.isImportUseStatementsFromContext());
    myShowArrayChildrenInRepl.setSelected(state.isShowArrayChildrenInRepl());
    myIgnoreConnectionsThroughUnregisteredServersCheckBox.setSelected(state.isIgnoreConnectionsThroughUnregisteredServers());
    myBreakAtFirstLineCheckBox.setSelected(state.isBreakAtFirstLine());

    // The stored count is boxed into an Integer for the spinner, whose model is the
    // SpinnerNumberModel installed in the constructor.
    myMaxSimultaneousConnectionsSpinner.setValue(state.getMaxSimultaneousConnections());
    // Port fields are filled with the decimal text of the stored ints, and the getters parse that
    // text back on the way out.
    myXDebugDebugPortField.setText(String.valueOf(state.getXDebugDebugPort()));
    myXDebugCanAcceptExternalConnectionsCheckBox.setSelected(state.isXDebugCanAcceptExternalConnections());
    myXdebugForceBreakWhenNoPathMappingCheckBox.setSelected(state.isXdebugForceBreakWhenNoPathMapping());
    myForceBreakWhenOutsideProjectCheckBox.setSelected(state.isXdebugForceBreakWhenOutsideProject());
    myZendDebuggerDebugPortField.setText(String.valueOf(state.getZendDebuggerDebugPort()));
    myZendDebuggerCanAcceptExternalConnectionsCheckBox.setSelected(state.isZendDebuggerCanAcceptExternalConnections());

    final boolean autoDetectHosts = state.isZendDebuggerAutoDetectHosts();
    myZendAutoDetectHostCheckbox.setSelected(autoDetectHosts);
    // Set directly because setSelected above does not trigger the checkbox listener that normally
    // keeps editability in step.
    myZendConfiguredHostField.setEditable(!autoDetectHosts);

    if (autoDetectHosts) {
      // In auto mode the stored host text is not shown; the detected host is both displayed and
      // remembered, so unticking later keeps it in the field.
      updateHostAsynchronously(host -> initZendDebuggerHost(host));
    }
    else {
      // In manual mode the stored host is shown and also becomes the remembered host.
      initZendDebuggerHost(state.getZendDebuggerConfiguredHosts());
    }

    myZendDebuggerIgnoreZRaySystemRequests.setSelected(state.isZendDebuggerIgnoreZRaySystemRequests());
    myZendDebuggerSettingsBroadcastingPortField.setText(String.valueOf(state.getZendDebuggerSettingsBroadcastingPort()));

    // The nested advanced form is reset from the same state after this form's own widgets.
    myAdvancedConfigurationsForm.reset(state);
  }

  /**
   * Public and driven by a callback so each caller decides what to do with the detected host:
   * reset remembers it, while the checkbox listener only displays it.
   */
  public void updateHostAsynchronously(@NotNull final Consumer<String> callback) {
    // Set on the calling thread before detection starts; this text is both the user-visible
    // message and the in-progress marker tested when the result comes back.
    myZendConfiguredHostField.setText(DETECTING_MESSAGE);

    // Host detection is synchronous and may block, so it runs on a pooled thread rather than the
    // UI thread. The callback is invoked back on the UI thread.
    ApplicationManager.getApplication().executeOnPooledThread(() -> {
      // Runs off the UI thread, so no Swing component is touched until the result is handed to
      // invokeLater.
      final String host = PhpProjectDebugConfiguration.detectIdeHostSynchronously();

      // Both the checkbox and the placeholder are checked before delivering, so a result
      // that arrives after the user unticked auto-detect or typed a host is dropped instead of
      // overwriting their input.
      SwingUtilities.invokeLater(() -> {
        if (myZendAutoDetectHostCheckbox.isSelected() && isDetectingHostsInProgress()) {
          callback.consume(host);
        }
      });
    });
  }

  /**
   * Updates the remembered host and the field together, so a later switch to manual mode shows
   * this value.
   */
  private void initZendDebuggerHost(@NotNull String detectedHosts) {
    myZendDebuggerConfiguredHost = detectedHosts;
    myZendConfiguredHostField.setText(myZendDebuggerConfiguredHost);
  }

  @Override
  public void validate() throws ConfigurationException {
    // Checks run in a fixed order (Xdebug port, Zend port, broadcasting port, manual host), and
    // only the first failure is reported.
    final int xDebugDebugPort = getXDebugDebugPort();
    // Only a negative parsed value is rejected here; any value of zero or more passes this check.
    if (xDebugDebugPort < 0) {
      throw new ConfigurationException(
        PhpBundle.message("validation.value.is.not.specified.or.invalid",
                          PhpBundle.message("PhpDebugConfigurable.xdebug.debug.port")));
    }
    final int zendDebuggerDebugPort = getZendDebuggerDebugPort();
    if (zendDebuggerDebugPort < 0) {
      throw new ConfigurationException(
        PhpBundle.message("validation.value.is.not.specified.or.invalid",
                          PhpBundle.message("PhpDebugConfigurable.zend.debug.port")));
    }
    final int zendDebuggerSettingsBroadcastingPort = getZendDebuggerSettingsBroadcastingPort();
    if (zendDebuggerSettingsBroadcastingPort < 0) {
      throw new ConfigurationException(
        PhpBundle.message("validation.value.is.not.specified.or.invalid",
                          PhpBundle.message("PhpDebugConfigurable.zend.settings.broadcasting.port")));
    }

    // A host is required only in manual mode; while auto-detect is ticked an empty host is
    // expected, since getZendDebuggerConfiguredHost returns the empty string then.
    if (!myZendAutoDetectHostCheckbox.isSelected() && StringUtil.isEmpty(getZendDebuggerConfiguredHost())) {
      throw new ConfigurationException(
        PhpBundle.message("validation.value.is.not.specified.or.invalid",
                          PhpBundle.message("PhpDebugConfigurable.zend.settings.ide.hosts")));
    }
  }

  private int getXDebugDebugPort() {
    // The raw field text goes to PhpUiUtil.getIntValue, and validate treats a negative result as
    // not specified or invalid.
    return PhpUiUtil.getIntValue(myXDebugDebugPortField.getText());
  }

  private int getZendDebuggerDebugPort() {
    return PhpUiUtil.getIntValue(myZendDebuggerDebugPortField.getText());
  }

  private int getZendDebuggerSettingsBroadcastingPort() {
    return PhpUiUtil.getIntValue(myZendDebuggerSettingsBroadcastingPortField.getText());
  }

  /**
   * Returns the host to persist or compare, and yields the empty string in two cases: auto-detect
   * is ticked, or the field still shows the detection placeholder. Otherwise it returns the
   * trimmed text, so "  example.test " gives "example.test", and whitespace alone gives "", which
   * validate rejects in manual mode.
   */
  @NotNull
  private String getZendDebuggerConfiguredHost() {
    if (myZendAutoDetectHostCheckbox.isSelected()) {
      return "";
    }
    if (isDetectingHostsInProgress()) {
      return "";
    }
    return StringUtil.notNullize(myZendConfiguredHostField.getText()).trim();
  }

  /**
   * No separate flag tracks detection; the field text itself is compared with the placeholder, so
   * any delivered result or user edit ends the in-progress state.
   */
  private boolean isDetectingHostsInProgress() {
    return DETECTING_MESSAGE.equals(myZendConfiguredHostField.getText());
  }

  private int getMaxSimultaneousConnections() {
    // The cast holds because the constructor replaces the spinner's default model with a
    // SpinnerNumberModel before this can be called.
    return ((SpinnerNumberModel)myMaxSimultaneousConnectionsSpinner.getModel()).getNumber().intValue();
  }

  private void createUIComponents() {
    // This is called first in setupUI because the layout code sets the panel's title and
    // adds it, and the field must be non-null by then. The false argument creates it collapsed.
    myAdvancedSettingsHideablePanel = new HideableTitledPanel(PhpBundle.message("framework.composer.add.dependency.settings.title"), false);
  }

  // Builds the form's component tree and binds the fields to their components.
  private void setupUI() {
    // Must run before the layout code below, which calls setTitle on the panel it creates and then
    // adds that panel.
    createUIComponents();
    JPanel mainPanel = new JPanel();
    myMainPanel = mainPanel;
    // The main grid has seven rows in one logical column (spanning two cells): pre-configuration
    // at row 0, external connections at 1, Xdebug at 2, Zend Debugger at 3, evaluation at 4,
    // advanced settings at 5 and a filler spacer at 6.
    mainPanel.setLayout(new GridLayoutManager(7, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));

    JPanel xdebugPanel = new JPanel();
    xdebugPanel.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    xdebugPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    // GridConstraints takes row, column, row span, column span, anchor, fill, horizontal and
    // vertical size policy, then minimum, preferred and maximum size; here anchor 0 is centre,
    // fill 3 is both directions, and policy 3 lets the section shrink and grow.
    mainPanel.add(xdebugPanel, new GridConstraints(2, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    xdebugPanel.setBorder(PlainSmallWithIndent.createTitledBorder(null,
      ResourceBundle.getBundle("messages/PhpBundle").getString("PhpDebugConfigurable.xdebug"), 0, 0, null, null));
    JPanel xdebugPortPanel = new JPanel();
    xdebugPortPanel.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // The trailing 1 is the indent level, which shifts the port row slightly to the right inside
    // its titled section.
    xdebugPanel.add(xdebugPortPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 1));
    JLabel xdebugPortLabel = new JLabel();
    loadLabelText(xdebugPortLabel, ResourceBundle.getBundle("messages/PhpBundle").getString("debug.debug.port"));
    xdebugPortPanel.add(xdebugPortLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    JTextField xdebugPortField = new JTextField();
    myXDebugDebugPortField = xdebugPortField;
    // Anchor 8 is west and fill 1 is horizontal; the preferred size asks for a width of 70 and
    // leaves the height unspecified (-1).
    xdebugPortPanel.add(xdebugPortField, new GridConstraints(0, 1, 1, 1, 8, 1, 0, 0, null, new Dimension(70, -1), null));
    // The spacer in the last column has a want-grow policy (6), so it absorbs spare width and
    // keeps the port field and checkbox packed to the left.
    xdebugPortPanel.add(new Spacer(), new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));
    JCheckBox xdebugExternalConnectionsCheckBox = new JCheckBox();
    myXDebugCanAcceptExternalConnectionsCheckBox = xdebugExternalConnectionsCheckBox;
    // Set directly rather than through loadButtonText, so this checkbox gets no mnemonic.
    xdebugExternalConnectionsCheckBox.setText("Can accept external connections");
    xdebugPortPanel.add(xdebugExternalConnectionsCheckBox, new GridConstraints(0, 2, 1, 1, 8, 0, 3, 0, null, null, null));
    JCheckBox noPathMappingCheckBox = new JCheckBox();
    myXdebugForceBreakWhenNoPathMappingCheckBox = noPathMappingCheckBox;
    loadButtonText(noPathMappingCheckBox,
      ResourceBundle.getBundle("messages/PhpBundle").getString("PhpDebugConfigurable.xdebug.force.break.no.path.mapping"));
    xdebugPanel.add(noPathMappingCheckBox, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    JCheckBox outsideProjectCheckBox = new JCheckBox();
    myForceBreakWhenOutsideProjectCheckBox = outsideProjectCheckBox;
    loadButtonText(outsideProjectCheckBox,
      ResourceBundle.getBundle("messages/PhpBundle").getString("PhpDebugConfigurable.xdebug.force.break.when.outside.project"));
    xdebugPanel.add(outsideProjectCheckBox, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    JPanel zendPanel = new JPanel();
    zendPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    zendPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    mainPanel.add(zendPanel, new GridConstraints(3, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    zendPanel.setBorder(PlainSmallWithIndent.createTitledBorder(null,
      ResourceBundle.getBundle("messages/PhpBundle").getString("PhpDebugConfigurable.zend.debugger"), 0, 0, null, null));
    JPanel zendSettingsPanel = new JPanel();
    // The Zend Debugger grid is laid out as follows: row 0 holds the debug port and the
    // external-connections checkbox, row 1 the broadcasting port, row 2 the auto-detect checkbox
    // and host field, and row 3 the Z-Ray checkbox.
    zendSettingsPanel.setLayout(new GridLayoutManager(4, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    zendPanel.add(zendSettingsPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null, 1));
    JLabel zendPortLabel = new JLabel();
    loadLabelText(zendPortLabel, ResourceBundle.getBundle("messages/PhpBundle").getString("debug.debug.port"));
    zendSettingsPanel.add(zendPortLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 1, null, null, null));
    JTextField zendPortField = new JTextField();
    myZendDebuggerDebugPortField = zendPortField;
    zendSettingsPanel.add(zendPortField, new GridConstraints(0, 1, 1, 1, 8, 1, 0, 0, null, new Dimension(70, -1), null));
    JLabel broadcastingPortLabel = new JLabel();
    loadLabelText(broadcastingPortLabel,
      ResourceBundle.getBundle("messages/PhpBundle").getString("debug.settings.broadcasting.port"));
    zendSettingsPanel.add(broadcastingPortLabel, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    JTextField broadcastingPortField = new JTextField();
    myZendDebuggerSettingsBroadcastingPortField = broadcastingPortField;
    zendSettingsPanel.add(broadcastingPortField, new GridConstraints(1, 1, 1, 1, 8, 1, 0, 0, null, new Dimension(70, -1), null));
    zendSettingsPanel.add(new Spacer(), new GridConstraints(1, 3, 1, 1, 0, 1, 6, 1, null, null, null));
    JCheckBox zendExternalConnectionsCheckBox = new JCheckBox();
    myZendDebuggerCanAcceptExternalConnectionsCheckBox = zendExternalConnectionsCheckBox;
    zendExternalConnectionsCheckBox.setText("Can accept external connections");
    zendSettingsPanel.add(zendExternalConnectionsCheckBox, new GridConstraints(0, 2, 1, 1, 8, 0, 3, 0, null, null, null));
    JBCheckBox zRayCheckBox = new JBCheckBox();
    myZendDebuggerIgnoreZRaySystemRequests = zRayCheckBox;
    zRayCheckBox.setHorizontalTextPosition(SwingConstants.RIGHT);
    zRayCheckBox.setText("Ignore Z-Ray system requests");
    zendSettingsPanel.add(zRayCheckBox, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    JBCheckBox autoDetectHostCheckBox = new JBCheckBox();
    myZendAutoDetectHostCheckbox = autoDetectHostCheckBox;
    loadButtonText(autoDetectHostCheckBox,
      ResourceBundle.getBundle("messages/PhpBundle").getString("debug.settings.auto.detect.ide.host"));
    zendSettingsPanel.add(autoDetectHostCheckBox, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    JTextField configuredHostField = new JTextField();
    myZendConfiguredHostField = configuredHostField;
    // The host field spans columns 1 to 3 and may grow (policy 6), with a preferred width of 150,
    // so it is wider than the port fields above it.
    zendSettingsPanel.add(configuredHostField, new GridConstraints(2, 1, 1, 3, 8, 1, 6, 0, null, new Dimension(150, -1), null));

    // Spans both columns with vertical fill and a want-grow vertical policy, so extra height
    // gathers at the bottom and the sections stay at the top.
    mainPanel.add(new Spacer(), new GridConstraints(6, 0, 1, 2, 0, 2, 1, 6, null, null, null));

    JPanel externalConnectionsPanel = new JPanel();
    externalConnectionsPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    externalConnectionsPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    mainPanel.add(externalConnectionsPanel, new GridConstraints(1, 0, 1, 2, 0, 3, 3, 3, null, null, null));
    externalConnectionsPanel.setBorder(PlainSmallWithIndent.createTitledBorder(null,
      ResourceBundle.getBundle("messages/PhpBundle").getString("PhpDebugConfigurable.external.connections"), 0, 0, null, null));
    JPanel connectionsLimitPanel = new JPanel();
    connectionsLimitPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    // Row 1 of the external-connections section holds the connection limit, below the options
    // panel placed at row 0 further down.
    externalConnectionsPanel.add(connectionsLimitPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null, 1));
    JLabel maxConnectionsLabel = new JBLabel();
    maxConnectionsLabel.setText("Max. simultaneous connections:");
    connectionsLimitPanel.add(maxConnectionsLabel, new GridConstraints(0, 0, 1, 1, 0, 0, 0, 0, null, null, null));
    connectionsLimitPanel.add(new Spacer(), new GridConstraints(0, 2, 1, 1, 0, 1, 6, 1, null, null, null));
    JSpinner maxConnectionsSpinner = new JSpinner();
    myMaxSimultaneousConnectionsSpinner = maxConnectionsSpinner;
    // Fill 2 is vertical and policy 2 is can-grow; the preferred width of 50 keeps the spinner
    // narrow next to its label.
    connectionsLimitPanel.add(maxConnectionsSpinner, new GridConstraints(0, 1, 1, 1, 8, 2, 2, 0, null, new Dimension(50, -1), null));
    JPanel connectionOptionsPanel = new JPanel();
    connectionOptionsPanel.setLayout(new GridLayoutManager(2, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    externalConnectionsPanel.add(connectionOptionsPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    JCheckBox unregisteredServersCheckBox = new JCheckBox();
    myIgnoreConnectionsThroughUnregisteredServersCheckBox = unregisteredServersCheckBox;
    loadButtonText(unregisteredServersCheckBox,
      ResourceBundle.getBundle("messages/PhpBundle")
        .getString("PhpDebugConfigurable.ignore.external.connections.through.unregistered.server.configurations.label"));
    connectionOptionsPanel.add(unregisteredServersCheckBox, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    connectionOptionsPanel.add(new Spacer(), new GridConstraints(0, 1, 1, 1, 0, 1, 6, 1, null, null, null));
    JCheckBox breakAtFirstLineCheckBox = new JCheckBox();
    myBreakAtFirstLineCheckBox = breakAtFirstLineCheckBox;
    loadButtonText(breakAtFirstLineCheckBox,
      ResourceBundle.getBundle("messages/PhpBundle").getString("PhpDebugConfigurable.break.at.first.line"));
    connectionOptionsPanel.add(breakAtFirstLineCheckBox, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    myAdvancedSettingsHideablePanel.setTitle(
      ResourceBundle.getBundle("messages/PhpBundle").getString("PhpDebugConfigurable.advanced.settings"));
    // Spans only column 0 and fills horizontally, with size policy 3 so it can shrink and grow as
    // its content expands.
    mainPanel.add(myAdvancedSettingsHideablePanel, new GridConstraints(5, 0, 1, 1, 0, 1, 3, 3, null, null, null));

    JPanel preConfigurationPanel = new JPanel();
    myPreConfigurationPanel = preConfigurationPanel;
    // The BorderLayout here is what the constructor relies on when it adds the instructions panel
    // at CENTER.
    preConfigurationPanel.setLayout(new BorderLayout(0, 0));
    preConfigurationPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    mainPanel.add(preConfigurationPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    preConfigurationPanel.setBorder(PlainSmallWithIndent.createTitledBorder(null,
      ResourceBundle.getBundle("messages/PhpBundle").getString("PhpDebugConfigurable.zero.configuration"), 0, 0, null, null));

    JPanel evaluationPanel = new JPanel();
    evaluationPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
    evaluationPanel.putClientProperty("BorderFactoryClass", "com.intellij.ui.IdeBorderFactory$PlainSmallWithIndent");
    mainPanel.add(evaluationPanel, new GridConstraints(4, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    evaluationPanel.setBorder(PlainSmallWithIndent.createTitledBorder(null,
      ResourceBundle.getBundle("messages/PhpBundle").getString("PhpDebugConfigurable.evaluation"), 0, 0, null, null));
    JPanel evaluationOptionsPanel = new JPanel();
    // Rows in display order: array-children option at 0, safe evaluation at 1, import of use
    // statements at 2.
    evaluationOptionsPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 0, 0, 0), -1, -1, false, false));
    evaluationPanel.add(evaluationOptionsPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    JCheckBox safeEvaluationCheckBox = new JCheckBox();
    myXdebugSafeEvaluationModeCheckBox = safeEvaluationCheckBox;
    loadButtonText(safeEvaluationCheckBox,
      ResourceBundle.getBundle("messages/PhpBundle").getString("PhpDebugConfigurable.safe.evaluation.mode"));
    evaluationOptionsPanel.add(safeEvaluationCheckBox, new GridConstraints(1, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    evaluationOptionsPanel.add(new Spacer(), new GridConstraints(1, 1, 1, 1, 0, 1, 6, 1, null, null, null));
    JBCheckBox showArrayChildrenCheckBox = new JBCheckBox();
    myShowArrayChildrenInRepl = showArrayChildrenCheckBox;
    loadButtonText(showArrayChildrenCheckBox,
      ResourceBundle.getBundle("messages/PhpBundle").getString("PhpDebugConfigurable.show.array.children.in.repl"));
    evaluationOptionsPanel.add(showArrayChildrenCheckBox, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    JBCheckBox importUseStatementsCheckBox = new JBCheckBox();
    myImportUseStatementsCheckBox = importUseStatementsCheckBox;
    loadButtonText(importUseStatementsCheckBox,
      ResourceBundle.getBundle("messages/PhpBundle").getString("PhpDebugConfigurable.import.use.statements"));
    evaluationOptionsPanel.add(importUseStatementsCheckBox, new GridConstraints(2, 0, 1, 1, 8, 0, 3, 0, null, null, null));

    // Links each label to its field, so the label's mnemonic moves keyboard focus to that field.
    xdebugPortLabel.setLabelFor(xdebugPortField);
    zendPortLabel.setLabelFor(zendPortField);
    broadcastingPortLabel.setLabelFor(broadcastingPortField);
    new ButtonGroup();
  }

  /**
   * Returns the same panel as getComponent.
   */
  public JComponent getRootComponent() {
    return myMainPanel;
  }

  // Strips '&' markers from the text and uses the first marked character as mnemonic.
  private void loadLabelText(JLabel label, String text) {
    // A '&' is dropped and the character after it is kept; "&&" yields one literal '&', and a '&'
    // at the very end is dropped. For example, "A && &B" gives "A & B" with mnemonic 'B' at index
    // 4.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        // Skips the marker so the character after it is the one examined and appended below.
        i++;
        // A trailing '&' has nothing after it, so the loop ends without appending anything.
        if (i == text.length()) {
          break;
        }
        // Only the first marked character becomes the mnemonic; later markers are stripped but
        // ignored, and an escaped '&' is never chosen.
        if (!haveMnemonic && text.charAt(i) != '&') {
          haveMnemonic = true;
          mnemonic = text.charAt(i);
          // The index is the length of the output so far, which is the position the marked
          // character will take in the stripped text.
          mnemonicIndex = result.length();
        }
      }
      result.append(text.charAt(i));
    }
    label.setText(result.toString());
    // Without any marker the label gets plain text and its mnemonic settings are left untouched.
    if (haveMnemonic) {
      label.setDisplayedMnemonic(mnemonic);
      label.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }

  // Strips '&' markers from the text and uses the first marked character as mnemonic.
  private void loadButtonText(AbstractButton button, String text) {
    // This mirrors loadLabelText for buttons. For example, "Break at &first line" gives the
    // text "Break at first line" and mnemonic 'f' at index 9.
    StringBuffer result = new StringBuffer();
    boolean haveMnemonic = false;
    char mnemonic = '\0';
    int mnemonicIndex = -1;
    for (int i = 0; i < text.length(); i++) {
      if (text.charAt(i) == '&') {
        i++;
        if (i == text.length()) {
          break;
        }
        // The same rule as in loadLabelText: only the first unescaped marker sets the mnemonic,
        // and "&&" stays a literal '&'.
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
      // The index picks which occurrence gets underlined, so a letter that appears earlier in the
      // text is not marked by mistake.
      button.setMnemonic(mnemonic);
      button.setDisplayedMnemonicIndex(mnemonicIndex);
    }
  }
}

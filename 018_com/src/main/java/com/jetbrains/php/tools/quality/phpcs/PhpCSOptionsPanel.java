/*
 * Builds the option panel for the PHP Code Sniffer inspection and ties each control straight to
 * the inspection's public fields, so a change is written the moment its listener fires. The
 * standard combo starts from the list cached in PhpCSLocalConfiguration. The refresh button runs
 * the tool with "-i" under a modal progress task, parses the installed standard names, appends the
 * custom entry, stores the list back in the configuration and reloads the combo. Choosing the
 * custom entry enables the "..." button, whose dialog sets the ruleset path and then reselects
 * that entry. Balloons below the combo report a failed or successful refresh.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.execution.ExecutionException;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.FixedSizeButton;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Disposer;
import com.intellij.profile.codeInspection.InspectionProfileManager;
import com.intellij.profile.codeInspection.ui.LevelChooser;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.tools.quality.QualityToolMessage;
import com.jetbrains.php.tools.quality.QualityToolMessageProcessor;
import com.jetbrains.php.tools.quality.QualityToolProcessHandler;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Container;
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.AbstractButton;
import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * Configurably option panel fot PHP Code Sniffer.
 * Obtains list of coding standards from PHP Code Sniffer.
 *
 */
public class PhpCSOptionsPanel {
  private JPanel myOptionsPanel;
  private JCheckBox myShowWarningsBox;
  private JComboBox myStandardCombo;
  private JButton myRefreshButton;
  private JButton mySetupCustomStandardButton;
  private JPanel myWarningsPanel;
  /**
   * Source of the tool path and of the cached standards list; the constructor reads the list and a
   * refresh overwrites it.
   */
  private PhpCSLocalConfiguration myConfiguration;
  /**
   * Inspection whose public fields every listener writes directly; the panel keeps no copy of
   * these settings.
   */
  private PhpCSValidationInspection myInspection;
  private LevelChooser myWarningLevelChooser;

  /**
   * Initializes fields, adds listeners.
   *
   * @param inspection {@link PhpCSValidationInspection}
   */
  public PhpCSOptionsPanel(PhpCSValidationInspection inspection) {
    // Must run first: it creates and lays out every component the listeners below attach to, so
    // calling it later would leave those fields null.
    $$$setupUI$$$();
    myConfiguration = PhpCSLocalConfiguration.getInstance();
    myRefreshButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // true asks for a success balloon as well as the failure balloon that updateStandards
        // always shows when no standards come back.
        updateStandards(myConfiguration.getToolPath(), true);
      }
    });
    myRefreshButton.setIcon(PhpIcons.REFRESH);
    // Clears the "..." placeholder given during layout so only the icon shows.
    myRefreshButton.setText("");
    myInspection = inspection;

    // The checkbox is the inverse of IGNORE_WARNINGS: checked means warnings are reported.
    myShowWarningsBox.setSelected(!myInspection.IGNORE_WARNINGS);
    myShowWarningsBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        myInspection.IGNORE_WARNINGS = !myShowWarningsBox.isSelected();
      }
    });

    // An empty stored standard, or one found in the cached list, gets the full list; when it is
    // empty, the new model's first item stays selected.
    if (standardsMatch(myInspection.CODING_STANDARD, myConfiguration.getStandards())) {
      myStandardCombo.setModel(new DefaultComboBoxModel(myConfiguration.getStandards()));
      if (!myInspection.CODING_STANDARD.isEmpty()) {
        myStandardCombo.setSelectedItem(myInspection.CODING_STANDARD);
      }
    } else {
      // Otherwise the combo holds only the stored name, so an uncached standard is still shown as
      // chosen until a refresh reloads the full list.
      myStandardCombo.setModel(new DefaultComboBoxModel(new String[]{myInspection.CODING_STANDARD}));
    }

    myStandardCombo.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Object selection = myStandardCombo.getSelectedItem();
        // A null selection, as on an empty model, fails this check and leaves CODING_STANDARD
        // unchanged.
        if (selection instanceof String) {
          myInspection.CODING_STANDARD = (String)selection;
          // Keeps the custom-rules button enabled only while the custom entry is the chosen
          // standard.
          checkCustomStandardEnabled();
        }
      }
    });
    mySetupCustomStandardButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        // Re-checks the stored standard before opening the dialog, which also resyncs the button's
        // enabled state.
        if (checkCustomStandardEnabled()) {
          setupCustomRules();
        }
      }
    });
    mySetupCustomStandardButton.setText("");
    // Starts the chooser from the stored severity name, which getWarningLevel resolves with a
    // WARNING fallback.
    myWarningLevelChooser.setLevel(myInspection.getWarningLevel());
    myWarningLevelChooser.getComboBox().addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        myInspection.setWarningLevel(myWarningLevelChooser.getLevel());
      }
    });

  }

  /**
   * Updates installed standards list.
   *
   * @param snifferPath path to the PHP Code Sniffer tool
   * @param showSuccess if true show success message.
   */
  private void updateStandards(String snifferPath, boolean showSuccess) {
    // Blocks behind a modal progress task until the tool finishes; an empty array stands for any
    // failure to run the tool or to find the standards line.
    String[] installedStandards = getInstalledStandards(snifferPath);
    if (installedStandards.length == 0) {
      showStatus(myStandardCombo, "Can not retrieve available standards, check PHP Code Sniffer tool configuration.", MessageType.ERROR);
      // On failure the combo and the cached list are left as they were.
      return;
    }
    // The custom entry goes after the sorted installed names, e.g. [A, B] becomes [A, B,
    // CUSTOM_CODING_STANDARD].
    installedStandards = ArrayUtil.append(installedStandards, PhpCSLocalConfiguration.CUSTOM_CODING_STANDARD);
    myConfiguration.setStandards(installedStandards);

    // Read before swapping the model, because the new model brings its own selection.
    Object selection = myStandardCombo.getSelectedItem();
    String currentStandard = selection instanceof String ? (String)selection : "";
    myStandardCombo.setModel(new DefaultComboBoxModel(installedStandards));
    // Keeps the previous choice if it is still installed; otherwise the first installed standard
    // is chosen, and the combo's listener then writes the new selection to CODING_STANDARD.
    if (standardsMatch(currentStandard, installedStandards)) {
      myStandardCombo.setSelectedItem(currentStandard);
    } else {
      myStandardCombo.setSelectedItem(installedStandards[0]);
    }
    if (showSuccess) {
      showStatus(myStandardCombo, "The list of installed coding standards has been updated.", MessageType.INFO);
    }
  }

  /**
   * Creates the refresh and custom rules buttons and the warning level chooser.
   */
  private void createUIComponents() {
    // Runs at the start of layout so these components exist before they are placed in the grid.
    myRefreshButton = new FixedSizeButton();
    mySetupCustomStandardButton = new FixedSizeButton();
    myWarningsPanel = new JPanel();
    myWarningsPanel.setLayout(new BorderLayout());
    // Lists severities from the same registrar that getWarningLevel reads, so custom severities
    // appear too.
    myWarningLevelChooser = new LevelChooser(InspectionProfileManager.getInstance().getOwnSeverityRegistrar());
    myWarningsPanel.add(myWarningLevelChooser);
  }

  /**
   * Checks if current is in collected;
   *
   * @param current   string for check.
   * @param collected array of needle
   * @return true if current null or empty string or contains in collected else false.
   */
  private static boolean standardsMatch(String current, String[] collected) {
    // Null or empty counts as a match, e.g. standardsMatch("", []) is true while
    // standardsMatch("X", ["A"]) is false, so an unset standard never triggers the callers'
    // fallback branches.
    if (current == null || current.isEmpty()) {
      return true;
    }
    for (String standard : collected) {
      if (standard.equals(current)) {
        return true;
      }
    }
    return false;
  }

  /**
   * Gets panel.
   *
   * @return panel for show as inspection options.
   */
  public JPanel getOptionsPanel() {
    return myOptionsPanel;
  }

  /**
   * Run PHP Code Sniffer tool and parse the output.
   *
   * @param snifferPath path to the PHP Code Sniffer tool
   * @return sorted list of available coding standards, empty if they can not be retrieved.
   */
  @NotNull
  private static String[] getInstalledStandards(String snifferPath) {
    // Text the "-i" output must contain; output without it is treated as a failure.
    final String standardsPrefix = "The installed coding standards are";
    // Joins every output line with no separator and, when the run ends, stores the whole text
    // through addInternalMessage so getInternalErrorMessage can hand it back below.
    QualityToolMessageProcessor messageProcessor = new QualityToolMessageProcessor(1) {
      private StringBuilder result = new StringBuilder();

      @Override
      public void parseLine(String line) {
        result.append(line);
      }

      @Override
      public void done() {
        addInternalMessage(1, result.toString());
      }
    };
    // Modal and not cancellable, so run returns only after the process ends and the processor
    // holds its text.
    ProgressManager.getInstance().run(new Task.Modal(null, "Getting installed standards...", false) {
      public void run(@NotNull ProgressIndicator indicator) {
        try {
          QualityToolProcessHandler.runToolProcess(snifferPath, PhpCSLocalConfiguration.getInstance(), messageProcessor, "-i");
        } catch (ExecutionException e) {
          // A launch failure stores the exception text in the same slot, so it goes through the
          // same marker check below.
          messageProcessor.addInternalMessage(1, e.getMessage());
        }
      }
    });
    QualityToolMessage message = messageProcessor.getInternalErrorMessage();
    String messageText;
    // A null message or text without the marker gives an empty array, which updateStandards
    // reports as an error.
    if (message == null || !(messageText = messageProcessor.getInternalErrorMessage().getMessageText()).contains(standardsPrefix)) {
      return ArrayUtil.EMPTY_STRING_ARRAY;
    }
    messageText = messageText.replace(standardsPrefix, "");
    // TreeSet sorts the names and drops duplicates.
    Set<String> standards = new TreeSet<String>();
    // Splits on whitespace with an optional comma before it, e.g. " A, B and C" gives "", "A",
    // "B", "and", "C"; the blank chunk and "and" are then skipped.
    String[] resultChunks = messageText.split(",?\\s+");
    for (String resultChunk : resultChunks) {
      String standardStr = resultChunk.trim();
      if (!standardStr.isEmpty() && !"and".equals(standardStr)) {
        standards.add(resultChunk.trim());
      }
    }
    String[] standardArray = ArrayUtil.toStringArray(standards);
    return standardArray;
  }

  /**
   * Shown updating stat to user.
   *
   * @param component   anchor fot balloon
   * @param message     text of balloon
   * @param messageType type of the balloon
   */
  private static void showStatus(Component component, String message, MessageType messageType) {
    BalloonBuilder balloonBuilder = JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(
      message, messageType.getDefaultIcon(), messageType.getPopupBackground(), null);
    // Fades out after 1000 ms.
    balloonBuilder.setFadeoutTime(1000);
    Balloon balloon = balloonBuilder.createBalloon();
    Rectangle rect = component.getBounds();
    Point p = new Point(rect.x, rect.y + rect.height);
    RelativePoint point = new RelativePoint(component, p);

    balloon.show(point, Balloon.Position.below);
    // Registered with the default project's disposer so the balloon is disposed with that project.
    Disposer.register(ProjectManager.getInstance().getDefaultProject(), balloon);
  }

  /**
   * Checks custom standard from inspection property is used, then enables button for setup custom rules.
   *
   * @return true if custom standard is used.
   */
  private boolean checkCustomStandardEnabled() {
    // Tests the stored field, not the combo, so the result reflects whatever the combo listener
    // last wrote.
    boolean enbled = PhpCSLocalConfiguration.CUSTOM_CODING_STANDARD.equals((myInspection.CODING_STANDARD));
    mySetupCustomStandardButton.setEnabled(enbled);
    return enbled;
  }

  /**
   * Setups custom rulesuite.
   */
  private void setupCustomRules() {
    CustomRulesSetupDialog dialog = new CustomRulesSetupDialog(myOptionsPanel, myInspection);
    dialog.show();
    // Only an OK close changes the path; Cancel leaves CUSTOM_RULESET_PATH as it was.
    if (dialog.isOK()) {
      myInspection.CUSTOM_RULESET_PATH = dialog.getCustomRulesPath();
      reselectCustomStandard();
    }
  }

  /**
   * Re-choose custom rulesuite to activate new rules.
   */
  private void reselectCustomStandard() {
    // Moving to index 0 first makes the later selection of the custom entry a real change, so the
    // combo's listener runs again for it.
    myStandardCombo.setSelectedIndex(0);
    // Searches by equality because the custom entry's index depends on how many standards are
    // installed; if it is missing, index 0 stays selected.
    for (int i = 0; i < myStandardCombo.getItemCount(); ++i) {
      if (myStandardCombo.getItemAt(i).equals(PhpCSLocalConfiguration.CUSTOM_CODING_STANDARD)) {
        myStandardCombo.setSelectedIndex(i);
        break;
      }
    }
  }

  /**
   * Builds the panel layout.
   */
  private void $$$setupUI$$$() {
    // createUIComponents must come first, since the buttons and warnings panel it creates are
    // placed below.
    createUIComponents();
    JPanel panel = new JPanel();
    myOptionsPanel = panel;
    // Three-row grid: row 0 holds the warning controls, row 1 the standard controls and row 2 a
    // vertical spacer that pushes both up; column 1 holds a horizontal spacer.
    panel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 5, 0, 0), -1, -1, false, false));
    Container standardPanel = new JPanel();
    standardPanel.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel.add(standardPanel, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    JLabel standardLabel = new JLabel();
    standardLabel.setText("Coding standard:");
    standardPanel.add(standardLabel, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    AbstractButton setupCustomStandardButton = mySetupCustomStandardButton;
    // Placeholder text, cleared again by the constructor.
    setupCustomStandardButton.setText("...");
    standardPanel.add(setupCustomStandardButton,
      new GridConstraints(0, 2, 1, 1, 0, 0, 0, 0, null, new Dimension(24, 24), new Dimension(24, 24)));
    Container comboPanel = new JPanel();
    comboPanel.setLayout(new BorderLayout(0, 0));
    standardPanel.add(comboPanel, new GridConstraints(0, 1, 1, 1, 0, 3, 3, 3, null, null, null));
    JComboBox standardCombo = new JComboBox();
    myStandardCombo = standardCombo;
    standardCombo.setEnabled(true);
    comboPanel.add(standardCombo, "Center");
    AbstractButton refreshButton = myRefreshButton;
    refreshButton.setText("...");
    comboPanel.add(refreshButton, "East");
    panel.add(new Spacer(), new GridConstraints(1, 1, 1, 1, 0, 1, 6, 1, null, null, null));
    Container warningsRow = new JPanel();
    // Columns from left: checkbox, label, level chooser panel, then a spacer taking the spare
    // width.
    warningsRow.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    panel.add(warningsRow, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));
    JLabel warningsLabel = new JLabel();
    warningsLabel.setText("Show warnings as:");
    warningsRow.add(warningsLabel, new GridConstraints(0, 1, 1, 1, 8, 0, 0, 0, null, null, null));
    warningsRow.add(new Spacer(), new GridConstraints(0, 3, 1, 1, 0, 1, 6, 1, null, null, null));
    warningsRow.add(myWarningsPanel, new GridConstraints(0, 2, 1, 1, 0, 3, 3, 3, null, null, null));
    JCheckBox showWarningsBox = new JCheckBox();
    myShowWarningsBox = showWarningsBox;
    showWarningsBox.setText("");
    warningsRow.add(showWarningsBox, new GridConstraints(0, 0, 1, 1, 8, 0, 3, 0, null, null, null));
    panel.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
  }

  /**
   * Returns the same root panel as getOptionsPanel.
   */
  public JComponent $$$getRootComponent$$$() {
    return myOptionsPanel;
  }
}

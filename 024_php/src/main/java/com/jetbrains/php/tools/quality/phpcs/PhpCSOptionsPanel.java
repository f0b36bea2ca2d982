/*
 * Builds the PHP Code Sniffer inspection settings panel: a checkbox and severity chooser for
 * warnings, a coding standard combo with a refresh button, and a button that opens the custom
 * ruleset dialog. Each control writes straight into the public fields or setters of the
 * PhpCSValidationInspection it was given. The list of standards is cached in the shared
 * PhpCSLocalConfiguration. updateStandards refills that cache by running the tool with "-i" in a
 * modal task, parsing its text output, and adding the custom standard entry at the end. The custom
 * setup button is enabled only while the custom entry is the chosen standard.
 */
package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.execution.ExecutionException;
import com.intellij.lang.annotation.HighlightSeverity;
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
import com.intellij.profile.codeInspection.ui.LevelChooserAction;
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
import java.awt.Dimension;
import java.awt.Insets;
import java.awt.Point;
import java.awt.Rectangle;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Set;
import java.util.TreeSet;

import javax.swing.DefaultComboBoxModel;
import javax.swing.JButton;
import javax.swing.JCheckBox;
import javax.swing.JComboBox;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;

import org.jetbrains.annotations.NotNull;

/**
 * @noinspection UnusedDeclaration
 */
public class PhpCSOptionsPanel {
  private JPanel myOptionsPanel;
  private JCheckBox myShowWarningsBox;
  private JComboBox myStandardCombo;
  private JButton myRefreshButton;
  private JButton mySetupCustomStandardButton;
  private JPanel myWarningsPanel;
  private PhpCSLocalConfiguration myConfiguration;
  private PhpCSValidationInspection myInspection;
  private LevelChooserAction myWarningLevelChooser;

  public PhpCSOptionsPanel(PhpCSValidationInspection inspection) {
    // This has to run first, because it creates every component that the listeners below are
    // attached to. The level chooser built here reads myInspection only when a severity is picked,
    // which happens after the field is assigned.
    $$$setupUI$$$();
    myConfiguration = PhpCSLocalConfiguration.getInstance();
    myRefreshButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        updateStandards(myConfiguration.getToolPath(), true);
      }
    });
    myRefreshButton.setIcon(PhpIcons.REFRESH);
    // The refresh button shows only an icon, replacing the "..." text set during layout.
    myRefreshButton.setText("");

    myInspection = inspection;
    // The checkbox shows the inverse of IGNORE_WARNINGS, so when it is checked the warnings are
    // reported.
    myShowWarningsBox.setSelected(!myInspection.IGNORE_WARNINGS);
    myShowWarningsBox.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        myInspection.IGNORE_WARNINGS = !myShowWarningsBox.isSelected();
      }
    });

    // When the saved standard is empty or appears in the cached list, the full list is shown.
    // Otherwise the combo holds only the saved standard, so that value stays displayed until the
    // user refreshes.
    if (standardsMatch(myInspection.CODING_STANDARD, myConfiguration.getStandards())) {
      myStandardCombo.setModel(new DefaultComboBoxModel<String>(myConfiguration.getStandards()));
      // With an empty standard, the model's default selection is kept.
      if (!myInspection.CODING_STANDARD.isEmpty()) {
        myStandardCombo.setSelectedItem(myInspection.CODING_STANDARD);
      }
    } else {
      myStandardCombo.setModel(new DefaultComboBoxModel<String>(new String[] {myInspection.CODING_STANDARD}));
    }

    // This listener is registered after the initial model is set, so filling the combo during
    // construction does not write CODING_STANDARD.
    myStandardCombo.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        Object selection = myStandardCombo.getSelectedItem();
        if (selection instanceof String) {
          myInspection.CODING_STANDARD = (String)selection;
          checkCustomStandardEnabled();
        }
      }
    });

    mySetupCustomStandardButton.addActionListener(new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {
        if (checkCustomStandardEnabled()) {
          setupCustomRules();
        }
      }
    });
    mySetupCustomStandardButton.setText("");

    myWarningLevelChooser.setChosen(myInspection.getWarningLevel().getSeverity());
  }

  /**
   * Fills the combo with the standards the tool at snifferPath reports, plus the custom entry, and
   * stores that list in the configuration. The previous selection is kept when it is still in the
   * list; otherwise the first standard is chosen. If nothing could be read, an error balloon
   * appears and both the combo and the cache are left unchanged.
   */
  private void updateStandards(String snifferPath, boolean showSuccess) {
    String[] installedStandards = getInstalledStandards(snifferPath);

    if (installedStandards.length == 0) {
      showStatus(myStandardCombo,
                 "Can not retrieve available standards, check PHP Code Sniffer tool configuration.",
                 MessageType.ERROR);
      return;
    }

    // The tool's names arrive sorted from a TreeSet, so the custom entry always comes last.
    installedStandards = ArrayUtil.append(installedStandards, PhpCSLocalConfiguration.CUSTOM_CODING_STANDARD);

    myConfiguration.setStandards(installedStandards);

    Object selection = myStandardCombo.getSelectedItem();
    String currentStandard = selection instanceof String ? (String)selection : "";

    // Selections on the new model pass through the combo listener, so CODING_STANDARD follows them
    // and the custom button state is refreshed.
    myStandardCombo.setModel(new DefaultComboBoxModel<String>(installedStandards));

    // An empty current standard also counts as a match here, so the fallback to the first entry is
    // not taken in that case.
    if (standardsMatch(currentStandard, installedStandards)) {
      myStandardCombo.setSelectedItem(currentStandard);
    }
    else {
      myStandardCombo.setSelectedItem(installedStandards[0]);
    }

    if (showSuccess) {
      showStatus(myStandardCombo,
                 "The list of installed coding standards has been updated.",
                 MessageType.INFO);
    }
  }

  /**
   * Called from $$$setupUI$$$ before layout, because the two fixed-size buttons and the warnings
   * panel need custom construction. The level chooser's action is placed inside the warnings panel
   * as a component.
   */
  private void createUIComponents() {
    myRefreshButton = new FixedSizeButton();
    mySetupCustomStandardButton = new FixedSizeButton();

    myWarningsPanel = new JPanel();
    myWarningsPanel.setLayout(new BorderLayout());
    myWarningLevelChooser = new LevelChooserAction(InspectionProfileManager.getInstance().getOwnSeverityRegistrar()) {
      protected void onChosen(final HighlightSeverity severity) {
        // Turns the chosen severity into a display level and stores it on the inspection.
        myInspection.setWarningLevel(HighlightDisplayLevel.find(severity));
      }
    };
    myWarningsPanel.add(myWarningLevelChooser.createCustomComponent(myWarningLevelChooser.getTemplatePresentation()));
  }

  /**
   * A null or empty current standard matches any list, even an empty one. Otherwise the match is
   * exact and case-sensitive: "PSR2" matches {"PEAR", "PSR2"}, but "psr2" does not.
   */
  private static boolean standardsMatch(String current, String[] collected) {
    if (current == null || current.isEmpty()) return true;
    
    for (String standard : collected) {
      if (standard.equals(current)) {
        return true;
      }
    }
    return false;
  }

  public JPanel getOptionsPanel() {
    return myOptionsPanel;
  }

  /**
   * Runs the tool with "-i" inside a modal task and reads back one block of text: either the
   * tool's output or the message of the execution failure. It then parses that text into a sorted
   * set of unique standard names. If the text lacks the expected prefix, for example after a
   * failure, an empty array is returned.
   */
  @NotNull
  private static String[] getInstalledStandards(final String snifferPath) {
    final String standardsPrefix = "The installed coding standards are";
    final QualityToolMessageProcessor messageProcessor = new QualityToolMessageProcessor(1) {
      private StringBuilder result = new StringBuilder();

      @Override
      public void parseLine(String line) {
        // Lines are joined with no separator, so text from all output lines ends up in a single
        // string.
        result.append(line);
      }

      @Override
      public void done() {
        // The whole output is handed over in one message only when the processor is done, and it
        // is read back below through getInternalErrorMessage.
        addInternalMessage(1, result.toString());
      }
    };

    // The modal task has finished before the message is read below, so the processor holds the
    // full output by then.
    ProgressManager.getInstance().run(new Task.Modal(null, "Getting installed standards...", false) {
      public void run(@NotNull ProgressIndicator indicator) {
        try {
          QualityToolProcessHandler.runToolProcess(snifferPath, PhpCSLocalConfiguration.getInstance(), messageProcessor, "-i");
        }
        catch (ExecutionException e) {
          messageProcessor.addInternalMessage(1, e.getMessage());
        }
      }
    });

    QualityToolMessage message = messageProcessor.getInternalErrorMessage();
    if (message != null) {
      String messageText = messageProcessor.getInternalErrorMessage().getMessageText();
      if (messageText.contains(standardsPrefix)) {
        messageText = messageText.replace(standardsPrefix, "");

        Set<String> standards = new TreeSet<String>();
        // Worked example: "The installed coding standards are PEAR, PSR1 and Zend" has its prefix
        // removed, giving " PEAR, PSR1 and Zend". Splitting on an optional comma followed by
        // whitespace gives "", "PEAR", "PSR1", "and", "Zend". The empty chunk and "and" are
        // skipped, which leaves {PEAR, PSR1, Zend}.
        String[] resultChunks = messageText.split(",?\\s+");
        for (String resultChunk : resultChunks) {
          String standardStr = resultChunk.trim();
          if (standardStr.isEmpty() || "and".equals(standardStr)) {
            continue;
          }
          
          standards.add(resultChunk.trim());
        }

        return ArrayUtil.toStringArray(standards);
      }
    }

    return ArrayUtil.EMPTY_STRING_ARRAY;
  }

  /**
   * Shows a short-lived balloon under the component, anchored at the bottom-left corner of its
   * bounds. The balloon is registered with the default project so that it gets disposed along with
   * it.
   */
  private static void showStatus(Component component, String message, MessageType messageType) {
    final BalloonBuilder balloonBuilder = JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(message,
                                                                                                     messageType.getDefaultIcon(),
                                                                                                     messageType.getPopupBackground(),
                                                                                                     null);
    // The fade-out time is 1000 milliseconds.
    balloonBuilder.setFadeoutTime(1000);
    final Balloon balloon = balloonBuilder.createBalloon();
    final Rectangle rect = component.getBounds();
    final Point p = new Point(rect.x, rect.y + rect.height);
    final RelativePoint point = new RelativePoint(component, p);
    balloon.show(point, Balloon.Position.below);
    Disposer.register(ProjectManager.getInstance().getDefaultProject(), balloon);
  }

  /**
   * Enables the custom setup button only when the inspection's standard equals the custom entry.
   * It returns the same flag, so the button's click handler opens the dialog only in that case.
   */
  private boolean checkCustomStandardEnabled() {
    boolean enbled = PhpCSLocalConfiguration.CUSTOM_CODING_STANDARD.equals(myInspection.CODING_STANDARD);
    
    mySetupCustomStandardButton.setEnabled(enbled);

    return enbled;
  }

  /**
   * On OK, the dialog's ruleset path is saved on the inspection, and the custom entry is selected
   * again so the listener runs with the new path in place. On cancel, nothing changes.
   */
  private void setupCustomRules() {
    CustomRulesSetupDialog dialog = new CustomRulesSetupDialog(myOptionsPanel, myInspection);
    dialog.show();

    if (dialog.isOK()) {
      myInspection.CUSTOM_RULESET_PATH = dialog.getCustomRulesPath();
      reselectCustomStandard();
    }
  }
  
  private void reselectCustomStandard() {
    // Selecting index 0 first makes the later choice of the custom entry a real change, so it
    // reaches the combo listener. This call needs the combo to hold at least one item. If the
    // custom entry is missing, the first item stays selected.
    myStandardCombo.setSelectedIndex(0);
    for (int i = 0; i < myStandardCombo.getItemCount(); i++) {
      if (myStandardCombo.getItemAt(i).equals(PhpCSLocalConfiguration.CUSTOM_CODING_STANDARD)) {
        myStandardCombo.setSelectedIndex(i);
        break;
      }
    }
  }

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   *
   * @noinspection ALL
   */
  private void $$$setupUI$$$() {
    // createUIComponents must run before the layout code, because the buttons and the warnings
    // panel are added below without being created here. The outer grid has three rows: the
    // warnings row, the coding standard row, and a vertical spacer that takes up the extra height.
    createUIComponents();
    myOptionsPanel = new JPanel();
    myOptionsPanel.setLayout(new GridLayoutManager(3, 2, new Insets(0, 5, 0, 0), -1, -1, false, false));
    final JPanel panel1 = new JPanel();
    panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myOptionsPanel.add(panel1, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final JLabel label1 = new JLabel();
    label1.setText("Coding standard:");
    panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    // The "..." label is cleared in the constructor once the listener has been attached.
    mySetupCustomStandardButton.setText("...");
    panel1.add(mySetupCustomStandardButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(24, 24), new Dimension(24, 24), 0, false));
    final JPanel panel2 = new JPanel();
    panel2.setLayout(new BorderLayout(0, 0));
    panel1.add(panel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    myStandardCombo = new JComboBox();
    myStandardCombo.setEnabled(true);
    panel2.add(myStandardCombo, BorderLayout.CENTER);
    myRefreshButton.setText("...");
    panel2.add(myRefreshButton, BorderLayout.EAST);
    final Spacer spacer1 = new Spacer();
    myOptionsPanel.add(spacer1, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
    final JPanel panel3 = new JPanel();
    panel3.setLayout(new GridLayoutManager(1, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
    myOptionsPanel.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    final JLabel label2 = new JLabel();
    label2.setText("Show warnings as:");
    panel3.add(label2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final Spacer spacer2 = new Spacer();
    panel3.add(spacer2, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null, 0, false));
    panel3.add(myWarningsPanel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, 3, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    myShowWarningsBox = new JCheckBox();
    myShowWarningsBox.setText("");
    panel3.add(myShowWarningsBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
    final Spacer spacer3 = new Spacer();
    myOptionsPanel.add(spacer3, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null, 0, false));
  }

  /**
   * @noinspection ALL
   */
  public JComponent $$$getRootComponent$$$() {
    return myOptionsPanel;
  }
}

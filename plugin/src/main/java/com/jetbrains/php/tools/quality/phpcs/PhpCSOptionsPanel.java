package com.jetbrains.php.tools.quality.phpcs;

import com.intellij.codeHighlighting.HighlightDisplayLevel;
import com.intellij.execution.ExecutionException;
import com.intellij.ide.DataManager;
import com.intellij.lang.annotation.HighlightSeverity;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.progress.ProgressIndicator;
import com.intellij.openapi.progress.ProgressManager;
import com.intellij.openapi.progress.Task;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.project.ProjectManager;
import com.intellij.openapi.ui.FixedSizeButton;
import com.intellij.openapi.ui.MessageType;
import com.intellij.openapi.ui.popup.Balloon;
import com.intellij.openapi.ui.popup.BalloonBuilder;
import com.intellij.openapi.ui.popup.JBPopupFactory;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.profile.codeInspection.InspectionProfileManager;
import com.intellij.profile.codeInspection.ui.LevelChooserAction;
import com.intellij.ui.awt.RelativePoint;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.config.interpreters.PhpInterpreter;
import com.jetbrains.php.config.interpreters.PhpInterpretersManagerImpl;
import com.jetbrains.php.tools.quality.QualityToolMessage;
import com.jetbrains.php.tools.quality.QualityToolMessageProcessor;
import com.jetbrains.php.tools.quality.QualityToolProcessCreator;
import com.jetbrains.php.tools.quality.QualityToolValidationException;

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
import org.jetbrains.annotations.Nullable;

public class PhpCSOptionsPanel {
    private JPanel myOptionsPanel;
    private JCheckBox myShowWarningsBox;
    private JComboBox myStandardCombo;
    private JButton myRefreshButton;
    private JButton mySetupCustomStandardButton;
    private JPanel myWarningsPanel;
    private JCheckBox myShowSniffNamesBox;

    private PhpCSValidationInspection myInspection;
    private LevelChooserAction myWarningLevelChooser;

    public PhpCSOptionsPanel(PhpCSValidationInspection inspection) {
        setupUI();
        myRefreshButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                updateStandards(true);
            }
        });

        myRefreshButton.setIcon(PhpIcons.REFRESH);
        myRefreshButton.setText("");

        myInspection = inspection;
        
        myShowWarningsBox.setSelected(!myInspection.IGNORE_WARNINGS);
        myShowWarningsBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                myInspection.IGNORE_WARNINGS = !myShowWarningsBox.isSelected();
            }
        });

        mySetupCustomStandardButton.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                if (checkCustomStandardEnabled()) {
                    setupCustomRules();
                }
            }
        });

        mySetupCustomStandardButton.setText("");
        myShowSniffNamesBox.setSelected(myInspection.SHOW_SNIFF_NAMES);
        myShowSniffNamesBox.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                myInspection.SHOW_SNIFF_NAMES = myShowSniffNamesBox.isSelected();
            }
        });
        
        myWarningLevelChooser.setChosen(myInspection.getWarningLevel().getSeverity());
    }

    public void init() {
        Project project = getCurrentProject();

        try {
            PhpCSConfiguration config = PhpCSProjectConfiguration.getInstance(project).findSelectedConfiguration(project);

            if (config != null && (standardsMatch(myInspection.CODING_STANDARD, config.getStandards()))) {
                myStandardCombo.setModel(new DefaultComboBoxModel(config.getStandards()));
                if (!myInspection.CODING_STANDARD.isEmpty()) {
                    myStandardCombo.setSelectedItem(myInspection.CODING_STANDARD);
                }
            }
            else {
                myStandardCombo.setModel(new DefaultComboBoxModel(new String[]{myInspection.CODING_STANDARD}));
            }
        }
        catch (QualityToolValidationException ignored) {
            //ignore if can not load config
            myStandardCombo.setModel(new DefaultComboBoxModel(new String[]{myInspection.CODING_STANDARD}));
        }

        myStandardCombo.addActionListener(new ActionListener() {
            public void actionPerformed(ActionEvent e) {
                Object selection = myStandardCombo.getSelectedItem();
                if (selection instanceof String) {
                    myInspection.CODING_STANDARD = (String) selection;
                    checkCustomStandardEnabled();
                }
            }
        });
    }

    private void updateStandards(boolean showSuccess) {
        final Project project = getCurrentProject();

        try {
            PhpCSConfiguration config = PhpCSProjectConfiguration.getInstance(project).findSelectedConfiguration(project);
            if (config == null) {
                showStatus(myStandardCombo, PhpBundle.message("validation.value.is.not.specified.or.invalid", "Code Sniffer"), MessageType.ERROR);
                return;
            }

            String[] installedStandards = getInstalledStandards(
                    project, config.getToolPath(), config.getInterpreterId(), config.getTimeout());
            if (installedStandards.length == 0) {
                showStatus(myStandardCombo, "Can not retrieve available standards, check PHP Code Sniffer " +
                        "tool configuration.", MessageType.ERROR);
                return;
            }

            installedStandards = ArrayUtil.append(installedStandards, PhpCSConfigurationManager.CUSTOM_CODING_STANDARD);
            config.setStandards(installedStandards);

            Object selection = myStandardCombo.getSelectedItem();
            final String currentStandard = selection instanceof String ? (String) selection : "";
            myStandardCombo.setModel(new DefaultComboBoxModel(installedStandards));
            if (standardsMatch(currentStandard, installedStandards)) {
                myStandardCombo.setSelectedItem(currentStandard);
            }
            else {
                myStandardCombo.setSelectedItem(installedStandards[0]);
            }

            if (showSuccess) {
                showStatus(myStandardCombo, "The list of installed coding standards has been updated.", MessageType.INFO);
            }
        }
        catch (QualityToolValidationException e) {
            showStatus(myStandardCombo, e.getMessage(), MessageType.ERROR);
        }
    }

    /**
     * Invoked by GUI designer to initialize components which need to be created manually.
     */
    private void createUIComponents() {
        myRefreshButton = new FixedSizeButton();
        mySetupCustomStandardButton = new FixedSizeButton();

        myWarningsPanel = new JPanel();
        myWarningsPanel.setLayout(new BorderLayout());
        myWarningLevelChooser = new LevelChooserAction(InspectionProfileManager.getInstance().getOwnSeverityRegistrar()) {
            protected void onChosen(final HighlightSeverity severity) {
                myInspection.setWarningLevel(HighlightDisplayLevel.find(severity));
            }
        };

        myWarningsPanel.add(myWarningLevelChooser.createCustomComponent(myWarningLevelChooser.getTemplatePresentation()));
    }

    private static boolean standardsMatch(String current, String[] collected) {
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

    public JPanel getOptionsPanel() {
        return myOptionsPanel;
    }

    /**
     * The standards the configuration's phpcs knows; a non-empty installedPath is set as its installed_paths for the
     * run. parent is not used here.
     */
    @NotNull
    public static String[] getInstalledStandards(@NotNull Project project, @NotNull PhpCSConfiguration configuration,
                                                 @Nullable JComponent parent, @Nullable String installedPath) {
        String[] extraArgs = StringUtil.isEmpty(installedPath) ? ArrayUtil.EMPTY_STRING_ARRAY
                             : new String[]{"--runtime-set", "installed_paths", installedPath};
        return getInstalledStandards(project, configuration.getToolPath(), configuration.getInterpreterId(), configuration.getTimeout(), extraArgs);
    }

    @NotNull
    private static String[] getInstalledStandards(
            @Nullable final Project project, @NotNull final String snifferPath, @Nullable final String interpreterId, final int timeout,
            String... extraArgs) {
        final String searchStr = "The installed coding standards are";
        final QualityToolMessageProcessor messageProcessor = QualityToolMessageProcessor.createBufferingProcessor();
        ProgressManager.getInstance().run(new Task.Modal(null, "Getting installed standards...", true) {
            public void run(@NotNull ProgressIndicator indicator) {
                try {
                    QualityToolProcessCreator.runToolProcess(project, interpreterId, snifferPath, timeout, null, messageProcessor, null, null, null, null, false, ArrayUtil.append(extraArgs, "-i"));
                }
                catch (ExecutionException e) {
                    messageProcessor.addInternalMessage(1, e.getMessage());
                }
            }
        });

        final QualityToolMessage message = messageProcessor.getInternalErrorMessage();
        if (message != null) {
            String messageText = messageProcessor.getInternalErrorMessage().getMessageText();

            if (messageText.contains(searchStr)) {
                messageText = messageText.replace(searchStr, "");

                final Set<String> standards = new TreeSet<>();
                final String[] resultChunks = messageText.split(",?\\s+"); // separated either by coma and space or just space. skip extra spaces

                for (String resultChunk : resultChunks) {
                    final String standardStr = resultChunk.trim();
                    if (standardStr.isEmpty()) {
                        continue;
                    }

                    if ("and".equals(standardStr)) {
                        continue;
                    }

                    standards.add(resultChunk.trim());
                }

                return ArrayUtil.toStringArray(standards);
            }
        }

        return ArrayUtil.EMPTY_STRING_ARRAY;
    }

    @NotNull
    private Project getCurrentProject() {
        final Project project = CommonDataKeys.PROJECT.getData(DataManager.getInstance().getDataContext(myOptionsPanel));
        return project == null ? ProjectManager.getInstance().getDefaultProject() : project;
    }

    private static void showStatus(Component component, String message, MessageType messageType) {
        BalloonBuilder balloonBuilder =
                JBPopupFactory.getInstance().createHtmlTextBalloonBuilder(
                        message, messageType.getDefaultIcon(), messageType.getPopupBackground(), null);

        balloonBuilder.setFadeoutTime(1000);
        Balloon balloon = balloonBuilder.createBalloon();
        final Rectangle bounds = component.getBounds();
        final Point point = new Point(bounds.x, bounds.y + bounds.height);
        RelativePoint relativePoint = new RelativePoint(component, point);
        balloon.show(relativePoint, Balloon.Position.below);
        Disposer.register(ProjectManager.getInstance().getDefaultProject(), balloon);
    }

    private boolean checkCustomStandardEnabled() {
        boolean enbled = PhpCSConfigurationManager.CUSTOM_CODING_STANDARD.equals(myInspection.CODING_STANDARD);
        mySetupCustomStandardButton.setEnabled(enbled);

        return enbled;
    }

    private void setupCustomRules() {
        final Project project = getCurrentProject();

        try {
            PhpCSConfiguration config = PhpCSProjectConfiguration.getInstance(project).findSelectedConfiguration(project);
            if (config == null) {
                showStatus(myStandardCombo, PhpBundle.message("validation.value.is.not.specified.or.invalid", "Code Sniffer"), MessageType.ERROR);
                return;
            }

            final PhpInterpreter interpreter = StringUtil.isEmpty(config.getInterpreterId())
                    ? null
                    : PhpInterpretersManagerImpl.getInstance(project).findInterpreterById(config.getInterpreterId());
            CustomRulesSetupDialog dialog = new CustomRulesSetupDialog(getCurrentProject(), myOptionsPanel, myInspection, interpreter);
            if (dialog.showAndGet()) {
                myInspection.CUSTOM_RULESET_PATH = dialog.getCustomRulesPath();
                reselectCustomStandard();
            }
        }
        catch (QualityToolValidationException e) {
            showStatus(myStandardCombo, e.getMessage(), MessageType.ERROR);
        }
    }

    private void reselectCustomStandard() {
        myStandardCombo.setSelectedIndex(0);
        for (int i = 0; i < myStandardCombo.getItemCount(); i++) {
            if (myStandardCombo.getItemAt(i).equals(PhpCSConfigurationManager.CUSTOM_CODING_STANDARD)) {
                myStandardCombo.setSelectedIndex(i);
                break;
            }
        }
    }

    /**
     * Method generated by IntelliJ IDEA GUI Designer
     * >>> IMPORTANT!! <<<
     * DO NOT edit this method OR call it in your code!
     *
     * @noinspection ALL
     */
    private void setupUI() {
        createUIComponents();
        myOptionsPanel = new JPanel();
        myOptionsPanel.setLayout(new GridLayoutManager(4, 2, new Insets(0, 5, 0, 0), -1, -1, false, false));
        final JPanel panel1 = new JPanel();
        panel1.setLayout(new GridLayoutManager(1, 3, new Insets(0, 0, 0, 0), -1, -1, false, false));
        myOptionsPanel.add(panel1, new GridConstraints(2, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel label1 = new JLabel();
        label1.setText("Coding standard:");
        panel1.add(label1, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        mySetupCustomStandardButton.setText("...");
        panel1.add(mySetupCustomStandardButton, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, new Dimension(24, 24), new Dimension(24, 24)));
        final JPanel panel2 = new JPanel();
        panel2.setLayout(new BorderLayout(0, 0));
        panel1.add(panel2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        myStandardCombo = new JComboBox();
        myStandardCombo.setEnabled(true);
        panel2.add(myStandardCombo, BorderLayout.CENTER);
        myRefreshButton.setText("...");
        panel2.add(myRefreshButton, BorderLayout.EAST);
        final Spacer spacer1 = new Spacer();
        myOptionsPanel.add(spacer1, new GridConstraints(2, 1, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        final JPanel panel3 = new JPanel();
        panel3.setLayout(new GridLayoutManager(2, 4, new Insets(0, 0, 0, 0), -1, -1, false, false));
        myOptionsPanel.add(panel3, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        final JLabel label2 = new JLabel();
        label2.setText("Show warnings as:");
        panel3.add(label2, new GridConstraints(0, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer2 = new Spacer();
        panel3.add(spacer2, new GridConstraints(0, 3, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_HORIZONTAL, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, 1, null, null, null));
        panel3.add(myWarningsPanel, new GridConstraints(0, 2, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null));
        myShowWarningsBox = new JCheckBox();
        myShowWarningsBox.setText("");
        panel3.add(myShowWarningsBox, new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        myShowSniffNamesBox = new JCheckBox();
        myShowSniffNamesBox.setText("");
        panel3.add(myShowSniffNamesBox, new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final JLabel label3 = new JLabel();
        label3.setText("Show sniff name");
        panel3.add(label3, new GridConstraints(1, 1, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null));
        final Spacer spacer3 = new Spacer();
        myOptionsPanel.add(spacer3, new GridConstraints(3, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_VERTICAL, 1, GridConstraints.SIZEPOLICY_CAN_GROW | GridConstraints.SIZEPOLICY_WANT_GROW, null, null, null));
    }

    /**
     * @noinspection ALL
     */
    public JComponent getRootComponent() {
        return myOptionsPanel;
    }

}

package com.jetbrains.php.tools.quality;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionToolbar;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.extensions.ExtensionPointName;
import com.intellij.openapi.options.Configurable;
import com.intellij.openapi.options.ConfigurableEP;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.openapi.options.SearchableConfigurable;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Disposer;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.table.JBTable;
import com.intellij.util.ui.UIUtil;
import com.jetbrains.php.config.PhpProjectWorkspaceConfigurationListener;
import com.jetbrains.php.config.PhpProjectWorkspaceConfiguration;

import java.awt.BorderLayout;
import java.awt.event.ActionEvent;
import java.awt.event.ActionListener;
import java.util.Collection;

import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Settings page shared by the quality tools: a configuration selector plus an optional table of
 * ignored files. Subclasses supply the saved selection, how to store it and how to validate it.
 */
public abstract class QualityToolProjectConfigurableForm implements SearchableConfigurable {
  /** The quality tools' settings pages that QualityToolCommonConfigurable shows together. */
  public static final ExtensionPointName<ConfigurableEP<Configurable>> EP_NAME =
    ExtensionPointName.create("com.jetbrains.php.tools.quality.projectConfigurable");

  private JPanel myMainPanel;
  private QualityToolConfigurationComboBox myConfigurationBox;
  private JPanel myBlackListToolbarPanel;
  /**
   * Left package-visible, like the model below, so other classes in the package can use them.
   */
  JBTable myBlackListTable;
  private JPanel myConfigurationPanel;
  private JPanel myIgnoreFilesPanel;
  private JLabel myWarningLabel;

  QualityToolBlackList.BlackListTableModel myBlackListTableModel;

  private ActionListener myValidateConfigurationListener;


  protected Project myProject;

  public QualityToolProjectConfigurableForm(@NotNull final Project project,
                                            @Nullable QualityToolBlackList qualityToolBlackList) {
    myProject = project;
    setupUI();
    DefaultActionGroup group = new DefaultActionGroup();

    ActionToolbar toolbar = ActionManager.getInstance()
      .createActionToolbar("PhpQualityToolProjectConfigurable", group, true);


    JComponent toolBarComp = toolbar.getComponent();
    AnAction removeAction = new AnAction("Remove file(s) from the list", null, AllIcons.General.Remove) {
      @Override
      public void actionPerformed(AnActionEvent e) {
        removeSelectedFilesFromBlackList();
      }

      @Override
      public void update(AnActionEvent e) {
        // Both update() methods are queried by the toolbar repeatedly, so they must stay cheap.
        e.getPresentation().setEnabled(myBlackListTable.getSelectedRowCount() > 0);
      }
    };
    group.add(removeAction);
    AnAction clearListAction = new AnAction("Clean the list", null, AllIcons.Actions.Delete) {
      @Override
      public void actionPerformed(AnActionEvent e) {

        myBlackListTableModel.clear();
      }

      @Override
      public void update(AnActionEvent e) {
        // The table model is null when no blacklist was given; the action is then disabled.
        e.getPresentation().setEnabled(myBlackListTableModel != null && myBlackListTableModel.getRowCount() > 0);
      }
    };
    group.add(clearListAction);
    myBlackListToolbarPanel.add(toolBarComp, BorderLayout.CENTER);

    if (qualityToolBlackList != null) {
      myBlackListTableModel = qualityToolBlackList.createTableModel();
      myBlackListTable.setModel(myBlackListTableModel);
    }
    else {
      // Without a blacklist the table is hidden, but the toolbar is still added.
      myBlackListTable.setVisible(false);
    }

    myConfigurationPanel.setBorder(IdeBorderFactory.createTitledBorder("Development environment"));
    myIgnoreFilesPanel.setBorder(IdeBorderFactory.createTitledBorder("Ignored files"));


    // The connection is tied to the combo box, so the subscription ends when disposeUIResources
    // disposes it. The identity check ignores events from other projects.
    myProject.getMessageBus().connect(myConfigurationBox).subscribe(PhpProjectWorkspaceConfiguration.TOPIC, new PhpProjectWorkspaceConfigurationListener() {
      @Override
      public void interpreterChanged() {
        Project project = myProject;
        // Interpreter updates may arrive off the event dispatch thread, and the combo box is Swing
        // state, so the reset is posted to that thread.
        SwingUtilities.invokeLater(() -> {
          if (myProject == project) {
            myConfigurationBox.reset(project, getSavedSelectedConfigurationId());
          }
        });
      }
    });

    myValidateConfigurationListener = new ActionListener() {
      @Override
      public void actionPerformed(ActionEvent e) {

        // Deferred so that validation sees the combo box after its selection has settled.
        SwingUtilities.invokeLater(() -> updateWarningLabel());
      }
    };
    myConfigurationBox.getComboBox().addActionListener(myValidateConfigurationListener);


    myWarningLabel.setVisible(false);
  }

  protected abstract void updateSelectedConfiguration(@Nullable String selectedItemId);

  @Nullable
  protected abstract String getSavedSelectedConfigurationId();

  @Nullable
  protected abstract String validate(@Nullable String itemId);


  final void updateWarningLabel() {
    String error = validate(myConfigurationBox.getSelectedItemId());
    if (error != null) {
      myWarningLabel.setVisible(true);
      myWarningLabel.setText(error);
      myWarningLabel.setIcon(UIUtil.getBalloonErrorIcon());
    }
    else {
      myWarningLabel.setVisible(false);
    }
  }

  final void removeSelectedFilesFromBlackList() {
    if (myBlackListTableModel != null) {
      myBlackListTableModel.removeAll(myBlackListTable.getSelectedRows());
    }
  }

  @NotNull
  public JComponent getComponent() {
    return myMainPanel;
  }

  @Nullable
  @Override
  public JComponent createComponent() {
    return myMainPanel;
  }

  @Override
  public void apply() throws ConfigurationException {
    if (myBlackListTableModel != null) {
      myBlackListTableModel.commit();
    }
    updateSelectedConfiguration(myConfigurationBox.getSelectedItemId());
  }

  @Override
  public boolean isModified() {
    if (myBlackListTableModel != null && myBlackListTableModel.isModified()) {
      return true;
    }
    // A null selection becomes an empty string, and so does a null saved id, so both compare alike.
    String selectedItemId = StringUtil.notNullize(myConfigurationBox.getSelectedItemId());
    if (!selectedItemId.equals(StringUtil.notNullize(getSavedSelectedConfigurationId()))) {
      return true;
    }

    return false;
  }

  @Override
  public void reset() {
    if (myBlackListTableModel != null) {
      myBlackListTableModel.reset();
    }
    myConfigurationBox.reset(myProject, getSavedSelectedConfigurationId());
  }

  @Override
  public void disposeUIResources() {
    if (myValidateConfigurationListener != null) {
      myConfigurationBox.getComboBox().removeActionListener(myValidateConfigurationListener);
      myValidateConfigurationListener = null;
    }
    // The combo box is disposed here, so the form must not be reused after disposeUIResources.
    Disposer.dispose(myConfigurationBox);
  }

  /**
   * Presumably called by the form builder before the constructor body runs, so the combo box
   * exists when the listener is attached.
   */
  private void createUIComponents() {
    myConfigurationBox = createConfigurationComboBox();
  }

  @NotNull
  protected abstract QualityToolConfigurationComboBox createConfigurationComboBox();

  /**
   * Method generated by IntelliJ IDEA GUI Designer
   * >>> IMPORTANT!! <<<
   * DO NOT edit this method OR call it in your code!
   *
   * @noinspection ALL
   */
  private void setupUI() {
    createUIComponents();
    myMainPanel = new JPanel();
    myMainPanel.setLayout(new BorderLayout(0, 0));
    myConfigurationPanel = new JPanel();
    myConfigurationPanel.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(myConfigurationPanel, BorderLayout.NORTH);
    myConfigurationPanel.add(myConfigurationBox, BorderLayout.CENTER);
    myWarningLabel = new JLabel();
    myConfigurationPanel.add(myWarningLabel, BorderLayout.SOUTH);
    myIgnoreFilesPanel = new JPanel();
    myIgnoreFilesPanel.setLayout(new BorderLayout(0, 0));
    myMainPanel.add(myIgnoreFilesPanel, BorderLayout.CENTER);
    myBlackListToolbarPanel = new JPanel();
    myBlackListToolbarPanel.setLayout(new BorderLayout(0, 0));
    myIgnoreFilesPanel.add(myBlackListToolbarPanel, BorderLayout.NORTH);
    final JBScrollPane scrollPane1 = new JBScrollPane();
    myIgnoreFilesPanel.add(scrollPane1, BorderLayout.CENTER);
    myBlackListTable = new JBTable();
    scrollPane1.setViewportView(myBlackListTable);
  }


  /**
   * Adds to the current selection without clearing it first. The index i assumes the editable file
   * list is in the same order as the table rows. If the table model is null, this throws.
   */
  public void selectFiles(@NotNull Collection<VirtualFile> fileList) {
    int i = 0;
    for (VirtualFile file : myBlackListTableModel.getEditableFileList()) {
      if (fileList.contains(file)) {
        myBlackListTable.addRowSelectionInterval(i, i);
      }
      i++;
    }
  }
}

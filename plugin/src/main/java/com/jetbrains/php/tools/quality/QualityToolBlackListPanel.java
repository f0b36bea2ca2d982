/*
 * Builds a settings panel that shows a quality tool's ignored files in a table, with a horizontal
 * toolbar above it offering remove-selected and clear actions. The constructor lays out the
 * components first, then adds the actions and finally attaches a table model created by the
 * supplied blacklist. isModified, apply and reset all forward to that model. When the blacklist is
 * null there is no model, the table is hidden, and the actions and these three methods do nothing.
 */
package com.jetbrains.php.tools.quality;

import com.intellij.icons.AllIcons;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.options.ConfigurationException;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.components.JBScrollPane;
import com.intellij.ui.table.JBTable;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;

import java.awt.BorderLayout;
import java.awt.Container;
import java.awt.Insets;

import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JScrollPane;

import org.jetbrains.annotations.Nullable;

public class QualityToolBlackListPanel {

    private JPanel myIgnoreFilesPanel;
    private JPanel myBlackListToolbarPanel;
    private JBTable myBlackListTable;

    /**
     * Null when the constructor received no blacklist, so every use checks it first.
     */
    private QualityToolBlackList.BlackListTableModel myBlackListTableModel;

    public QualityToolBlackListPanel(@Nullable QualityToolBlackList blackList) {
        // Must run first because it assigns myIgnoreFilesPanel, myBlackListToolbarPanel and
        // myBlackListTable, which the following lines dereference.
        setupUi();
        myIgnoreFilesPanel.setBorder(IdeBorderFactory.createTitledBorder("Ignored files"));

        final DefaultActionGroup group = new DefaultActionGroup();
        // The true argument makes the toolbar horizontal; it is built over the same group object
        // that the two actions are added to below.
        final JComponent toolBar = ActionManager.getInstance().createActionToolbar("PhpQualityToolBlackList", group, true).getComponent();
        AnAction removeAction = new AnAction("Remove file(s) from the list", null, AllIcons.General.Remove) {
            @Override
            public void actionPerformed(AnActionEvent e) {
                if (myBlackListTableModel != null) {
                    // All selected row indices are passed in one call; for example, selecting rows
                    // 0 and 2 passes {0, 2}.
                    myBlackListTableModel.removeAll(myBlackListTable.getSelectedRows());
                }
            }

            @Override
            public void update(AnActionEvent e) {
                // Enabled only while at least one row is selected; this check reads the table
                // directly and does not look at whether a model exists.
                e.getPresentation().setEnabled(myBlackListTable.getSelectedRows().length > 0);
            }
        };
        group.add(removeAction);

        AnAction clearAction = new AnAction("Clean the list", null, AllIcons.Actions.Delete) {
            @Override
            public void actionPerformed(AnActionEvent e) {
                if (myBlackListTableModel != null) {
                    myBlackListTableModel.clear();
                    myBlackListTableModel.clear();
                }
            }
        };
        group.add(clearAction);

        myBlackListToolbarPanel.add(toolBar, BorderLayout.CENTER);

        // Without a blacklist the model stays null, so the panel shows only the titled border and
        // the toolbar.
        if (blackList != null) {
            myBlackListTableModel = blackList.createTableModel();
            myBlackListTable.setModel(myBlackListTableModel);
        } else {
            myBlackListTable.setVisible(false);
        }
    }

    public JPanel getMainComponent() {
        return myIgnoreFilesPanel;
    }

    public boolean isModified() {
        // Returns false when there is no model, so a panel built without a blacklist never reports
        // changes.
        return myBlackListTableModel != null && myBlackListTableModel.isModified();
    }

    public void apply() throws ConfigurationException {
        if (myBlackListTableModel != null) {
            // Delegates to the model's commit and lets its ConfigurationException propagate; does
            // nothing when there is no model.
            myBlackListTableModel.commit();
        }
    }

    public void reset() {
        if (myBlackListTableModel != null) {
            myBlackListTableModel.reset();
        }
    }

    // Builds the panel layout: toolbar on top, scrollable table below, spacer at the bottom.
    private void setupUi() {
        Container root = new JPanel();
        // This wrapper is never returned: getMainComponent hands out the titled panel built just
        // below, not this root.
        root.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));

        JPanel ignoreFilesPanel = new JPanel();
        myIgnoreFilesPanel = ignoreFilesPanel;
        ignoreFilesPanel.setLayout(new GridLayoutManager(1, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        root.add(ignoreFilesPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 7, null, null, null));

        Container content = new JPanel();
        // One column with three rows: the toolbar in row 0, the scrolling table in row 1 and a
        // spacer in row 2.
        content.setLayout(new GridLayoutManager(3, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
        ignoreFilesPanel.add(content, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));

        JPanel toolbarPanel = new JPanel();
        myBlackListToolbarPanel = toolbarPanel;
        toolbarPanel.setLayout(new BorderLayout(0, 0));
        content.add(toolbarPanel, new GridConstraints(0, 0, 1, 1, 0, 3, 3, 3, null, null, null));

        JScrollPane scrollPane = new JBScrollPane();
        content.add(scrollPane, new GridConstraints(1, 0, 1, 1, 0, 3, 3, 3, null, null, null));

        JBTable table = new JBTable();
        myBlackListTable = table;
        // The table is the scroll pane's viewport view, so a long list scrolls instead of
        // enlarging the panel.
        scrollPane.setViewportView(table);

        content.add(new Spacer(), new GridConstraints(2, 0, 1, 1, 0, 2, 1, 6, null, null, null));
    }

}

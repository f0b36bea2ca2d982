/*
 * Builds a read-only text row for a link, with an optional caption to its left, so the user can
 * select or copy the text. A right-click on the text opens a popup holding one copy action. That
 * action puts the area's trimmed text on the clipboard.
 */
package com.jetbrains.php.ui;

import com.intellij.execution.ExecutionBundle;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.PopupHandler;
import com.intellij.util.ui.JBUI;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.datatransfer.StringSelection;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSelectableLinkLabel extends JPanel {

    private final JTextArea myLinkArea;

    public PhpSelectableLinkLabel(@Nullable String labelText, @NotNull String link) {
        super(new BorderLayout());
        setBorder(JBUI.Borders.empty(10, 0, 0, 0));
        // A null or empty caption adds no label, leaving the text area alone in the center.
        if (StringUtil.isNotEmpty(labelText)) {
            add(new JLabel(labelText), BorderLayout.WEST);
        }
        myLinkArea = new JTextArea(link);
        // Matching the label background makes the non-editable area look like a label while its
        // text stays selectable.
        myLinkArea.setBackground(UIUtil.getLabelBackground());
        myLinkArea.setEditable(false);
        // The group is built once and shared by every popup opened from this area.
        final DefaultActionGroup group = new DefaultActionGroup();
        group.add(new MyCopyAction());
        myLinkArea.addMouseListener(new PopupHandler() {
            @Override
            public void invokePopup(Component comp, int x, int y) {
                ActionManager.getInstance().createActionPopupMenu("unknown", group).getComponent().show(comp, x, y);
            }
        });

        myLinkArea.setMargin(JBUI.insetsLeft(7));
        add(myLinkArea, BorderLayout.CENTER);
    }

    private class MyCopyAction extends AnAction {
        public MyCopyAction() {
            super(ExecutionBundle.message("run.configuration.arguments.help.panel.copy.action.name"));
            // copyFrom takes over the presentation and shortcuts of the platform's standard copy
            // action, after super has set the text.
            copyFrom(ActionManager.getInstance().getAction("$Copy"));
        }

        @Override
        public void actionPerformed(AnActionEvent e) {
            // Copies the whole text trimmed of surrounding whitespace, not just the current
            // selection.
            final StringSelection contents = new StringSelection(myLinkArea.getText().trim());
            CopyPasteManager.getInstance().setContents(contents);
        }
    }
}

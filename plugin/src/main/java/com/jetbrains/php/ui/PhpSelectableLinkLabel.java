/*
 * A panel that pairs an optional label on the left with the link text in a text area, so the link
 * can be selected with the mouse. Right-clicking the text area opens a popup with one action,
 * which puts the trimmed text on the clipboard.
 */
package com.jetbrains.php.ui;

import com.intellij.execution.ExecutionBundle;
import com.intellij.openapi.actionSystem.ActionManager;
import com.intellij.openapi.actionSystem.ActionPlaces;
import com.intellij.openapi.actionSystem.AnAction;
import com.intellij.openapi.actionSystem.AnActionEvent;
import com.intellij.openapi.actionSystem.DefaultActionGroup;
import com.intellij.openapi.actionSystem.IdeActions;
import com.intellij.openapi.ide.CopyPasteManager;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.ui.IdeBorderFactory;
import com.intellij.ui.PopupHandler;
import com.intellij.util.ui.UIUtil;

import java.awt.BorderLayout;
import java.awt.Component;
import java.awt.Insets;
import java.awt.datatransfer.StringSelection;

import javax.swing.JLabel;
import javax.swing.JPanel;
import javax.swing.JTextArea;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpSelectableLinkLabel extends JPanel {
  private JTextArea myLinkArea;

  public PhpSelectableLinkLabel(@Nullable String labelText, @NotNull final String link) {
    super(new BorderLayout());
    // A 10-pixel gap on top only, separating the panel from what is above it.
    setBorder(IdeBorderFactory.createEmptyBorder(10, 0, 0, 0));

    final JLabel label = new JLabel();
    // Null or empty text leaves the label blank, but it still takes the left slot.
    if (StringUtil.isNotEmpty(labelText)) {
      label.setText(labelText);
    }
    add(label, BorderLayout.WEST);

    myLinkArea = new JTextArea(link);
    // The label background makes the text area blend in like a label.
    myLinkArea.setBackground(UIUtil.getLabelBackground());

    final DefaultActionGroup group = new DefaultActionGroup();
    group.add(new MyCopyAction());
    myLinkArea.addMouseListener(new PopupHandler() {
      public void invokePopup(final Component comp, final int x, final int y) {
        ActionManager.getInstance().createActionPopupMenu(ActionPlaces.UNKNOWN, group).getComponent().show(comp, x, y);
      }
    });

    // A 7-pixel left margin keeps the link text clear of the label.
    myLinkArea.setMargin(new Insets(0, 7, 0, 0));

    add(myLinkArea, BorderLayout.CENTER);
  }

  private class MyCopyAction extends AnAction {
    public MyCopyAction() {
      super(ExecutionBundle.message("run.configuration.arguments.help.panel.copy.action.name"));
      final AnAction copyAction = ActionManager.getInstance().getAction(IdeActions.ACTION_COPY);
      // copyFrom takes over the presentation and shortcuts of the IDE's standard copy action.
      copyFrom(copyAction);
    }

    @Override
    public void actionPerformed(final AnActionEvent e) {
      // Copies the whole text, not only a selection, with surrounding whitespace trimmed.
      CopyPasteManager.getInstance().setContents(new StringSelection(myLinkArea.getText().trim()));
    }
  }
}

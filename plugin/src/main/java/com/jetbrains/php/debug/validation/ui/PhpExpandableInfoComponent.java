/*
 * Keeps a clickable header label in the owner's NORTH slot and one optional content component in
 * its CENTER slot, using BorderLayout constraints. Clicks toggle myExpanded through setOn, which
 * shows or hides the content, revalidates the owner and, if asked, packs the window.
 * setContentComponent swaps the content while keeping the current expanded state.
 */
package com.jetbrains.php.debug.validation.ui;

import java.awt.BorderLayout;
import java.awt.Window;
import java.awt.event.MouseAdapter;
import java.awt.event.MouseEvent;

import javax.swing.Icon;
import javax.swing.JComponent;
import javax.swing.JLabel;
import javax.swing.SwingUtilities;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * An icon-and-title label placed in its owner panel; a click on it shows or hides the content
 * component below it. With adjustWindow the owning window is packed again after each change.
 */
public class PhpExpandableInfoComponent {
  private final JComponent myOwner;
  private final JLabel myLabel;
  private final boolean myAdjustWindow;
  private JComponent myContent;
  private boolean myExpanded;

  public PhpExpandableInfoComponent(@NotNull JComponent owner, @NotNull String text, @NotNull Icon icon, boolean adjustWindow) {
    myOwner = owner;
    myAdjustWindow = adjustWindow;
    myLabel = new JLabel(text, icon, JLabel.LEFT);
    myLabel.addMouseListener(new MouseAdapter() {
      @Override
      public void mouseClicked(MouseEvent e) {
        // A disabled label ignores clicks, so setEnabled(false) freezes the current state; setOn
        // still works when called directly.
        if (myLabel.isEnabled()) {
          setOn(!myExpanded);
        }
      }
    });
    owner.add(myLabel, BorderLayout.NORTH);
  }

  public void setContentComponent(@Nullable JComponent content) {
    // The old content is removed first so the CENTER slot holds only one component; passing null
    // just clears it.
    if (myContent != null) {
      myOwner.remove(myContent);
    }
    myContent = content;
    if (content != null) {
      // New content takes the current state, so content set while collapsed starts hidden.
      content.setVisible(myExpanded);
      myOwner.add(content, BorderLayout.CENTER);
    }
  }

  public void setOn(boolean on) {
    myExpanded = on;
    if (myContent != null) {
      myContent.setVisible(on);
    }
    myOwner.revalidate();
    if (myAdjustWindow) {
      // While the owner is in no window this returns null, and then only revalidate takes effect.
      Window window = SwingUtilities.getWindowAncestor(myOwner);
      if (window != null) {
        window.pack();
      }
    }
  }

  public boolean isExpanded() {
    return myExpanded;
  }

  public void setText(String text) {
    myLabel.setText(text);
  }

  public String getText() {
    return myLabel.getText();
  }

  public void setEnabled(boolean enabled) {
    myLabel.setEnabled(enabled);
  }
}

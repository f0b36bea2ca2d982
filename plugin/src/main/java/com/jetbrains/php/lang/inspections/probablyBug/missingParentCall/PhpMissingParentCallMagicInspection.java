/*
 * Limits the missing-parent-call check to the four magic methods __destruct, __sleep, __wakeup and
 * __clone, each guarded by its own public flag that defaults to true. isMethodToCheck first
 * requires PhpLangUtil to recognise the name as magic, then accepts it only if it matches one of
 * the four names whose flag is set. The options panel builds one checkbox per flag, seeds each
 * from its flag and writes the flag back whenever the box changes. The panel and the inspection
 * therefore share these fields directly, with no separate copy of the settings.
 */
package com.jetbrains.php.lang.inspections.probablyBug.missingParentCall;

import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.uiDesigner.core.Spacer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.Method;

import java.awt.Insets;

import javax.swing.AbstractButton;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.event.ChangeEvent;
import javax.swing.event.ChangeListener;

import org.jetbrains.annotations.Nullable;

public class PhpMissingParentCallMagicInspection extends PhpMissingParentAbstractInspection {

  /**
   * Each flag is read by isMethodToCheck and written by the matching checkbox listener; clearing
   * one stops reports for that method only.
   */
  public boolean ENABLE_FOR_DESTRUCT = true;
  public boolean ENABLE_FOR_SLEEP = true;
  public boolean ENABLE_FOR_WAKEUP = true;
  public boolean ENABLE_FOR_CLONE = true;

  public static final String DESTRUCT  = "__destruct";
  public static final String SLEEP = "__sleep";
  public static final String WAKEUP = "__wakeup";
  public static final String CLONE = "__clone";

  boolean isMethodToCheck(Method method) {
    final String methodName = method.getName();

    // Names that are not magic short-circuit to false without any of the four comparisons.
    if(PhpLangUtil.isMagicMethod(methodName)) {
      // Example: for a method named __sleep with ENABLE_FOR_SLEEP false, the SLEEP check fails on
      // its flag and the other three fail on the name, so the result is false.
      return
        check(DESTRUCT, methodName, ENABLE_FOR_DESTRUCT) ||
        check(SLEEP, methodName, ENABLE_FOR_SLEEP) ||
        check(WAKEUP, methodName, ENABLE_FOR_WAKEUP) ||
        check(CLONE, methodName, ENABLE_FOR_CLONE);
    }
    return false;
  }


  @Nullable
  public JComponent createOptionsPanel() {
    return new MagicOptionsPanel().getComponent();
  }

  /**
   * Declared as an inner, non-static class so its listeners can assign the enclosing inspection's
   * flag fields.
   */
  public class MagicOptionsPanel
  {
    private JBCheckBox destructCb;
    private JBCheckBox sleepCb;
    private JBCheckBox wakeUpCb;
    private JBCheckBox cloneCb;
    private JPanel myPanel;

    public JPanel getComponent()
    {
      return myPanel;
    }

    public MagicOptionsPanel()
    {
      // setupUI must run first because it creates the checkboxes; the calls below would otherwise
      // hit null fields.
      setupUI();
      // Each box starts from its flag's current value, so reopening the panel shows the saved
      // state.
      destructCb.setSelected(ENABLE_FOR_DESTRUCT);
      destructCb.addChangeListener(new ChangeListener() {
        public void stateChanged(final ChangeEvent e) {
          ENABLE_FOR_DESTRUCT = destructCb.isSelected();
        }
      });
      sleepCb.setSelected(ENABLE_FOR_SLEEP);
      sleepCb.addChangeListener(new ChangeListener() {
        public void stateChanged(final ChangeEvent e) {
          ENABLE_FOR_SLEEP = sleepCb.isSelected();
        }
      });
      wakeUpCb.setSelected(ENABLE_FOR_WAKEUP);
      wakeUpCb.addChangeListener(new ChangeListener() {
        public void stateChanged(final ChangeEvent e) {
          ENABLE_FOR_WAKEUP = wakeUpCb.isSelected();
        }
      });
      cloneCb.setSelected(ENABLE_FOR_CLONE);
      cloneCb.addChangeListener(new ChangeListener() {
        public void stateChanged(final ChangeEvent e) {
          ENABLE_FOR_CLONE = cloneCb.isSelected();
        }
      });
    }

    private void setupUI()
    {
      JPanel panel = new JPanel();
      myPanel = panel;
      // Five rows in one column: rows 0 to 3 hold the destruct, sleep, wakeup and clone boxes in
      // that order, and row 4 holds a spacer.
      panel.setLayout(new GridLayoutManager(5, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      JBCheckBox destructBox = new JBCheckBox();
      destructCb = destructBox;
      ((AbstractButton)destructBox).setText("Check __destruct method");
      panel.add(destructBox, new GridConstraints(0, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      // The spacer in the last row takes the leftover vertical space below the checkboxes.
      panel.add(new Spacer(), new GridConstraints(4, 0, 1, 1, 0, 2, 1, 6, null, null, null));
      JBCheckBox sleepBox = new JBCheckBox();
      sleepCb = sleepBox;
      ((AbstractButton)sleepBox).setText("Check __sleep method");
      panel.add(sleepBox, new GridConstraints(1, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      JBCheckBox wakeUpBox = new JBCheckBox();
      wakeUpCb = wakeUpBox;
      ((AbstractButton)wakeUpBox).setText("Check __wakeup method");
      panel.add(wakeUpBox, new GridConstraints(2, 0, 1, 1, 8, 0, 0, 0, null, null, null));
      JBCheckBox cloneBox = new JBCheckBox();
      cloneCb = cloneBox;
      ((AbstractButton)cloneBox).setText("Check __clone method");
      ((AbstractButton)cloneBox).setHorizontalAlignment(10);
      panel.add(cloneBox, new GridConstraints(3, 0, 1, 1, 8, 0, 0, 0, null, null, null));
    }

    /**
     * Returns the same panel as getComponent.
     */
    public JComponent getRootComponent()
    {
      return myPanel;
    }
  }

  /**
   * Both the name match and the option must hold; for example check(CLONE, "__clone", false) is
   * false.
   */
  static boolean check(@Nullable String methodName1, @Nullable String methodName2, boolean option) {
    return PhpLangUtil.equalsMethodNames(methodName1, methodName2) && option;
  }
}

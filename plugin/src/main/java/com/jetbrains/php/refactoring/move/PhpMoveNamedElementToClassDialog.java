/*
 * Generic dialog for choosing an existing PHP class as the destination of a named element. The
 * constructor stores its arguments before init(), which builds the center panel, so that
 * createCenterPanel can create a MoveToClassChooser filtered by the given class condition. The
 * chooser's text is resolved to a class through PhpIndex by fully qualified name on every
 * validation and again on OK. Validation fails while no class resolves, and OK keeps the dialog
 * open if the resolved class fails the read-only check.
 */
package com.jetbrains.php.refactoring.move;

import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.ui.ValidationInfo;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NlsContexts;
import com.intellij.refactoring.util.CommonRefactoringUtil;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;

import java.util.Collections;

import javax.swing.BoxLayout;
import javax.swing.JComponent;
import javax.swing.JPanel;
import javax.swing.JRootPane;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpMoveNamedElementToClassDialog<T extends PhpNamedElement> extends DialogWrapper {
  /**
   * The element being moved; it also supplies the project for index lookups.
   */
  protected final T myNamedElement;
  @Nls
  protected final String myLabelText;
  private final Condition<PhpClass> myClassCondition;
  protected MoveToClassChooser myChooser;

  protected PhpMoveNamedElementToClassDialog(@NotNull T namedElement,
                                          @NlsContexts.DialogTitle String title,
                                          @Nls String labelText,
                                          Condition<PhpClass> classCondition) {
    super(namedElement.getProject());
    myNamedElement = namedElement;
    myLabelText = labelText;
    myClassCondition = classCondition;
    // init() calls createCenterPanel, so myLabelText and myClassCondition must already be set when
    // it runs.
    init();
    setTitle(title);
  }

  @Override
  public JRootPane getRootPane() {
    return super.getRootPane();
  }

  @Override
  @Nullable
  protected JComponent createCenterPanel() {
    JPanel panel = new JPanel();
    panel.setLayout(new BoxLayout(panel, BoxLayout.Y_AXIS));

    // The chooser is bound to the dialog's disposable, so it is released together with the dialog.
    myChooser = new MoveToClassChooser(myNamedElement.getProject(), getDisposable(), myClassCondition, myLabelText);
    panel.add(myChooser.createPanel());
    return panel;
  }

  @Nullable
  public JComponent getPreferredFocusedComponent() {
    // myChooser is created during init() in the constructor, so it is non-null by the time the
    // dialog asks for focus.
    return myChooser.getPreferredFocusedComponent();
  }

  @Nullable
  public PhpClass getTargetClass() {
    // The typed text is converted to a fully qualified name and looked up anew on each call, with
    // no caching. If several declarations share that name, the first one returned is used; if none
    // match, the result is null.
    return ContainerUtil.getFirstItem(PhpIndex.getInstance(myNamedElement.getProject()).getAnyByFQN(PhpLangUtil.toFQN(myChooser.getClassText())));
  }

  @Nullable
  @Override
  protected ValidationInfo doValidate() {
    PhpClass targetClass = getTargetClass();
    if (targetClass == null) {
      // The error is attached to the chooser's focus component, so the message appears next to the
      // class field.
      return new ValidationInfo(PhpBundle.message("refactoring.move.constant.unable.to.resolve", myChooser.getClassText()),
                                getPreferredFocusedComponent());
    }
    return super.doValidate();
  }

  @Override
  protected void doOKAction() {
    PhpClass targetClass = getTargetClass();
    if (targetClass != null) {
      // If the target class's file cannot be made writable, the method returns before
      // super.doOKAction, so the dialog stays open.
      if (!CommonRefactoringUtil.checkReadOnlyStatusRecursively(targetClass.getProject(), Collections.singleton(targetClass), true)) {
        return;
      }
    }
    // A null target skips the writability check; doValidate normally blocks OK in that state.
    super.doOKAction();
  }
}

/*
 * Lets the user pick one method of a given PHP class from a sorted and filtered list. The generic
 * chooser asks this subclass for the class's methods to fill the list, and for a method by name to
 * find the initial selection.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.ExecutionBundle;
import com.intellij.openapi.util.Condition;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMethodChooserDialog extends PhpNamedPsiChooserDialog<Method> {
  private final PhpClass myClass;

  @Override
  public Collection<Method> getList() {
    return myClass.getMethods();
  }

  @Override
  @Nullable
  public Method getInstanceByName(String name) {
    return myClass.findMethodByName(name);
  }

  public PhpMethodChooserDialog(PhpClass clazz,
                                Condition<Method> filter,
                                JComponent parent,
                                @Nullable String initialSelection) {
    // The shorter constructor uses the localized title for choosing a test method.
    this(clazz, filter, parent, ExecutionBundle.message("choose.test.method.dialog.title"), initialSelection);
  }

  public PhpMethodChooserDialog(PhpClass clazz,
                                Condition<Method> filter,
                                JComponent parent,
                                @NotNull String title,
                                @Nullable String initialSelection) {
    // myClass must be assigned before initialization runs, because initialization calls getList
    // and getInstanceByName, which both read myClass.
    super(parent, title);
    myClass = clazz;
    super.initialization(filter, initialSelection);
  }
}

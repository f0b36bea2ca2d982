/*
 * Chooser dialog for picking a test method of one PHP class. getList supplies the class's methods,
 * and getInstanceByName resolves an initial method name through findMethodByName.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.ExecutionBundle;
import com.intellij.openapi.util.Condition;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

public class PhpMethodChooserDialog extends PhpPsiChooserDialog <Method> {
  private final PhpClass myClass;

  @Override
  public Collection<Method> getList() {
    return myClass.getMethods();
  }

  @Nullable
  @Override
  public Method getInstanceByName(String name) {
    return myClass.findMethodByName(name);
  }

  public PhpMethodChooserDialog(PhpClass clazz, Condition<Method> filter, JComponent parent, @Nullable String initialSelection) {
    super(parent, ExecutionBundle.message("choose.test.method.dialog.title"));
    // myClass is assigned before initialization, which reads it through getList and
    // getInstanceByName.
    myClass = clazz;
    super.initialization(filter, initialSelection);
  }
}

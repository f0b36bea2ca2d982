/*
 * Offers the classes declared in one PHP file as the candidates when choosing a test class, with a
 * title taken from the execution bundle.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.ExecutionBundle;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.search.GlobalSearchScope;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

public class PhpClassChooserDialog extends PhpNamedPsiChooserDialog<PhpClass> {
  private final PhpFile myFile;

  public Collection<PhpClass> getList() {
    // The candidates are every class found in the given file.
    return PhpPsiUtil.findAllClasses(myFile);
  }


  @Nullable
  public PhpClass getInstanceByName(String testClass) {
    // The index lookup is limited to this file, and a name matching no class or several classes
    // yields null.
    final Collection<PhpClass> classes = PhpIndex.getInstance(myFile.getProject()).getClassesByNameInScope(testClass, GlobalSearchScope.fileScope(
      myFile.getProject(), myFile.getVirtualFile()));
    if (classes.size() != 1) return null;
    return classes.iterator().next();
  }

  public PhpClassChooserDialog(PhpFile file, Condition<PhpClass> filter, JComponent parent, @Nullable String initial) {
    super(parent, ExecutionBundle.message("choose.test.class.dialog.title"));
    // myFile is set before initialization runs, because loading the list and resolving the initial
    // name both read it.
    myFile = file;
    super.initialization(filter, initial);
  }

}

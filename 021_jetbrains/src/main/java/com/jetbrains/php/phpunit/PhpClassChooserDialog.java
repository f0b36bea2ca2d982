/*
 * Chooser dialog for picking a test class from the classes that PhpUnitUtil.getAllPhpClassesInFile
 * returns for one PHP file. The base dialog builds its list from getList and maps an initial class
 * name back to an element through getInstanceByName.
 */
package com.jetbrains.php.phpunit;

import com.intellij.execution.ExecutionBundle;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.search.GlobalSearchScope;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.Collection;

import javax.swing.JComponent;

import org.jetbrains.annotations.Nullable;

public class PhpClassChooserDialog extends PhpPsiChooserDialog <PhpClass> {
  private final PhpFile myFile;

  @Override
  public Collection<PhpClass> getList() {
    return PhpUnitUtil.getAllPhpClassesInFile(myFile);
  }

  @Nullable
  @Override
  public PhpClass getInstanceByName(String name) {
    final Collection<PhpClass> classes = PhpIndex.getInstance(myFile.getProject()).getClassesByNameInScope(name,
      GlobalSearchScope.fileScope(myFile.getProject(), myFile.getVirtualFile()));
    // A name that matches no class, or several classes, in this file yields null, so the dialog
    // then opens with nothing selected.
    if (classes.size() != 1) return null;
    return classes.iterator().next();
  }

  public PhpClassChooserDialog(PhpFile file, Condition<PhpClass> filter, JComponent parent, @Nullable String initialSelection) {
    super(parent, ExecutionBundle.message("choose.test.class.dialog.title"));
    // myFile must be set before initialization runs, because initialization calls getList and
    // getInstanceByName, and both read myFile.
    myFile = file;
    super.initialization(filter, initialSelection);
  }
}

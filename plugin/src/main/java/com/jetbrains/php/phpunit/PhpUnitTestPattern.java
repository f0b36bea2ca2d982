package com.jetbrains.php.phpunit;

import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import java.util.Objects;

/**
 * One thing to run in a PHPUnit filter: a test class, or one of its methods, optionally with one
 * data set of that method. A pattern with no method name stands for the whole class.
 */
public final class PhpUnitTestPattern {
  private final String myClassFqn;
  private final String myMethodName;
  private final String myContainingFileAbsolutePath;
  private final String myDataSet;

  public PhpUnitTestPattern(@NotNull String classFqn, @Nullable String methodName, @Nullable String containingFileAbsolutePath) {
    this(classFqn, methodName, containingFileAbsolutePath, null);
  }

  public PhpUnitTestPattern(@NotNull String classFqn, @Nullable String methodName, @Nullable String containingFileAbsolutePath,
                            @Nullable String dataSet) {
    myClassFqn = classFqn;
    myMethodName = methodName;
    myContainingFileAbsolutePath = containingFileAbsolutePath;
    myDataSet = dataSet;
  }

  /** The pattern for a test class or a test method; null for a method outside a class or for other elements. */
  public static @Nullable PhpUnitTestPattern create(@NotNull PhpNamedElement element) {
    return create(element, null);
  }

  /** As {@link #create(PhpNamedElement)}, running only the given data set of a method. */
  public static @Nullable PhpUnitTestPattern create(@NotNull PsiElement element, @Nullable String dataSet) {
    PsiFile file = element.getContainingFile();
    VirtualFile virtualFile = file != null ? file.getVirtualFile() : null;
    String path = virtualFile != null ? virtualFile.getPath() : null;
    if (element instanceof PhpClass) {
      return new PhpUnitTestPattern(((PhpClass)element).getPresentableFQN(), null, path, dataSet);
    }
    if (element instanceof Method) {
      PhpClass containingClass = ((Method)element).getContainingClass();
      return containingClass != null ? new PhpUnitTestPattern(containingClass.getPresentableFQN(), ((Method)element).getName(), path, dataSet) : null;
    }
    return null;
  }

  public @NotNull String getClassFqn() {
    return myClassFqn;
  }

  public @Nullable String getMethodName() {
    return myMethodName;
  }

  public @Nullable String getContainingFileAbsolutePath() {
    return myContainingFileAbsolutePath;
  }

  public @Nullable String getDataSet() {
    return myDataSet;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;
    if (!(o instanceof PhpUnitTestPattern)) return false;
    PhpUnitTestPattern that = (PhpUnitTestPattern)o;
    return myClassFqn.equals(that.myClassFqn) &&
           Objects.equals(myMethodName, that.myMethodName) &&
           Objects.equals(myContainingFileAbsolutePath, that.myContainingFileAbsolutePath) &&
           Objects.equals(myDataSet, that.myDataSet);
  }

  @Override
  public int hashCode() {
    return Objects.hash(myClassFqn, myMethodName, myContainingFileAbsolutePath, myDataSet);
  }
}

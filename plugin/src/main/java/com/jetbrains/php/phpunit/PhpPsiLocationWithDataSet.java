package com.jetbrains.php.phpunit;

import com.intellij.execution.PsiLocation;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/** A place in the code to run tests from, with the data set to run when it is one entry of a data provider. */
public class PhpPsiLocationWithDataSet<T extends PsiElement> extends PsiLocation<T> {
  private final String myDataSet;

  public PhpPsiLocationWithDataSet(@NotNull Project project, @NotNull T element, @Nullable String dataSet) {
    super(project, element);
    myDataSet = dataSet;
  }

  public @Nullable String getDataSet() {
    return myDataSet;
  }
}

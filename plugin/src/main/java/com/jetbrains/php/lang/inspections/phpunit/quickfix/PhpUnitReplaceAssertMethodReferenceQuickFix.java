package com.jetbrains.php.lang.inspections.phpunit.quickfix;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;

import java.util.Arrays;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Renames the reported assert call to a specialized assert method and keeps only its first
 * parametersNumber arguments.
 */
public class PhpUnitReplaceAssertMethodReferenceQuickFix implements LocalQuickFix {
  private final String myNewMethodName;
  private final int myParametersNumber;

  public PhpUnitReplaceAssertMethodReferenceQuickFix(@NotNull String newMethodName, int parametersNumber) {
    myNewMethodName = newMethodName;
    myParametersNumber = parametersNumber;
  }

  @Override
  public @NotNull String getName() {
    return PhpBundle.message("quickfix.phpunit.replace.current.method.with.alternative", myNewMethodName);
  }

  @Override
  public @NotNull String getFamilyName() {
    return PhpBundle.message("quickfix.phpunit.replace.assert.method.family");
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    PsiElement identifier = descriptor.getPsiElement();
    MethodReference reference = identifier != null && identifier.getParent() instanceof MethodReference
                                ? (MethodReference)identifier.getParent() : null;
    if (reference == null) return;
    PsiElement[] newParameters = createNewParameters(reference.getParameters());
    if (newParameters == null) return;
    String arguments = Arrays.stream(newParameters).map(PsiElement::getText).collect(Collectors.joining(", "));
    // The receiver and `->` or `::` stay as written; only the name and the arguments change.
    String text = reference.getText().substring(0, identifier.getStartOffsetInParent()) + myNewMethodName + "(" + arguments + ")";
    reference.replace(PhpPsiElementFactory.createMethodReference(project, text));
  }

  /**
   * The arguments the new call takes: the first parametersNumber ones, or null when the call has
   * fewer.
   */
  protected PsiElement @Nullable [] createNewParameters(PsiElement @NotNull [] parameters) {
    if (parameters.length < myParametersNumber) return null;
    return Arrays.copyOf(parameters, myParametersNumber);
  }

  /**
   * Removes the `name:` of every named argument in the list, so the arguments bind by position.
   */
  protected static void dropNameIdentifiers(@NotNull ParameterList parameterList) {
    for (PsiElement argument : parameterList.getParameters()) {
      PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(argument);
      if (nameIdentifier != null && nameIdentifier.getParent() == argument.getParent()) {
        argument.getParent().deleteChildRange(nameIdentifier, argument.getPrevSibling());
      }
    }
  }
}

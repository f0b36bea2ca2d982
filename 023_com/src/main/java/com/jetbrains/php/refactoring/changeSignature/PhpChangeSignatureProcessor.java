/*
 * Carries out a change-signature refactoring on PHP functions and provides two helpers that edit a
 * function's PSI tree directly. The constructor packs the requested visibility, name, return type,
 * parameters and propagation targets into a PhpChangeInfo and passes it to the base processor,
 * which reads it later as myChangeInfo. Before usages are rewritten, each registered
 * ChangeSignatureUsageProcessor is asked for conflicts. The user can stop the run at any of these
 * checks before the base class goes on.
 */
package com.jetbrains.php.refactoring.changeSignature;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.psi.PsiElement;
import com.intellij.refactoring.changeSignature.ChangeSignatureProcessorBase;
import com.intellij.refactoring.changeSignature.ChangeSignatureUsageProcessor;
import com.intellij.refactoring.ui.ConflictsDialog;
import com.intellij.usageView.UsageInfo;
import com.intellij.usageView.UsageViewDescriptor;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;

import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeSignatureProcessor extends ChangeSignatureProcessorBase {

  public PhpChangeSignatureProcessor(@NotNull final Project project,
                                     @NotNull PhpMethodDescriptor method,
                                     @Nullable String newVisibility,
                                     @NotNull String newName,
                                     @Nullable String newReturnType,
                                     @NotNull PhpParameterInfo[] parameterInfo,
                                     @Nullable Set<Function> methodsToPropagateParameters,
                                     boolean initializeParameters) {
    super(project, generateChangeInfo(method, newVisibility, newName, newReturnType, parameterInfo, methodsToPropagateParameters,
                                      initializeParameters));
  }

  /**
   * Gathers the constructor arguments into one PhpChangeInfo, because the super call must be the
   * constructor's first statement and so cannot build it across several statements.
   */
  private static PhpChangeInfo generateChangeInfo(@NotNull final PhpMethodDescriptor method,
                                                  @Nullable String newVisibility,
                                                  @NotNull final String newName,
                                                  @Nullable String newReturnTypeText,
                                                  @NotNull final PhpParameterInfo[] parameterInfo,
                                                  @Nullable Set<Function> methodsToPropagateParameters, boolean initializeParameters) {

    return new PhpChangeInfo(method, parameterInfo, newVisibility, newName, newReturnTypeText, methodsToPropagateParameters,
                             initializeParameters);
  }

  /**
   * Appends a parameter to the end of a parameter list and returns the inserted copy, or null when
   * no parameter is given.
   */
  @Nullable
  public static PsiElement addParameter(PsiElement parameterList, @Nullable Parameter p) {
    if (p == null) {
      return null;
    }

    final PsiElement last = parameterList.getLastChild();
    // With no children there is no previous parameter to separate, so no comma is added.
    if (last == null) {
      PsiElement result = parameterList.add(p);
      return result;
    }

    PsiElement comma = PhpPsiElementFactory.createComma(parameterList.getProject());
    // The parameter goes after the last child first, and the comma is then inserted after that
    // same child, so it lands between them: for a list holding "$a", the result reads "$a, $p".
    PsiElement result = parameterList.addAfter(p, last);
    parameterList.addAfter(comma, last);

    return result;
  }

  /**
   * Inserts ": type" after the closing parenthesis of the parameter list.
   */
  public static void addReturnType(Function f, @NotNull String returnType) {
    PsiElement rParen = PhpPsiUtil.getChildOfType(f, PhpTokenTypes.chRPAREN);
    f.addAfter(
      PhpPsiElementFactory.createReturnType(f.getProject(), returnType),
      rParen
    );
    // Like the comma in addParameter, this is added after rParen second, so it sits before the
    // already inserted type and gives ")" then ":" then the type.
    f.addAfter(PhpPsiElementFactory.createColon(f.getProject()), rParen);
  }

  @NotNull
  @Override
  protected UsageViewDescriptor createUsageViewDescriptor(@NotNull UsageInfo[] usages) {
    return new PhpChangeSignatureUsageViewDescriptor(usages);
  }

  @Override
  protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> refUsages) {
    for (ChangeSignatureUsageProcessor processor : ChangeSignatureUsageProcessor.EP_NAME.getExtensions()) {
      MultiMap<PsiElement, String> conflicts = processor.findConflicts(myChangeInfo, refUsages);
      // Conflicts do not stop the refactoring by themselves; only declining the dialog does.
      if(conflicts.size() != 0) {
        ConflictsDialog dialog = prepareConflictsDialog(conflicts, refUsages.get());
        if (!dialog.showAndGet()) {
          // When the user asked to see the conflicts instead of going on, prepareSuccessful is
          // still called before returning false.
          if (dialog.isShowConflicts()) prepareSuccessful();
          return false;
        }
      }
    }
    return super.preprocessUsages(refUsages);
  }
}

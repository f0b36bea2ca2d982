/*
 * Turns the options chosen in the signature dialog into a PhpChangeInfo and runs the platform's
 * change-signature processing with it. The first constructor builds the change info and hands it
 * on to the base processor, and the flagged overload simply delegates to it. Before usages are
 * changed, preprocessUsages asks every registered usage processor for conflicts. The static
 * helpers edit PSI directly. They insert parameters with the right commas, add a return type, and
 * find the anchor parameter that new required parameters must follow so they stay ahead of
 * optional and variadic ones.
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
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.refactoring.PhpFunctionCodeGenerator;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeSignatureProcessor extends ChangeSignatureProcessorBase {
  public PhpChangeSignatureProcessor(@NotNull Project project,
                                     @NotNull PhpMethodDescriptor method,
                                     @Nullable String newVisibility,
                                     @NotNull String newName,
                                     @Nullable String newReturnType,
                                     PhpParameterInfo @NotNull [] parameterInfo,
                                     @Nullable Set<Function> methodsToPropagateParameters,
                                     boolean initializeParameters) {
    this(project, generateChangeInfo(method, newVisibility, newName, newReturnType, parameterInfo, methodsToPropagateParameters, initializeParameters));
  }

  /** The last flag is passed by some callers; nothing here reads it. */
  public PhpChangeSignatureProcessor(@NotNull Project project,
                                     @NotNull PhpMethodDescriptor method,
                                     @Nullable String newVisibility,
                                     @NotNull String newName,
                                     @Nullable String newReturnType,
                                     PhpParameterInfo @NotNull [] parameterInfo,
                                     @Nullable Set<Function> methodsToPropagateParameters,
                                     boolean initializeParameters,
                                     boolean flag) {
    this(project, method, newVisibility, newName, newReturnType, parameterInfo, methodsToPropagateParameters, initializeParameters);
  }

  public PhpChangeSignatureProcessor(@NotNull Project project, @NotNull PhpChangeInfo changeInfo) {
    super(project, changeInfo);
  }

  private static PhpChangeInfo generateChangeInfo(@NotNull PhpMethodDescriptor method,
                                                  @Nullable String newVisibility,
                                                  @NotNull String newName,
                                                  @Nullable String newReturnTypeText,
                                                  PhpParameterInfo @NotNull [] parameterInfo,
                                                  @Nullable Set<Function> methodsToPropagateParameters,
                                                  boolean initializeParameters) {
    return new PhpChangeInfo(method, parameterInfo, newVisibility, newName, newReturnTypeText, methodsToPropagateParameters, initializeParameters);
  }

  public static PsiElement appendParameterToParameterList(@NotNull Function function, @NotNull Parameter parameter) {
    PsiElement parameterListDeclaration = PhpPsiUtil.getChildOfType(function, PhpElementTypes.PARAMETER_LIST);
    assert parameterListDeclaration != null;

    // An empty parameter list has no children, so the parameter is added bare; otherwise a comma
    // goes after the last child and the parameter after that comma.
    PsiElement lastParameter = parameterListDeclaration.getLastChild();
    if (lastParameter == null) {
      return parameterListDeclaration.add(parameter);
    } else {
      PsiElement comma = PhpPsiElementFactory.createComma(parameterListDeclaration.getProject());
      return parameterListDeclaration.addAfter(parameter, parameterListDeclaration.addAfter(comma, lastParameter));
    }
  }

  @Nullable
  private static Parameter addParameterAfter(@NotNull Function function, @NotNull Parameter parameter, @NotNull Parameter parameterToInsertAfter) {
    PsiElement parameterListDeclaration = PhpPsiUtil.getChildOfType(function, PhpElementTypes.PARAMETER_LIST);
    assert parameterListDeclaration != null;

    PsiElement comma = PhpPsiElementFactory.createComma(parameterListDeclaration.getProject());

    // The comma is inserted first and then used as the anchor, giving "old, new"; the inserted
    // Parameter is returned so callers can chain later insertions after it.
    return (Parameter)parameterListDeclaration.addAfter(parameter, parameterListDeclaration.addAfter(comma, parameterToInsertAfter));
  }

  @Nullable
  private static Parameter addParameterBefore(@NotNull Function function, @NotNull Parameter parameter, @NotNull Parameter parameterToInsertBefore) {
    PsiElement parameterListDeclaration = PhpPsiUtil.getChildOfType(function, PhpElementTypes.PARAMETER_LIST);
    assert parameterListDeclaration != null;

    PsiElement comma = PhpPsiElementFactory.createComma(parameterListDeclaration.getProject());

    // The comma goes before the target and the parameter before the comma, giving "new, target".
    return (Parameter)parameterListDeclaration.addBefore(parameter, parameterListDeclaration.addBefore(comma, parameterToInsertBefore));
  }

  public static void addReturnType(Function f, @NotNull String returnType) {
    PsiElement rParen = PhpPsiUtil.getChildOfType(f, PhpTokenTypes.chRPAREN);
    PsiElement useList = PhpPsiUtil.getChildOfType(f, PhpElementTypes.USE_LIST);
    // For a closure with a use list, the return type has to follow the use clause rather than the
    // closing parenthesis.
    PsiElement elementToInsertAfter = useList != null ? useList : rParen;

    // Both inserts use the same anchor, so the colon, added second, lands between the anchor and
    // the type: "function f()" becomes "function f(): int".
    f.addAfter(PhpPsiElementFactory.createReturnType(f.getProject(), returnType), elementToInsertAfter);
    f.addAfter(PhpPsiElementFactory.createColon(f.getProject()), elementToInsertAfter);
  }

  @Override
  @NotNull
  protected UsageViewDescriptor createUsageViewDescriptor(UsageInfo @NotNull [] usages) {
    return new PhpChangeSignatureUsageViewDescriptor(usages);
  }

  @Override
  protected boolean preprocessUsages(@NotNull Ref<UsageInfo[]> refUsages) {
    for (ChangeSignatureUsageProcessor usageProcessor : ChangeSignatureUsageProcessor.EP_NAME.getExtensions()) {
      final MultiMap<PsiElement, String> conflicts = usageProcessor.findConflicts(myChangeInfo, refUsages);
      // Each extension's conflicts are shown in a separate dialog, so one refactoring can raise
      // several dialogs in a row.
      if (conflicts.size() != 0) {
        ConflictsDialog dialog = prepareConflictsDialog(conflicts, refUsages.get());
        if (!dialog.showAndGet()) {
          // Declining stops the refactoring; if the user asked to view the conflicts,
          // prepareSuccessful is called before returning false.
          if (dialog.isShowConflicts()) prepareSuccessful();
          return false;
        }
      }
    }
    return super.preprocessUsages(refUsages);
  }

  public static void addParameterToFunctionSignature(@NotNull Project project, @NotNull Function function, @NotNull Collection<PhpParameterInfo> newParameterInfos) {
    Parameter parameterToInsertAfter = findParameterToInsertAfter(function);
    for (PhpParameterInfo parameterInfo : newParameterInfos) {
      String entryText = PhpFunctionCodeGenerator.generateParameter(parameterInfo);
      Parameter newParameter = PhpPsiElementFactory.createComplexParameter(project, entryText);

      if (parameterToInsertAfter != null) {
        // The anchor moves to each inserted parameter, so several new parameters keep their given
        // order, for example ($a, $x, $y, $b = 1).
        parameterToInsertAfter = addParameterAfter(function, newParameter, parameterToInsertAfter);
      } else {
        // No anchor and function has no parameters -> paste the first one
        if (function.getParameters().length == 0) {
          // The first parameter goes into the empty list and becomes the anchor for the rest.
          parameterToInsertAfter = (Parameter)appendParameterToParameterList(function, newParameter);
        }
        // No anchor but function has parameters with default values -> paste the first parameter before
        else {
          // A null anchor with existing parameters means the very first parameter has a default or
          // is variadic, so this search always finds a parameter.
          Optional<Parameter> maybeParameterToInsertBefore =
            Arrays
              .stream(function.getParameters())
              .filter((parameter) -> parameter.isVariadic() || parameter.getDefaultValue() != null)
              .findFirst();

          if (maybeParameterToInsertBefore.isPresent()) {
            // The parameter inserted before the optional one then becomes the anchor, so the next
            // new parameters go after it.
            parameterToInsertAfter = addParameterBefore(function, newParameter, maybeParameterToInsertBefore.get());
          }
        }
      }
    }

    // Runs once after all insertions, so the PHPDoc is brought in line with the final parameter
    // list.
    PhpChangeSignatureUsageProcessor.fixPhpDoc(function, false);
  }

  @Nullable
  public static Parameter findParameterToInsertAfter(@NotNull Function function) {
    Parameter parameterToInsertAfter = null;
    if (function.getParameters().length > 0) {
      for (Parameter p : function.getParameters()) {
        // Stops at the first parameter that has a default or is variadic: for ($a, $b = 1, ...$c)
        // the anchor is $a, and for ($a = 1) it is null.
        if (p.getDefaultValue() != null || p.isVariadic()) {
          break;
        }

        parameterToInsertAfter = p;
      }
    }

    return parameterToInsertAfter;
  }

  @Nullable
  public static PsiElement addParameter(PsiElement parameterList, @Nullable Parameter p) {
    if (p == null) {
      return null;
    }

    final PsiElement last = parameterList.getLastChild();
    if (last == null) {
      return parameterList.add(p);
    }

    PsiElement comma = PhpPsiElementFactory.createComma(parameterList.getProject());
    // The parameter is added right after the last child and the comma is then inserted at that
    // same spot, which puts the comma between them: "$a" becomes "$a, $p".
    PsiElement result = parameterList.addAfter(p, last);
    parameterList.addAfter(comma, last);

    return result;
  }
}

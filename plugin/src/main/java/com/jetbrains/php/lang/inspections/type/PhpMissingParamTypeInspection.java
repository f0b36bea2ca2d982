/*
 * Reports function parameters that have neither a declared type nor a default value but do have a
 * PHPDoc @param tag that can be turned into a type hint, and offers a fix that writes the hint
 * into the signature. The fix rebuilds the whole parameter list for a change-signature run. Each
 * parameter is carried over unchanged by index, except the flagged one, whose info is recreated
 * from its doc tag. The function's return type text, visibility and name are kept, and the
 * on-the-fly flag is passed on to the signature change.
 */
package com.jetbrains.php.lang.inspections.type;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.phpdoc.PhpUpdateSignatureFromPhpDocQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.changeSignature.PhpChangeInfo;
import com.jetbrains.php.refactoring.changeSignature.PhpMethodDescriptor;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;

import java.util.List;

import one.util.streamex.EntryStream;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpMissingParamTypeInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpParameter(Parameter parameter) {
        doCheck(parameter, holder);
      }
    };
  }

  public void doCheck(Parameter parameter, @NotNull ProblemsHolder holder) {
    PhpType type = parameter.getDeclaredType();
    // A parameter with a default value is skipped even if it has no type.
    if (!type.isEmpty() || parameter.getDefaultValue() != null) {
      return; //already has type or a default value
    }
    // The nearest enclosing Function supplies the context for turning the doc tag into a hint.
    final Function function = (Function) PhpPsiUtil.getParentByCondition(parameter, Function.class::isInstance);
    if (function == null) {
      return;
    }
    PhpDocParamTag docTag = parameter.getDocTag();
    if (docTag == null) {
      return;
    }
    String hint = PhpUpdateSignatureFromPhpDocQuickFix.getParameterTypeString(function, docTag);
    // A null or empty hint means the doc type cannot be expressed as a hint, so nothing is
    // reported.
    if (StringUtil.isEmpty(hint)) {
      return;
    }
    // The hint stored in the fix is used only for its name; applyFix rebuilds the parameter info
    // from the doc tag when it runs.
    holder.registerProblem(parameter, PhpBundle.message("inspection.php.missing.param.type.description"),
                           new PhpAddParamTypeQuickFix(hint, holder.isOnTheFly()));
  }

  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    // Scalar parameter type hints need PHP 7.0, so lower levels are not checked.
    return PhpLanguageLevel.PHP700;
  }

  private static class PhpAddParamTypeQuickFix implements LocalQuickFix {
    @NotNull private final String myTypeHint;
    private final boolean myIsOnTheFly;

    private PhpAddParamTypeQuickFix(@NotNull String typeHint, boolean onTheFly) {
      myTypeHint = typeHint;
      myIsOnTheFly = onTheFly;
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getName() {
      return PhpBundle.message("quickfix.php.missing.param.type.description", myTypeHint);
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("quickfix.php.missing.param.type.batch.description");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // If the problem's element is no longer a Parameter, the fix does nothing.
      Parameter updatingParameter = ObjectUtils.tryCast(descriptor.getStartElement(), Parameter.class);
      if (updatingParameter == null) return;
      Function function = (Function) PhpPsiUtil.getParentByCondition(updatingParameter, Function.class::isInstance);
      if (function == null) return;

      // EntryStream pairs each parameter with its index, keeping the declared order; only the
      // parameter identical to the flagged one is rebuilt.
      final List<PhpParameterInfo> parametersInfo =
        EntryStream.of(function.getParameters())
                .mapKeyValue((index, parameter) -> createNewInfoOnlyForUpdatedParameter(updatingParameter, function, index, parameter))
                .toList();

      final PhpMethodDescriptor methodDescriptor = new PhpMethodDescriptor(function);
      final PhpReturnType returnType = function.getReturnType();
      // The return type is passed as its source text, or null when the function declares none.
      final PhpChangeInfo changeInfo = new PhpChangeInfo(methodDescriptor, parametersInfo.toArray(EMPTY_ARRAY),
                                                         methodDescriptor.getVisibility(), methodDescriptor.getName(),
                                                         returnType != null ? returnType.getText() : null, null, false);
      PhpUpdateSignatureFromPhpDocQuickFix.changeFunctionSignature(function, changeInfo, myIsOnTheFly);
    }

    @NotNull
    private static PhpParameterInfo createNewInfoOnlyForUpdatedParameter(Parameter updatedParameter,
                                                                         Function function,
                                                                         Integer index,
                                                                         Parameter parameter) {
      // Parameters are compared by identity; every other parameter keeps its original index and
      // definition.
      if (parameter != updatedParameter) return new PhpParameterInfo(index, parameter);

      //recreate type hint for parameter
      return PhpUpdateSignatureFromPhpDocQuickFix.createParameterInfo(function, function.getParameters(), updatedParameter.getDocTag());
    }

    @Override
    public boolean startInWriteAction() {
      // Returning false means applyFix is not called inside a write action.
      return false;
    }

    /**
     * Shared zero-length array that gives toArray its element type.
     */
    private final static PhpParameterInfo[] EMPTY_ARRAY = new PhpParameterInfo[0];
  }
}

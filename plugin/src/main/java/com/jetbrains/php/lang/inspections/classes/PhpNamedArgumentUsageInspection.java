/*
 * Flags named arguments that already sit at the position of the parameter they name, so they could
 * be written positionally, and offers a fix that strips the names. For each argument list,
 * arguments after the last positional one are mapped to the resolved parameters in order. The scan
 * stops at the first argument that maps to nothing or to a parameter at another index. A trailing
 * run of arguments that all map to one variadic parameter is flagged together. The fix deletes the
 * name and colon from each named argument up to and including the flagged one.
 */
package com.jetbrains.php.lang.inspections.classes;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.IntentionFamilyName;
import com.intellij.codeInspection.util.IntentionName;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.annotator.PhpAnnotatorVisitor;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.type.PhpParamsInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.Arrays;
import java.util.List;
import java.util.stream.IntStream;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNamedArgumentUsageInspection extends PhpInspection {

  @Override
  public @NotNull PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpParameterList(ParameterList list) {
        List<PsiElement> arguments = Arrays.asList(list.getParameters());
        int indexOfLastPositionalArgument = PhpArgumentWithoutNamedIdentifierInspection.getIndexOfLastPositionalArgument(arguments);

        // If the last positional argument is also the final argument, there are no named arguments
        // to report.
        if (indexOfLastPositionalArgument == arguments.size() - 1) {
          return;
        }

        // Null when the callee's parameters cannot be resolved, so no mapping is possible.
        List<Parameter> parameters = PhpArgumentWithoutNamedIdentifierInspection.resolveParameters(list);
        if (parameters == null) {
          return;
        }

        // Example: f($a, $b, $c) called as f(1, b: 2, c: 3) has its last positional argument at
        // index 0; b maps to index 1 and c to index 2, so both are reported.
        for (int i = indexOfLastPositionalArgument + 1; i < arguments.size(); i++) {
          Parameter param = PhpParamsInspection.getMappedParam(arguments, parameters, i);

          // An argument that maps to no parameter ends the check for the rest of the list.
          if (param == null) {
            return;
          }
          // Arguments bound to a variadic parameter have no single position, so the remaining ones
          // are handled together.
          if (param.isVariadic()) {
            checkRemainVariadics(arguments, indexOfLastPositionalArgument, parameters, i, param);
            return;
          }

          // A named argument away from its declared position stops the scan, since later ones
          // could not become positional without reordering.
          if (parameters.indexOf(param) != i) {
            return;
          }

          registerProblem(arguments, indexOfLastPositionalArgument, i);
        }
      }

      private void checkRemainVariadics(List<PsiElement> arguments, int indexOfLastPositionalArgument, List<Parameter> parameters,
                                        int firstVariadicIndex, Parameter param) {
        // Reports the remaining arguments only when each one maps to this same variadic parameter;
        // any mix leaves them all unreported.
        if (IntStream.range(firstVariadicIndex + 1, arguments.size())
          .allMatch(i -> PhpParamsInspection.getMappedParam(arguments, parameters, i) == param)) {
          for (int i = firstVariadicIndex; i < arguments.size(); i++) {
            registerProblem(arguments, indexOfLastPositionalArgument, i);
          }
        }
      }

      private void registerProblem(List<PsiElement> arguments, int indexOfLastPositionalArgument, int argumentIndex) {
        // In batch runs only the last argument is reported; its fix also removes the names of all
        // earlier named arguments, so one problem covers the whole list.
        if (!isOnTheFly && argumentIndex != arguments.size() - 1) {
          return;
        }

        // Picks the quick-fix wording: true when no named argument precedes this one.
        boolean firstNamedArgument = indexOfLastPositionalArgument + 1 == argumentIndex;
        PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(arguments.get(argumentIndex));
        if (nameIdentifier == null) {
          return;
        }
        // The problem is anchored on the parent, which the fix reads back as the argument list,
        // with the range of name plus colon made relative to the parent's start.
        PsiElement parent = nameIdentifier.getParent();

        holder.registerProblem(parent,
                               PhpAnnotatorVisitor.getRangeWithColon(nameIdentifier).shiftLeft(parent.getTextRange().getStartOffset()),
                               PhpBundle.message("inspection.message.named.argument.usage"),
                               new PhpRemoveArgumentNamesQuickFix(firstNamedArgument));
      }
    };
  }

  private static class PhpRemoveArgumentNamesQuickFix implements LocalQuickFix {

    /**
     * True when the flagged argument is the first named one, so the fix removes only its own name.
     */
    private final boolean myFirstArgument;

    private PhpRemoveArgumentNamesQuickFix(boolean firstArgument) {
      myFirstArgument = firstArgument;
    }

    @Override
    public @IntentionFamilyName @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.remove.argument.name");
    }

    @Override
    public @IntentionName @NotNull String getName() {
      return myFirstArgument ?
             getFamilyName() :
             PhpBundle.message("intention.name.remove.argument.names.from.all.arguments.up.to.current");
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      ParameterList parent = (ParameterList)descriptor.getStartElement();
      // Finds the flagged name token again from the stored range; if it is no longer an
      // identifier, the fix does nothing.
      PsiElement identifier = parent.findElementAt(descriptor.getTextRangeInElement().getStartOffset());
      if (!PhpPsiUtil.isOfType(identifier, PhpTokenTypes.IDENTIFIER)) {
        return;
      }

      for (PsiElement argument : parent.getParameters()) {
        PsiElement nameIdentifier = ParameterListImpl.getNameIdentifier(argument);
        if (nameIdentifier == null) {
          continue;
        }

        boolean stop = false;
        // The next non-whitespace sibling after the name is taken as the colon, so the name, any
        // space and the colon are deleted as one range.
        PsiElement colon = PhpPsiUtil.getNextSiblingIgnoreWhitespace(nameIdentifier, true);

        // Names are removed in order up to and including the flagged one, because PHP does not
        // allow a positional argument after a named one.
        if (nameIdentifier == identifier) {
          stop = true;
        }

        parent.deleteChildRange(nameIdentifier, colon);

        if (stop) {
          return;
        }
      }
    }
  }

  /**
   * Named arguments exist only from PHP 8.0, so that is the lowest level reported.
   */
  @Override
  protected @Nullable PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP800;
  }
}

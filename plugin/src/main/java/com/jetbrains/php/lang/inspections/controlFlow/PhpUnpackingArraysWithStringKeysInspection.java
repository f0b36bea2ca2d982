/*
 * Flags array literals that spread an array which may have string keys, for PHP levels where that
 * is not allowed, and offers to rewrite the literal as an array_merge call. The visitor keeps each
 * spread element whose operand's key type can be a string and registers a problem on it. Key types
 * come from the operand's type signatures. A variable operand is skipped when earlier control flow
 * reaches it through an unset or a by-reference read. The quick fix rebuilds the whole literal
 * from its children's text and replaces it.
 */
package com.jetbrains.php.lang.inspections.controlFlow;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.LocalQuickFixOnPsiElement;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.PsiFile;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpInstructionProcessor;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessVariableInstruction;
import com.jetbrains.php.config.PhpLanguageLevel;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUnset;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ArrayCreationExpressionImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpKeyTypeProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.util.List;
import java.util.Set;
import java.util.stream.Collectors;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUnpackingArraysWithStringKeysInspection extends PhpInspection {
  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpArrayCreationExpression(ArrayCreationExpression expression) {
        Project project = expression.getProject();
        // From PHP 8.1 spreading string-keyed arrays is accepted, so nothing is reported there;
        // with the 7.4 minimum level below, reports appear only on 7.4 and 8.0.
        if (PhpLanguageLevel.current(project).isAtLeast(PhpLanguageLevel.PHP810)) {
          return;
        }

        // Only spread elements such as `...$a` pass the first filter; the second keeps those whose
        // operand may have string keys.
        List<PsiElement> unpackedArraysWithStringKeys = ArrayCreationExpressionImpl.children(expression).stream()
          .filter(ArrayCreationExpressionImpl::isUnpackedArrayArgument)
          .filter(PhpUnpackingArraysWithStringKeysInspection::arrayContainsStringKey)
          .collect(Collectors.toList());
        if (unpackedArraysWithStringKeys.isEmpty()) {
          return;
        }

        // A single fix instance bound to the whole literal is shared by every problem in it, so
        // applying it from any flagged element rewrites the entire expression once.
        LocalQuickFix fix = new PhpReplaceWithArrayMergeQuickFix(expression);
        unpackedArraysWithStringKeys.forEach(
          array -> holder.registerProblem(array, PhpBundle.message("inspection.php.unpacking.arrays.with.string.keys.inspection"),
                                          fix)
        );
      }
    };
  }

  @Nullable
  @Override
  protected PhpLanguageLevel getMinimumSupportedLanguageLevel() {
    return PhpLanguageLevel.PHP740;
  }

  /**
   * The operand is the spread element's last child, unwrapped from parentheses; anything without a
   * PHP type, or an unset variable, counts as having no string keys.
   */
  private static boolean arrayContainsStringKey(PsiElement element) {
    PsiElement array = PhpPsiUtil.unparenthesize(element.getLastChild());
    PhpTypedElement typedElement = ObjectUtils.tryCast(array, PhpTypedElement.class);
    if (typedElement == null) {
      return false;
    }

    if (array instanceof Variable && isUnsetted((Variable)array)) {
      return false;
    }

    PhpType type = getKeyElementType(typedElement);
    return PhpType.intersects(type, PhpType.STRING);
  }

  /**
   * Builds a type from only those signatures of the element's type that are array-key signatures;
   * other signatures contribute nothing, so a type with none yields an empty type that never
   * intersects string.
   */
  private static PhpType getKeyElementType(PhpTypedElement element) {
    Set<String> types = element.getType().getTypes();
    PhpType type = new PhpType();

    for (String s : types) {
      if (PhpKeyTypeProvider.isArrayKeySignature(s)) {
        // Drops the two-character key-signature prefix so the rest can be compared as an ordinary
        // type.
        type.add(s.substring(2));
      }
    }
    return type;
  }

  /**
   * Walks back from the variable's access over earlier accesses to it, and answers true as soon as
   * one is a by-reference read or sits inside an unset statement.
   */
  private static boolean isUnsetted(Variable variable) {
    PhpAccessVariableInstruction instruction =
      PhpControlFlowUtil.getAccessInstruction(variable, PhpAccessVariableInstruction.class);
    if (instruction == null) {
      // Without an access instruction the variable cannot be analysed, and answering true keeps it
      // from being reported.
      return true;
    }

    final Ref<Boolean> isUnsetted = new Ref<>(false);
    PhpControlFlowUtil.processPreviousVariableAccesses(instruction, false, new PhpInstructionProcessor() {
      @Override
      public boolean processAccessVariableInstruction(PhpAccessVariableInstruction instruction) {
        PhpAccessInstruction.Access access = instruction.getAccess();
        // Plain accesses outside unset let the walk continue; the first reference read or unset
        // ends it with a positive answer.
        if (!access.isReadRef() && PhpPsiUtil.getParentOfClass(instruction.getAnchor(), PhpUnset.class) == null) {
          return true;
        }
        else {
          isUnsetted.set(true);
          return false;
        }
      }
    });

    return isUnsetted.get();
  }

  private static class PhpReplaceWithArrayMergeQuickFix extends LocalQuickFixOnPsiElement {
    private PhpReplaceWithArrayMergeQuickFix(ArrayCreationExpression expression) {
      super(expression);
    }

    @Override
    public @NotNull String getText() {
      return getFamilyName();
    }

    @Override
    public @NotNull String getFamilyName() {
      return PhpBundle.message("intention.family.name.replace.with.array.merge.expression");
    }

    @Override
    public void invoke(@NotNull Project project,
                       @NotNull PsiFile file,
                       @NotNull PsiElement startElement,
                       @NotNull PsiElement endElement) {
      // The fix is bound to the array literal, so any other start element leaves the file
      // unchanged.
      ArrayCreationExpression expression = ObjectUtils.tryCast(startElement, ArrayCreationExpression.class);
      if (expression == null) {
        return;
      }

      FunctionReference replacement = PhpPsiElementFactory.createFunctionReference(project,
                                                                                   String.format(
                                                                                     "array_merge(%s)", constructArguments(expression))
      );
      startElement.replace(replacement);
    }

    /**
     * Spread elements contribute their operand text and every other element is wrapped in
     * brackets, e.g. `[1, ...$a, 'k' => 2]` gives "[1], $a, ['k' => 2]".
     */
    private static @NotNull String constructArguments(@NotNull ArrayCreationExpression expression) {
      List<String> arguments = ContainerUtil.map(ArrayCreationExpressionImpl.children(expression),
                                                 child -> ArrayCreationExpressionImpl.isUnpackedArrayArgument(child)
                                                          ? child.getLastChild().getText()
                                                          : "[" + child.getText() + "]");
      return StringUtil.join(arguments, ", ");
    }
  }
}

/*
 * Reports method calls that resolve to no declaration on the receiver's type, and offers
 * reaching-definition helpers that tell whether a method_exists() or class_exists() guard covers
 * an expression. The visitor first drops calls it cannot judge: no name node, no receiver, a chain
 * at depth 200, an unresolved receiver, an empty, mixed or object type, or a method_exists guard
 * on every path. It then reports the unresolved calls that remain, lowered to a weak warning when
 * downgrading is on and the type has the matching magic method. Both guards share
 * PhpEntityDefinedViaFunctionCallDFAnalyzer, and performReachingDefinition folds its two flags
 * into a Reachability value.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemHighlightType;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpInstruction;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpDFAUtil;
import com.jetbrains.php.codeInsight.dataFlow.reachingDefinition.PhpReachingDefinitionDFAnalyzer;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddMethodDeclarationQuickFix;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.impl.MemberReferenceImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpUndefinedMethodInspection extends PhpUndefinedMemberInspection {
  /**
   * Offered only when isQuickFixApplicable holds; otherwise the problem carries no fix.
   */
  private static final LocalQuickFix[] FIXES = new LocalQuickFix[]{PhpAddMethodDeclarationQuickFix.INSTANCE};
  /**
   * On-the-fly runs append the receiver type to this text; batch runs use it as is, ending in "in
   * ".
   */
  private static final String UNDEFINED_METHOD_REF = "Method '#ref' not found in ";


  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull final ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        ASTNode node = reference.getNameNode();
        if (node == null) return;

        PhpExpression classRef = reference.getClassReference();
        if (classRef == null) return;

        PsiElement nameElement = node.getPsi();

        // When getDepth gives exactly 200 for the receiver, the call gets a weak warning in place
        // of a type check, and the visit ends.
        if (MemberReferenceImpl.getDepth(classRef) == 200) {
          holder.registerProblem(nameElement,
                                 "Call chain is too long to analyse, please break into fragments of up to 200 calls",
                                 ProblemHighlightType.WEAK_WARNING);
          return;
        }

        // skip when the class reference itself is unresolved
        if (classRef instanceof PhpReference) {
          PhpReference phpReference = (PhpReference)classRef;
          if (phpReference.multiResolve(false).length == 0) {
            return;
          }
        }
        Project project = reference.getProject();
        // The receiver type is made global against the project before it is tested here and
        // printed in the message.
        PhpType clsTypeFiltered = classRef.getType().global(project);
        // A mixed or object receiver type could hold any method, and so could one that names no class (an unbound
        // template, an untyped parameter), so nothing can be reported.
        if(clsTypeFiltered.isEmpty() || PhpType.isSubType(PhpType.MIXED, clsTypeFiltered)
            || PhpType.isSubType(PhpType.OBJECT, clsTypeFiltered)) {
          return;
        }
        CharSequence methodName = reference.getNameCS();


        // A null method name skips the guard check but still goes on to resolution.
        if (methodName != null && isSuppressed(reference, classRef, methodName)) return;

        final LocalQuickFix[] fixes;

        boolean hasMagic = false;
        PhpIndex phpIndex = PhpIndex.getInstance(project);

        // Only calls with no resolve result at all are reported.
        if (reference.multiResolve(false).length == 0) {

          // Static calls look for __callStatic and instance calls for __call; for example,
          // Foo::bar() checks __callStatic on Foo's type.
          String magicMethodName = reference.isStatic() ? "__callStatic" : "__call";
          // The magic-method lookup runs only when downgrading is enabled, so otherwise hasMagic
          // stays false and the report keeps its default severity.
          if (isDowngradeSeverity()) {
            hasMagic = PhpCodeInsightUtil.hasMagicMethod(clsTypeFiltered, phpIndex, magicMethodName);
          }

          assert nameElement != null;

          fixes = isQuickFixApplicable(nameElement, isOnTheFly) ? FIXES : LocalQuickFix.EMPTY_ARRAY;

          // For example, a receiver typed as a class in the current namespace is printed relative
          // to that namespace after the "not found in " prefix.
          String message = isOnTheFly ? UNDEFINED_METHOD_REF + clsTypeFiltered.toStringRelativized(reference.getNamespaceName()) : UNDEFINED_METHOD_REF;

          if (isDowngradeSeverity() && hasMagic) {
            holder.registerProblem(nameElement, message, ProblemHighlightType.WEAK_WARNING, fixes);
          } else {
            holder.registerProblem(nameElement, message, fixes);
          }
        }
      }

      // Suppresses the report only when a method_exists guard on the same receiver text and name
      // reaches the call on every path, meaning defined and never undefined. A guard on some
      // paths, or no instruction at all, leaves the call reportable.
      private boolean isSuppressed(@NotNull MethodReference methodReference, @NotNull PhpExpression classReference, @NotNull CharSequence methodName) {
        PhpInstruction instruction = PhpControlFlowUtil.getCallInstruction(methodReference);
        if (instruction != null) {
          Ref<Boolean> canBeDefined = Ref.create(false);
          Ref<Boolean> canBeUndefined = Ref.create(false);
          PhpMethodExistsReachingDFAnalyzer defNotUsedAnalyzer = new PhpMethodExistsReachingDFAnalyzer(classReference, methodName);
          PhpDFAUtil.performReachingDefinition(instruction, canBeDefined, canBeUndefined, defNotUsedAnalyzer);
          return canBeDefined.get() && !canBeUndefined.get();
        }
        return false;
      }
    };
  }

  /**
   * Fixes need an on-the-fly run and a writable containing file, since the fix adds a declaration.
   */
  private static boolean isQuickFixApplicable(@NotNull PsiElement element, boolean onTheFly) {
    return onTheFly && element.getContainingFile().isWritable();
  }


  /**
   * Matches method_exists(receiver, 'name') conditions. It requires more than one argument and
   * compares names with equalsMethodNames, then falls back to the base class's own matching for
   * the same function. It keeps its own copies of the receiver and name alongside the base fields.
   */
  static class PhpMethodExistsReachingDFAnalyzer extends PhpEntityDefinedViaFunctionCallDFAnalyzer {
    private static final String METHOD_EXISTS = "method_exists";

    private final PhpExpression myClassReference;
    private final CharSequence myMethodName;

    PhpMethodExistsReachingDFAnalyzer(@Nullable final PhpExpression classReference, @NotNull final CharSequence methodName) {
      super(classReference, methodName);
      myClassReference = classReference;
      myMethodName = methodName;
    }

    @Override
    protected @NotNull String getDefiningFunctionName() {
      return METHOD_EXISTS;
    }

    @Override
    @NotNull
    protected Result performDFA(@Nullable PsiElement condition, final boolean result) {
      // Only plain function calls count, so a method call that happens to be named method_exists
      // is ignored.
      if (condition instanceof FunctionReference && !(condition instanceof MethodReference)) {
        FunctionReference functionReference = (FunctionReference) condition;
        if (PhpLangUtil.equalsFunctionNames(METHOD_EXISTS, functionReference.getName())) {
          PsiElement[] parameters = functionReference.getParameters();

          // Both the object and the method-name argument must be present; a one-argument
          // method_exists call never matches.
          if (parameters.length > 1) {
            PsiElement classReference = parameters[0];
            String classReferenceText = classReference.getText();
            // The receiver is matched by source text, so method_exists($a, 'm') guards $a->m() but
            // not $b->m(), even if $b holds the same object.
            if (PhpLangUtil.equalsVariableNames(myClassReference.getText(), classReferenceText)) {
              PsiElement method = parameters[1];
              // The second argument is turned into a string by PhpCodeInsightUtil.toString before
              // the name comparison.
              String methodName = PhpCodeInsightUtil.toString(method, false);
              if (PhpLangUtil.equalsMethodNames(methodName, myMethodName)) {
                Result dfaResult = new Result();
                // The true branch of the condition marks the method defined, and the false branch
                // marks it undefined.
                if (result) {
                  dfaResult.setDefined(true);
                }
                else {
                  dfaResult.setUndefined(true);
                }
                return dfaResult;
              }
            }
          }
        }
      }
      // Any other condition goes to the base matcher, then to the default reaching-definition
      // handling.
      return super.performDFA(condition, result);
    }
  }

  /** How a guard reaches a use: on every path, on some paths only, or on none. */
  public enum Reachability {
    DEFINED, MIGHT_BE_DEFINED, UNDEFINED
  }

  /**
   * Runs the analyzer backwards from the instruction: DEFINED when the guard holds on every path to it,
   * MIGHT_BE_DEFINED when only on some, UNDEFINED when on none or when there is no instruction.
   */
  public static @NotNull Reachability performReachingDefinition(@NotNull PhpReachingDefinitionDFAnalyzer analyzer,
                                                                @Nullable PhpInstruction instruction) {
    if (instruction == null) return Reachability.UNDEFINED;
    Ref<Boolean> canBeDefined = Ref.create(false);
    Ref<Boolean> canBeUndefined = Ref.create(false);
    PhpDFAUtil.performReachingDefinition(instruction, canBeDefined, canBeUndefined, analyzer);
    // For example, defined=true with undefined=true gives MIGHT_BE_DEFINED, and defined=true with
    // undefined=false gives DEFINED; when defined is false the result is UNDEFINED whatever
    // undefined holds.
    if (!canBeDefined.get()) return Reachability.UNDEFINED;
    return canBeUndefined.get() ? Reachability.MIGHT_BE_DEFINED : Reachability.DEFINED;
  }

  /** How a method_exists() guard on the same receiver and name reaches the call. */
  public static @NotNull Reachability findDfaReachability(@NotNull MethodReference reference) {
    PhpExpression classReference = reference.getClassReference();
    CharSequence name = reference.getNameCS();
    // With no receiver or name nothing can be matched, so no analysis runs.
    if (classReference == null || name == null) return Reachability.UNDEFINED;
    return performReachingDefinition(new PhpMethodExistsReachingDFAnalyzer(classReference, name),
                                     PhpControlFlowUtil.getCallInstruction(reference));
  }

  /**
   * True when the receiver is a class name that a class_exists() check on the same expression proves on every path,
   * as in if (class_exists($name)) { $name::$field; }.
   */
  public static boolean stringDefinedViaClassExists(@NotNull PhpExpression classReference) {
    // The analysis starts at the receiver's access instruction, not at a call. A null instruction
    // yields UNDEFINED, and only DEFINED returns true, so a guard on some paths is not enough.
    PhpAccessInstruction instruction = PhpControlFlowUtil.getAccessInstruction(classReference, PhpAccessInstruction.class);
    return performReachingDefinition(new PhpClassExistsReachingDFAnalyzer(classReference), instruction) == Reachability.DEFINED;
  }

  /**
   * Treats a call to the defining function (method_exists, property_exists, ...) whose first argument is written as the
   * receiver, and whose second names the entity, as a definition on the true branch and an undefined state on the false
   * one. With no name, the first argument alone decides.
   */
  public abstract static class PhpEntityDefinedViaFunctionCallDFAnalyzer extends PhpReachingDefinitionDFAnalyzer {
    /**
     * The guard's first argument must have the same text as this expression; when it is null,
     * performDFA never matches and always defers to the superclass.
     */
    protected final PhpExpression myClassReference;
    /**
     * A null name means only the first argument is compared, as for class_exists.
     */
    private final @Nullable CharSequence myName;

    protected PhpEntityDefinedViaFunctionCallDFAnalyzer(PhpExpression classReference, @Nullable CharSequence name) {
      myClassReference = classReference;
      myName = name;
    }

    protected abstract @NotNull String getDefiningFunctionName();

    @Override
    protected @NotNull Result performDFA(@Nullable PsiElement condition, boolean result) {
      if (condition instanceof FunctionReference && !(condition instanceof MethodReference) && myClassReference != null &&
          PhpLangUtil.equalsFunctionNames(getDefiningFunctionName(), ((FunctionReference)condition).getName())) {
        PsiElement[] parameters = ((FunctionReference)condition).getParameters();
        // For example, class_exists($name) needs one argument, while method_exists($o, 'm') needs
        // two.
        int needed = myName == null ? 1 : 2;
        if (parameters.length >= needed &&
            PhpLangUtil.equalsVariableNames(myClassReference.getText(), parameters[0].getText()) &&
            (myName == null || StringUtil.equals(myName, PhpCodeInsightUtil.toString(parameters[1], false)))) {
          Result dfaResult = new Result();
          if (result) {
            dfaResult.setDefined(true);
          }
          else {
            dfaResult.setUndefined(true);
          }
          return dfaResult;
        }
      }
      // Conditions that do not match fall back to the default reaching-definition handling.
      return super.performDFA(condition, result);
    }
  }

  /**
   * Passes no name, so a class_exists call matches on its first argument's text alone.
   */
  private static final class PhpClassExistsReachingDFAnalyzer extends PhpEntityDefinedViaFunctionCallDFAnalyzer {
    private PhpClassExistsReachingDFAnalyzer(PhpExpression classReference) {
      super(classReference, null);
    }

    @Override
    protected @NotNull String getDefiningFunctionName() {
      return "class_exists";
    }
  }
}

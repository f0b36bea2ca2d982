/*
 * Decides which PHP expression a debugger hover or watch should evaluate, then sends it to a
 * backend-specific subclass. getExpressionRangeAtOffset picks the text range: it widens a plain
 * string literal or array index to its enclosing expression and unwraps parentheses. When side
 * effects are not allowed, it uses canCauseSideEffects to fall back to a narrower range. Every
 * evaluation goes through _evaluateExpression, which assigns the expression to a fresh cache
 * variable and calls the abstract evaluateExpression. For value tooltips and watches, safe
 * evaluation mode first rewrites the expression with generateSafeExpression, so that unset
 * variables yield the IDE_EVAL_ERR string instead of being read.
 */
package com.jetbrains.php.debug.common;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.xdebugger.XSourcePosition;
import com.intellij.xdebugger.evaluation.XDebuggerEvaluator;
import com.intellij.xdebugger.frame.XValue;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.PhpControlFlowBuilder;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.debug.PhpDebugUtil;
import com.jetbrains.php.debug.PhpProjectDebugConfiguration;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpExit;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.SelfAssignmentExpression;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.UnaryExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.ParenthesizedExpression;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Collection;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.UUID;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Base class for PHP evaluators.
 */
public abstract class PhpEvaluator extends XDebuggerEvaluator {
  /**
   * Used only to log the safe-mode rewrite at debug level.
   */
  private static final Logger LOG = Logger.getInstance("#com.jetbrains.php.debug.common.PhpEvaluator");
  private final Project myProject;

  /**
   * Sentinel string that a safe-mode expression yields, instead of the real value, when any
   * variable it reads is not set; see generateSafeExpression.
   */
  @SuppressWarnings("WeakerAccess")
  public static final String IDE_EVAL_ERR = "IDE_EVAL_ERR";

  protected PhpEvaluator(@NotNull final Project project) {
    myProject = project;
  }

  /** For a frame's evaluator: expressions are evaluated in the frame's context, not at the position. */
  protected PhpEvaluator(@NotNull final Project project, @Nullable XSourcePosition position) {
    this(project);
  }

  public Project getProject() {
    return myProject;
  }

  public int getValuePopupDelay() {
    // The delay is read from the project's PHP debug settings on each call rather than cached.
    return PhpProjectDebugConfiguration.getInstance(myProject).getState().getValuesTooltipDelay();
  }

  @Override
  public final TextRange getExpressionRangeAtOffset(final Project project,
                                                    final Document document,
                                                    final int offset,
                                                    final boolean sideEffectsAllowed) {
    // Returns null when the document has no PSI file, when nothing evaluable is at the offset, or
    // when every candidate could cause side effects that are not allowed.
    final PsiFile file = PsiDocumentManager.getInstance(project).getPsiFile(document);
    if (file != null) {
      final PhpExpression expressionAt = PsiTreeUtil.findElementOfClassAtOffset(file, offset, PhpExpression.class, false);
      if (expressionAt != null) {
        // Widening may turn a hovered string literal or array index into the surrounding
        // expression, so the side-effect check below runs on the widened one.
        final PhpExpression expressionToEvaluate = getExpressionToEvaluate(expressionAt);
        if (sideEffectsAllowed || !canCauseSideEffects(expressionToEvaluate)) {
          return expressionToEvaluate.getTextRange();
        }
        else {
          // Fallback: if the widened expression may have side effects, offer the expression
          // actually hit instead, provided it differs from the widened one and is itself free of
          // side effects.
          if (expressionAt != expressionToEvaluate && !canCauseSideEffects(expressionAt)) {
            return expressionAt.getTextRange();
          }
        }
      }
      else {
        // A parameter in a declaration is not an expression, so the hover range falls back to the
        // parameter's name token.
        Parameter parameterAt = PsiTreeUtil.findElementOfClassAtOffset(file, offset, Parameter.class, false);
        if (parameterAt != null) {
          return parameterAt.getNameNode().getTextRange();
        }
      }
    }
    return null;
  }

  /**
   * Implemented per debugger backend: code is the assignment "cacheVariable=expression" to run,
   * expression is the bare text, and cacheVariable is the variable that assignment stores into.
   */
  protected abstract void evaluateExpression(@NotNull final String code,
                                             @NotNull final String expression,
                                             @NotNull final String cacheVariable,
                                             @NotNull final XEvaluationCallback callback,
                                             @Nullable XSourcePosition expressionPosition);

  @Override
  public boolean isCodeFragmentEvaluationSupported() {
    // Only single expressions are evaluated; code fragment mode is not offered.
    return false;
  }

  @Override
  public final void evaluate(@NotNull final String codeFragment,
                             @NotNull final XEvaluationCallback callback,
                             @Nullable final XSourcePosition expressionPosition) {
    // The callback's class name tells where the request came from: only value hover hints and the
    // watches root node get the safe-mode rewrite, while other callers evaluate the text as typed.
    final String callbackClassName = callback.getClass().getName();
    if (callbackClassName.startsWith("com.intellij.xdebugger.impl.evaluate.quick.XValueHint") ||
        callbackClassName.startsWith("com.intellij.xdebugger.impl.ui.tree.nodes.WatchesRootNode")) {
      final PhpProjectDebugConfiguration.State state = PhpProjectDebugConfiguration.getInstance(myProject).getState();
      final boolean safeEvaluationModeEnabled = state.isSafeEvaluationMode();
      if (safeEvaluationModeEnabled) {
        final String expressionToEvaluate = generateSafeExpression(myProject, codeFragment);
        if (LOG.isDebugEnabled()) {
          LOG.debug("evaluate: " + codeFragment + "-> " + expressionToEvaluate);
        }

        _evaluateExpression(expressionToEvaluate, callback, expressionPosition);
        return;
      }
    }
    _evaluateExpression(codeFragment, callback, expressionPosition);
  }


  private void _evaluateExpression(@NotNull final String expression,
                                   @NotNull final XEvaluationCallback callback,
                                   @Nullable XSourcePosition expressionPosition) {
    // A random UUID per call gives each evaluation its own cache variable, so overlapping
    // evaluations store their results under different names.
    final String evaluationVariable = PhpDebugUtil.getEvalCacheVariable(UUID.randomUUID().toString());
    // E.g. expression $a with cache variable V gives the code "V=$a"; the bare expression is
    // passed along as well.
    evaluateExpression(evaluationVariable + "=" + expression, expression, evaluationVariable, callback, expressionPosition);
  }

  /**
   * Evaluates the code as typed (no safe-mode wrapping) and hands the full text of the value, or the error, to the
   * processor; a result that is no PHP value counts as an error.
   */
  public void evaluate(@NotNull final String code, @NotNull final PhpEvaluationResultProcessor processor) {
    _evaluateExpression(code, new XEvaluationCallback() {
      @Override
      public void evaluated(@NotNull XValue result) {
        if (result instanceof PhpNavigatableValue value) {
          value.processFullValue(processor);
        }
        else {
          processor.error(null);
        }
      }

      @Override
      public void errorOccurred(@NotNull String errorMessage) {
        processor.error(errorMessage);
      }
    }, null);
  }

  /**
   * Delegates to evaluate, so fragments also run unmodified through the same cache-variable
   * assignment.
   */
  public void evaluateCodeFragment(@NotNull final String codeFragment, @NotNull final PhpEvaluationResultProcessor processor) {
    evaluate(codeFragment, processor);
  }

  /** The element of the cache array that holds the value cached under key: cacheVariable['key']. */
  @NotNull
  public static String getEvalCacheVariable(@NotNull String cacheVariable, @NotNull String key) {
    // E.g. cacheVariable $c and key k give $c['k']; the key is inserted between single quotes as
    // is.
    return cacheVariable + "['" + key + "']";
  }

  /**
   * Walks the whole expression tree and returns true if it contains any object creation, method
   * call, field reference, function call, exit, assignment, self-assignment, multi-assignment, or
   * increment/decrement; false means none of these node kinds occur.
   */
  public static boolean canCauseSideEffects(@NotNull PhpExpression expression) {
    final Ref<Boolean> canCauseSideEffectsRef = new Ref<>(false);
    expression.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpNewExpression(NewExpression expression) {
        canCauseSideEffectsRef.set(true);
      }

      @Override
      public void visitPhpMethodReference(MethodReference reference) {
        canCauseSideEffectsRef.set(true);
      }

      @Override
      public void visitPhpFieldReference(FieldReference fieldReference) {
        canCauseSideEffectsRef.set(true);
      }

      @Override
      public void visitPhpFunctionCall(FunctionReference reference) {
        canCauseSideEffectsRef.set(true);
      }

      @Override
      public void visitPhpExit(PhpExit exitExpression) {
        canCauseSideEffectsRef.set(true);
      }

      @Override
      public void visitPhpAssignmentExpression(AssignmentExpression assignmentExpression) {
        canCauseSideEffectsRef.set(true);
      }

      @Override
      public void visitPhpSelfAssignmentExpression(SelfAssignmentExpression expression) {
        canCauseSideEffectsRef.set(true);
      }

      @Override
      public void visitPhpMultiassignmentExpression(MultiassignmentExpression multiassignmentExpression) {
        canCauseSideEffectsRef.set(true);
      }


      @Override
      public void visitPhpUnaryExpression(final UnaryExpression expr) {
        // Recurses first, so side effects nested in the operand are still found; the unary itself
        // counts only when it is an increment or decrement.
        super.visitPhpUnaryExpression(expr);
        if (PhpCodeInsightUtil.isIncrementOrDecrementExpression(expr)) {
          canCauseSideEffectsRef.set(true);
        }
      }
    });

    //noinspection ConstantConditions
    return canCauseSideEffectsRef.get();
  }

  @NotNull
  private static PhpExpression getExpressionToEvaluate(@NotNull PhpExpression expression) {
    if (expression instanceof StringLiteralExpression) {
      // A literal that has PHP child elements is evaluated on its own rather than widened.
      if (expression.getFirstPsiChild() != null) {
        return expression;
      }
      final PsiElement parent = PsiTreeUtil.getParentOfType(expression, PhpExpression.class);
      if (!(parent instanceof PhpExpression)) {
        return expression;
      }
      final PhpExpression expressionToEvaluate = getExpressionToEvaluate((PhpExpression)parent);
      return expressionToEvaluate != null ? expressionToEvaluate : expression;
    }
    if (expression instanceof ParenthesizedExpression) {
      // If unparenthesize does not yield a PHP expression, the parenthesized expression itself is
      // returned at the end.
      final PhpPsiElement unparanthesize = ((ParenthesizedExpression)expression).unparenthesize();
      if (unparanthesize instanceof PhpExpression) {
        return (PhpExpression)unparanthesize;
      }
    }
    else if (expression instanceof ArrayIndex) {
      final PsiElement parent = PsiTreeUtil.getParentOfType(expression, PhpExpression.class);
      if (!(parent instanceof PhpExpression)) {
        return expression;
      }
      final PhpExpression expressionToEvaluate = getExpressionToEvaluate((PhpExpression)parent);
      return expressionToEvaluate != null ? expressionToEvaluate : expression;
    }
    return expression;
  }

  @NotNull
  public static String generateSafeExpression(@NotNull final Project project, @NotNull String expression) {
    // The trailing semicolon lets the text parse as a complete statement.
    final PsiElement element = PhpPsiElementFactory.createPsiFileFromText(project, expression + ";");
    // LinkedHashSet keeps variables in first-seen order and drops repeats, so "$a + $a" yields
    // isset($a).
    final Collection<String> variables = new LinkedHashSet<>();
    Collection<String> safeConditions = new LinkedHashSet<>();
    final PhpRecursiveElementVisitor visitor = new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpVariable(final Variable variable) {
        super.visitPhpVariable(variable);
        final String variableName = variable.getName();
        if (!StringUtil.isEmpty(variableName)) {
          // Only variables whose control-flow access is a read or read-write go into isset; a
          // variable that is only written is left out.
          final PhpAccessInstruction.Access access = PhpControlFlowBuilder.getAccess(variable);
          if (access.isRead() || access.isReadWrite()) {
            variables.add(variableName);
          }
        }
      }
    };
    element.accept(visitor);
    // With no read variables, the loop below never runs and the expression is returned unchanged.
    if (variables.size() > 0) {
      final StringBuilder variablesListBuilder = new StringBuilder();
      for (final Iterator<String> iterator = variables.iterator(); iterator.hasNext(); ) {
        final String variable = iterator.next();
        variablesListBuilder.append("$").append(variable);
        if (iterator.hasNext()) variablesListBuilder.append(",");
      }
      safeConditions.add("isset(" + variablesListBuilder.toString() + ")");
    }
    // The loop body runs at most once, because the inner while drains the iterator and the method
    // then returns; with a single condition, "isset(...)" is the whole guard.
    for (Iterator<String> iterator = safeConditions.iterator(); iterator.hasNext(); ) {
      final StringBuilder expressionBuilder = new StringBuilder();
      expressionBuilder.append("(");
      while (iterator.hasNext()) {
        expressionBuilder.append(iterator.next());
        if (iterator.hasNext()) expressionBuilder.append("&&");
      }
      // The original text is wrapped in parentheses so that its operators bind inside the ternary
      // branch.
      expressionBuilder.append(")?(").append(expression).append("):").append("\"" + IDE_EVAL_ERR + "\"");
      return expressionBuilder.toString();
    }
    return expression;
  }
}

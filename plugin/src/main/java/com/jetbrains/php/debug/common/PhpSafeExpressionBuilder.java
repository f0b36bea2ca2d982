package com.jetbrains.php.debug.common;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.xdebugger.XSourcePosition;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.codeInsight.controlFlow.instructions.PhpAccessInstruction;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;

import java.util.Collections;
import java.util.Iterator;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 *
 * Utility class to make an expression's evaluation "safe".
 *
 * That means:
 *  all variables and field references will be checked using isset(...),
 *  all base class references with class_exists(..)
 *  all method calls using is_callable(...)
 *
 * If the expression contains calls, it is wrapped in eval with a nested `try catch` block that returns the exception message.
 *
 */
public class PhpSafeExpressionBuilder {

  private static final Logger LOG = Logger.getInstance(PhpSafeExpressionBuilder.class.getName());
  /**
   * Value the generated ternary yields when any safe condition fails, so a failed check can be
   * told apart from an evaluation result.
   */
  public static final String IDE_EVAL_ERR = "IDE_EVAL_ERR";

  private Project myProject;
  private String myExpression;

  ///
  /// Client settings
  ///

  private boolean mySafeEvaluation = false;
  private boolean myAlwaysWrapInEval = false;
  private boolean myAddReturnStatement = true;
  private XSourcePosition myContext = null;

  public PhpSafeExpressionBuilder(@NotNull Project project,
                                  @NotNull String expression) {
    this.myProject = project;
    this.myExpression = expression;
  }

  /**
   *
   * Enable safe evaluation of the expression passed into `build()` method
   *
   *
   * @param safeEvaluation
   * @return the same instance with configured `safeEvaluation` value
   */
  public @NotNull PhpSafeExpressionBuilder setSafeEvaluation(boolean safeEvaluation) {
    mySafeEvaluation = safeEvaluation;
    return this;
  }

  /**
   *
   * Always produce the eval(" <expression> ") otherwise it will produce eval only if some condition is hit
   * (imports or namespace in the context, possible exception).
   *
   * @param alwaysWrapInEval
   * @return the same instance with configured `alwaysWrapInEval` value
   */
  public @NotNull PhpSafeExpressionBuilder setAlwaysWrapInEval(boolean alwaysWrapInEval) {
    myAlwaysWrapInEval = alwaysWrapInEval;
    return this;
  }

  /**
   * @param addReturnStatement will inject "return" statement into the eval method in case there are imports or a namespace in the context or try-catch needs to be injected
   * @return the same instance with configured `addReturnStatement` value
   */
  public @NotNull PhpSafeExpressionBuilder setAddReturnStatement(boolean addReturnStatement) {
    myAddReturnStatement = addReturnStatement;
    return this;
  }

  /**
   *
   * The position of the context, we will use it to get the imports from
   *
   * @param context the source position that can be used to get the surrounding namespace and its `use` entries
   * @return the same instance with configured `context` value
   */
  public @NotNull PhpSafeExpressionBuilder setContext(@Nullable XSourcePosition context) {
    myContext = context;
    return this;
  }

  /**
   * Returns the expression unchanged when safe evaluation is off and no wrapping condition
   * applies.
   */
  @NotNull
  public String build() {

    //
    // Get the context
    //

    PhpPsiElement scope = findScope(myProject, myContext);
    @NotNull
    List<PhpUseList> imports = scope != null ? PhpCodeInsightUtil.collectImports(scope) : Collections.emptyList();
    String namespaceName = scope instanceof PhpNamespace ? PhpLangUtil.toName(((PhpNamespace)scope).getFQN()) : "";

    //
    // Evaluate the expression to know if all safe conditions could be fulfilled
    //

    PhpSafeEvaluationVisitor visitor = mySafeEvaluation ? new PhpSafeEvaluationVisitor(myProject) : null;


    if (mySafeEvaluation) {
      StringBuilder exp = new StringBuilder();
      // Imports and namespace are prepended only for parsing, so class references resolve to the
      // same FQNs they would have at the context position. Nothing is escaped here because the
      // text is parsed directly, not embedded in a string.
      appendImports(exp, (str -> exp.append(str)), imports, namespaceName);
      exp.append(myExpression).append(";");
      if (LOG.isDebugEnabled()) {
        LOG.debug(exp.toString());
      }
      PsiElement element = PhpPsiElementFactory.createPsiFileFromText(myProject, exp.toString());
      element.accept(visitor);
    }

    String safeExpression = visitor != null ? visitor.generate(myExpression) : myExpression;

    boolean importContest = !imports.isEmpty() || StringUtil.isNotEmpty(namespaceName);
    boolean canThrowException = visitor != null && visitor.getCanThrowException();

    // Namespace, use and try statements cannot appear inside a bare expression, so any of them
    // forces the eval(...) form.
    if (myAlwaysWrapInEval || importContest || canThrowException) {

      //
      // Append the "return" when it is allowed and:
      //  - imports or a namespace are added to the eval
      //  - the expression is wrapped in try-catch
      //

      boolean addReturn = myAddReturnStatement && (importContest || canThrowException);
      StringBuilder buff = new StringBuilder("eval(\"");
      if (importContest) {
        // Namespace and use text goes inside a double-quoted PHP string, so $, " and \ are
        // escaped. Otherwise a $var would be interpolated in the calling scope before eval runs.
        appendImports(buff, (str -> StringUtil.escapeStringCharacters(str.length(), str, "$\"\\", false, buff)), imports, namespaceName);
      }
      if (canThrowException) {
        buff.append("try { ");
      }
      if (addReturn) {
        buff.append("return ");
      }
      StringUtil.escapeStringCharacters(safeExpression.length(), safeExpression, "$\"\\", false, buff);
      // terminate the return statement
      if (addReturn && safeExpression.length() > 0 && safeExpression.charAt(safeExpression.length() - 1) != ';') {
        buff.append(";");
      }
      if (canThrowException) {
        // Written pre-escaped because it bypasses escapeStringCharacters. The Java "\\$e" becomes
        // \$e in PHP, so $e reaches eval literally and is not interpolated.
        buff.append("}catch (\\\\Exception \\$e) { return \\$e->getMessage();}");
      }
      buff.append("\")");
      return buff.toString();
    }
    return safeExpression;
  }

  /**
   * Returns null when there is no position, no PSI file, or no leaf at the offset. In every such
   * case no imports or namespace are added.
   */
  @Nullable
  private static PhpPsiElement findScope(@NotNull Project project, @Nullable XSourcePosition position) {
    if (position == null) {
      return null;
    }
    PsiFile file = PsiManager.getInstance(project).findFile(position.getFile());
    if (file != null) {
      ASTNode node = file.getNode().findLeafElementAt(position.getOffset());
      return node != null ? PhpCodeInsightUtil.findScopeForUseOperator(node.getPsi()) : null;
    }
    return null;
  }

  private static void appendImports(@NotNull StringBuilder buff,
                                    @NotNull Consumer<String> safeAppender,
                                    @NotNull List<PhpUseList> imports,
                                    @NotNull String namespaceName) {
    if (StringUtil.isNotEmpty(namespaceName)) {
      buff.append("namespace ");
      safeAppender.accept(namespaceName);
      buff.append(";");
    }
    for (PhpUseList anImport : imports) {
      safeAppender.accept(anImport.getText());
    }
  }

  /**
   * The main class to build the safe part of expression
   */
  private static class PhpSafeEvaluationVisitor extends PhpRecursiveElementVisitor {
    private Project myProject;
    /**
     * Insertion order is kept and duplicates are dropped, so "$a + $a" yields isset($a) once.
     */
    private Set<String> myIsSetCheck = new LinkedHashSet<>();
    private Set<String> mySafeConditions = new LinkedHashSet<>();
    private Ref<Boolean> myCanThrowException = new Ref<>(false);

    public PhpSafeEvaluationVisitor(@NotNull Project project) {
      myProject = project;
    }

    public boolean getCanThrowException() {
      return myCanThrowException.get();
    }

    @Override
    public void visitPhpVariable(Variable variable) {
      super.visitPhpVariable(variable);
      String variableName = variable.getName();
      if (!StringUtil.isEmpty(variableName)) {
        PhpAccessInstruction.Access access = PhpCodeInsightUtil.getAccess(variable);
        // Variables that are only written, such as assignment targets, need not exist and are not
        // checked. While indexing is in progress, every named variable is checked.
        if (DumbService.isDumb(myProject) || access.isRead() || access.isReadWrite()) {
          myIsSetCheck.add("$" + variableName);
        }
      }
    }

    @Override
    public void visitPhpClassReference(ClassReference classReference) {
      // Class names inside use statements come from the prepended imports and must not produce
      // class_exists checks.
      PhpUse containingUse = PhpPsiUtil.getParentByCondition(classReference, PhpUse.INSTANCEOF);
      if (containingUse == null) { // Skip the use with class reference.
        String fqn = classReference.getFQN();
        if (StringUtil.isNotEmpty(fqn) && !PhpLangUtil.isClassNameSpecial(fqn)) {
          mySafeConditions.add("class_exists('" + fqn + "')");
        }
      }
    }

    @Override
    public void visitPhpFunctionCall(FunctionReference reference) {
      super.visitPhpFunctionCall(reference);
      myCanThrowException.set(true);
    }

    @Override
    public void visitPhpMethodReference(MethodReference reference) {
      super.visitPhpMethodReference(reference);
      myCanThrowException.set(true);
      String methodName = reference.getName();
      if (StringUtil.isNotEmpty(methodName)) {
        PhpExpression classReference = reference.getClassReference();
        if (classReference != null) {
          // Special names such as self or static are kept in string form, because they have no FQN
          // to resolve.
          if (classReference instanceof ClassReference && PhpLangUtil.isClassNameSpecial(classReference.getName())) {
            mySafeConditions.add("is_callable('" + classReference.getName() + "::" + methodName + "')");
          }
          else {
            // CLASSNAME can be: 'ReferencedClass' or referencedClass (use of variable)
            String className = classReference instanceof ClassReference ?
                               "'" + ((ClassReference)classReference).getFQN() + "'" :
                               classReference.getText();
            mySafeConditions.add("is_callable(array(" + className + ",'" + methodName + "'))");
          }
        }
      }
    }

    @Override
    public void visitPhpFieldReference(FieldReference reference) {
      PhpExpression classReference = reference.getClassReference();
      if (classReference != null) {
        // super is not called. The base is visited explicitly so that nested bases add their own
        // checks, and then the whole reference text, e.g. $a->b, joins the isset list.
        classReference.accept(this); // A base for the field or method reference can be a field or class reference.
      }
      String fieldText = reference.getText();
      if (StringUtil.isNotEmpty(fieldText)) {
        myIsSetCheck.add(fieldText);
      }
    }

    /**
     * We need to add the isset($a, $b)&& .... && is_callable('a::b') ? expression : ERROR;
     */
    @NotNull
    public String generate(@NotNull String expression) {
      if (!myIsSetCheck.isEmpty()) {
        Iterator<String> iterator = myIsSetCheck.iterator();
        StringBuilder buff = new StringBuilder("isset("); // Skip the empty isset(...)
        while (iterator.hasNext()) {
          buff.append(iterator.next());
          if (iterator.hasNext()) {
            buff.append(",");
          }
        }
        buff.append(")");
        // The isset group is appended after every class_exists and is_callable condition, so it is
        // always the last operand of the && chain.
        mySafeConditions.add(buff.toString());
      }
      Iterator<String> iterator = mySafeConditions.iterator();

      if (iterator.hasNext()) {
        StringBuilder expressionBuilder = new StringBuilder();
        expressionBuilder.append("(");
        while (iterator.hasNext()) {
          expressionBuilder.append(iterator.next());
          if (iterator.hasNext()) {
            expressionBuilder.append("&&");
          }
        }
        // For "$a->foo()" the result is
        // (is_callable(array($a,'foo'))&&isset($a))?($a->foo()):"IDE_EVAL_ERR". The method call
        // also sets the throw flag, so build() wraps it in eval with try/catch.
        expressionBuilder.append(")?(").append(expression).append("):").append("\"" + IDE_EVAL_ERR + "\"");
        return expressionBuilder.toString();
      }
      return expression;
    }
  }
}

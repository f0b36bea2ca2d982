/*
 * Implements the PHP "introduce variable" refactoring on top of the shared introduce handler: it
 * decides which scopes, expressions and contexts are allowed, collects matching occurrences, and
 * then rewrites the code. doRefactoring builds an assignment statement "$name=<expression>;" and
 * either swaps it in for a bare expression statement, or replaces the selected expression with the
 * new variable and inserts the assignment before an anchor statement. When only part of a binary
 * expression, string or heredoc was selected, the variable is spliced into that element instead of
 * replacing it whole. The anchor comes from the selection or, when all occurrences are replaced,
 * from their common enclosing statement.
 */
package com.jetbrains.php.refactoring.introduce.introduceVariable;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.containers.MultiMap;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpIntroduceVariableHandler extends PhpIntroduceBaseHandler<PhpIntroduceVariableSettings, PhpIntroduceVariablePresenter> {
  protected final static Logger LOG = Logger.getInstance("com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableHandler");

  public String getRefactoringName() {
    return PhpBundle.message("refactoring.introduce.variable.name");
  }

  protected String getFeatureId() {
    return "refactoring.introduceVariable";
  }

  @SuppressWarnings({"ConstantConditions"})
  @Nullable
  protected PsiElement findScope(@NotNull PsiElement element) {
    // Picks the nearest enclosing class, file, function, method or namespace; a class is reached
    // only when the expression sits outside any method, such as a field default or class constant,
    // and then null is returned.
    PsiNamedElement scope = (PsiNamedElement)PsiTreeUtil.getParentOfType(element, new Class[]{PhpClass.class, PhpFile.class, Function.class, Method.class, PhpNamespace.class});
    if (scope instanceof PhpClass) {
      return null;
    }
    return scope;
  }

  protected boolean isSupportedExpression(@NotNull PsiElement expression) {
    // Key/value pairs of an array literal are not standalone expressions, so they cannot be
    // extracted.
    return !PhpPsiUtil.isOfType(expression, PhpElementTypes.HASH_ARRAY_ELEMENT);
  }

  protected boolean isSupportedScope(@NotNull final PsiElement scope, @NotNull final PsiElement expression) {
    return true;
  }

  protected boolean isSupportedContext(@NotNull PsiElement context,
                                       @NotNull final PsiElement logicalExpression,
                                       @NotNull final PsiElement physicalExpression) {
    // Parameter default values are rejected outright.
    if (context instanceof Parameter) {
      return false;
    }
    if (context instanceof Constant) {//disable for user defined constants and class consts
      return PhpWorkaroundUtil.isDefine((Constant)context);
    }
    return true;
  }

  @SuppressWarnings({"ConstantConditions"})
  protected MultiMap<PsiElement, PsiElement> getOccurrences(@NotNull PsiElement scope,
                                                            @NotNull PsiElement sample,
                                                            final boolean isPhysical,
                                                            @NotNull PsiElement sampleContext,
                                                            @NotNull final TextRange elementRange,
                                                            @NotNull PhpIntroduceContext introduceContext) {
    // Nested classes, functions and fields are skipped while collecting, so matching text inside
    // them does not become an occurrence.
    OccurrencesCollector collector = new OccurrencesCollector(scope, sample, isPhysical, sampleContext, elementRange) {
      // don't process: classes, functions, fields
      protected boolean processContext(PsiElement context) {
        if (context instanceof PhpClass || context instanceof Function || context instanceof Field) {
          return false;
        }
        return true;
      }
    };
    return collector.getOccurrences();
  }

  @NotNull
  protected PhpIntroduceVariablePresenter getPresenter(PhpIntroduceContext introduceContext) {
    return new PhpIntroduceVariablePresenter(new PhpIntroduceVariableDialog(introduceContext.getProject()), this, introduceContext);
  }

  @NotNull
  private static PsiElement getVariableDeclaration(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    StringBuilder assignBuilder = new StringBuilder();
    // For name "total" and expression text "$a + $b" this builds "$total=$a + $b;\n", which the
    // factory parses into a Statement.
    assignBuilder.append("$").append(settings.getName()).append("=").append(introduceContext.getElementDeclarationText()).append(";").append("\n");
    Statement statement = PhpPsiElementFactory.createStatement(introduceContext.getProject(), assignBuilder.toString());
    assert statement != null;
    return statement;
  }

  @NotNull
  private static PsiElement getNewExpressionForOccurrences(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    Variable variable = PhpPsiElementFactory.createVariable(introduceContext.getProject(), settings.getName(), true);
    assert variable != null;
    return variable;
  }

  @NotNull
  public static PsiElement getNewExpressionForOriginalElement(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    // A whole selected expression, or any new-expression, is simply replaced by the bare variable.
    if (introduceContext.isPhysical() || introduceContext.getPhysicalElement() instanceof NewExpression) {
      PsiElement newExpressionForOccurrences = getNewExpressionForOccurrences(introduceContext, settings);
      assert newExpressionForOccurrences != null;
      return newExpressionForOccurrences;
    }
    else if (introduceContext.getPhysicalElement() instanceof BinaryExpression) {
      // A partial selection inside a binary expression, for example "$b + $c" within "$a + $b +
      // $c", keeps the rest of the expression and inserts "$name" over the logical range.
      PhpPsiElement element = insertIntoBinaryExpression((BinaryExpression)introduceContext.getPhysicalElement(),
                                                         introduceContext.getLogicalElementRange(), "$" + settings.getName());
      assert element != null;
      return element;
    }
    else if (introduceContext.getPhysicalElement().getNode().getElementType().equals(PhpElementTypes.STRING)) {
      // Inside a plain string the variable is either embedded into the literal or joined to the
      // remaining pieces by concatenation, as chosen in the settings.
      if (settings.isEmbedVariable()) {
        PhpPsiElement element = insertIntoStringByEmbeding((StringLiteralExpression)introduceContext.getPhysicalElement(),
                                                           introduceContext.getLogicalElementRange(), "$" + settings.getName());
        assert element != null;
        return element;
      }
      else {
        PhpPsiElement element = insertIntoStringByConcatenation((StringLiteralExpression)introduceContext.getPhysicalElement(),
                                                                introduceContext.getLogicalElementRange(), "$" + settings.getName());
        assert element != null;
        return element;
      }
    }
    else if (introduceContext.getPhysicalElement().getNode().getElementType().equals(PhpElementTypes.HEREDOC)) {
      PhpPsiElement element = insertIntoHeredoc((StringLiteralExpression)introduceContext.getPhysicalElement(),
                                                introduceContext.getLogicalElementRange(), "$" + settings.getName());
      assert element != null;
      return element;
    }
    else {
      assert false;
    }
    return null;
  }

  @NotNull
  private static PsiElement findAnchor(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    PhpPsiElement anchor;
    Statement commonStatement;
    // When replacing all occurrences the assignment must precede every one of them, so the search
    // starts from the common parent of the occurrences and the selected element.
    if (settings.isReplaceAllOccurrences()) {
      PsiElement[] introducedExpressions = ArrayUtil.append(introduceContext.getOccurrences(), introduceContext.getPhysicalElement());
      commonStatement = getParentStatement(PsiTreeUtil.findCommonParent(introducedExpressions), false);
    }
    else {
      commonStatement = getParentStatement(introduceContext.getPhysicalElement(), false);
    }

    // If the common statement is a block, the assignment goes before the first child statement
    // that holds any introduced expression, not before the block itself.
    if (commonStatement instanceof GroupStatement) {
      PsiElement[] introducedExpressions = ArrayUtil.append(introduceContext.getOccurrences(), introduceContext.getPhysicalElement());
      // the anchor is the first child statement that contains any introduced expression
      outer:
      for (anchor = (PhpPsiElement)commonStatement.getFirstPsiChild(); anchor != null; anchor = anchor.getNextPsiSibling()) {
        for (PsiElement curExpression : introducedExpressions) {
          if (PsiTreeUtil.isAncestor(anchor, curExpression, false)) {
            break outer;
          }
        }
      }
    }
    else if (commonStatement.getParent() instanceof GroupStatement) {
      anchor = commonStatement;
    } else {
      anchor = commonStatement;
    }

    assert anchor != null;
    return anchor;
  }

  @Nullable
  private static Statement getParentStatement(@NotNull PsiElement element, boolean strict) {
    // Non-strict mode lets the element itself count as the result when it is already a statement.
    PsiElement curElement = strict ? element.getParent() : element;
    while (curElement != null) {
      // ElseIf and Include are passed over so the walk climbs on to an enclosing statement; an
      // elseif branch cannot have a statement inserted before it.
      if ((curElement instanceof Statement) && !(curElement instanceof ElseIf) && !(curElement instanceof Include)) {
        return (Statement)curElement;
      }
      curElement = curElement.getParent();
    }
    return null;
  }

  @Nullable
  private static PsiElement isDeleteSelf(@NotNull PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    // Only a single whole selected expression can take the place of its own statement; with all
    // occurrences replaced the assignment must come first.
    if (introduceContext.isPhysical() && !settings.isReplaceAllOccurrences()) {
      PsiElement anchor = introduceContext.getPhysicalElement();
      PsiElement parent = anchor.getParent();
      IElementType parentNodeType = parent.getNode().getElementType();
      PsiElement grandParent = parent.getParent();
      IElementType grandParentNodeType = grandParent.getNode().getElementType();
      // The expression is a direct child of a block, so it is replaced by the assignment itself;
      // "foo();" selected as "foo()" becomes "$var=foo();".
      if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(parentNodeType)) {
        return anchor;
      }
      else if (PhpElementTypes.STATEMENT == parentNodeType && PhpElementTypes.ANY_GROUP_STATEMENT.contains(grandParentNodeType)) {
        return parent;
      }
    }
    return null;
  }

  protected void doRefactoring(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    super.doRefactoring(introduceContext, settings);
     PsiElement deleteSelf = isDeleteSelf(introduceContext, settings);
     PsiElement assignStatement = getVariableDeclaration(introduceContext, settings);
    // In this branch no variable reference is left behind; the assignment alone replaces the old
    // statement.
    if (deleteSelf != null) {
      deleteSelf.replace(assignStatement);
    }
    else {
      PsiElement expressionForOriginalElement = getNewExpressionForOriginalElement(introduceContext, settings);
      // The anchor is found before the selected element is replaced, because findAnchor tests
      // ancestry against that element.
      PsiElement anchor = findAnchor(introduceContext, settings);
      PsiElement physicalElement = introduceContext.getPhysicalElement();
      if (anchor == physicalElement) {
        // When the anchor is the selected element itself, the old element is gone after replace,
        // so the returned new element becomes the anchor.
        anchor = physicalElement.replace(expressionForOriginalElement);
      }
      else {
        physicalElement.replace(expressionForOriginalElement);
      }
      // The assignment is inserted only after the replacement so that its anchor is attached to
      // the tree.
      PhpCodeEditUtil.putStatementBefore(anchor, (Statement)assignStatement);
      replaceOccurrences(introduceContext, settings, expressionForOriginalElement);
    }
  }

  public static void replaceOccurrences(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings, PsiElement expressionForOriginalElement) {
    if (settings.isReplaceAllOccurrences()) {
      PsiElement expressionForOccurrences;
      // A whole-expression selection already produced the bare variable, which is reused; for
      // partial selections that result is a rewritten binary expression or string, so a fresh
      // variable is built instead.
      if (introduceContext.isPhysical()) {
        expressionForOccurrences = expressionForOriginalElement;
      }
      else {
        expressionForOccurrences = getNewExpressionForOccurrences(introduceContext, settings);
      }
      for (PsiElement occurrence : introduceContext.getOccurrences()) {
        occurrence.replace(expressionForOccurrences);
      }
    }
  }
}

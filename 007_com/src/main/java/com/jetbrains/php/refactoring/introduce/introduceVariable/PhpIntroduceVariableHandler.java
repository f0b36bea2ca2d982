/*
 * Implements the PHP introduce-variable refactoring on top of a generic base handler. The support
 * checks reject class bodies, parameter defaults, constants that PhpWorkaroundUtil.isDefine does
 * not accept, and key-value array elements. doRefactoring builds an assignment
 * "$name=<expression>;". It then either swaps the selected statement for that assignment, or
 * rewrites the selection to use the variable and inserts the assignment before an anchor
 * statement. The anchor is the statement containing the selection or, when all occurrences are
 * replaced, the statement enclosing all of them, narrowed to the first child of a group that
 * contains one. Other occurrences are replaced last, after the original element and the
 * declaration are in place.
 */
package com.jetbrains.php.refactoring.introduce.introduceVariable;

import com.intellij.lang.ASTNode;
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
  protected static final Logger LOG = Logger.getInstance("com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableHandler");

  @Override
  public String getRefactoringName() {
    return PhpBundle.message("refactoring.introduce.variable.name");
  }

  @Override
  protected String getFeatureId() {
    return "refactoring.introduceVariable";
  }

  @Override
  @Nullable
  protected PsiElement findScope(@NotNull final PsiElement element) {
    // Takes the nearest enclosing class, file, function, method or namespace. A class being
    // nearest yields null, so an expression directly in a class body has no scope, while one
    // inside a method finds the method first and is accepted.
    PsiNamedElement scope = PsiTreeUtil.getParentOfType(element, PhpClass.class, PhpFile.class, Function.class, Method.class, PhpNamespace.class);
    if (scope instanceof PhpClass) return null;
    return scope;
  }

  @Override
  protected boolean isSupportedExpression(@NotNull PsiElement expression) {
    // A key-value array element is rejected; every other expression kind is accepted by this
    // check.
    if (PhpPsiUtil.isOfType(expression, PhpElementTypes.HASH_ARRAY_ELEMENT)) {
      return false;
    }
    return true;
  }

  @Override
  protected boolean isSupportedScope(@NotNull PsiElement scope, @NotNull PsiElement expression) {
    return true;
  }

  @Override
  protected boolean isSupportedContext(@NotNull PsiElement context, @NotNull PsiElement logicalExpression, @NotNull PsiElement physicalExpression) {
    // Parameter defaults are refused; a constant context is accepted only when
    // PhpWorkaroundUtil.isDefine accepts it, and any other context passes.
    if (context instanceof Parameter) return false;
    if (context instanceof Constant) {
      return PhpWorkaroundUtil.isDefine((Constant)context);
    }
    return true;
  }

  @Override
  protected MultiMap<PsiElement, PsiElement> getOccurrences(@NotNull PsiElement scope,
                                                            @NotNull PsiElement sample,
                                                            boolean physical,
                                                            @NotNull PsiElement sampleContext,
                                                            @NotNull TextRange elementRange,
                                                            @NotNull PhpIntroduceContext introduceContext) {
    // The override rejects classes, functions and fields as contexts for the collector and accepts
    // every other element.
    OccurrencesCollector collector = new OccurrencesCollector(scope, sample, physical, sampleContext, elementRange) {
      @Override
      protected boolean processContext(PsiElement element) {
        if (element instanceof PhpClass || element instanceof Function || element instanceof Field) return false;
        return true;
      }
    };
    return collector.getOccurrences();
  }

  @Override
  @NotNull
  protected PhpIntroduceVariablePresenter getPresenter(PhpIntroduceContext introduceContext) {
    return new PhpIntroduceVariablePresenter(new PhpIntroduceVariableDialog(introduceContext.getProject()), this, introduceContext);
  }

  @NotNull
  private static PsiElement getVariableDeclaration(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    // For name "total" and declaration text "$a + $b" this builds "$total=$a + $b;\n", which the
    // factory parses into a statement that doRefactoring later inserts or uses as a replacement.
    final StringBuilder assignBuilder = new StringBuilder();
    assignBuilder.append("$").
      append(settings.getName()).
      append("=").
      append(introduceContext.getElementDeclarationText()).
      append(";").
      append("\n");
    return PhpPsiElementFactory.createStatement(introduceContext.getProject(), assignBuilder.toString());
  }

  @NotNull
  private static PsiElement getNewExpressionForOccurrences(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    return PhpPsiElementFactory.createVariable(introduceContext.getProject(), settings.getName(), true);
  }

  @SuppressWarnings({"UnusedDeclaration"})
  @NotNull
  public static PsiElement getNewExpressionForOriginalElement(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    // A whole physical selection, or a new expression, becomes the bare variable. A selection that
    // is only part of a binary expression, string or heredoc is spliced into that element instead,
    // and a string gets either "$name" embedded or a concatenation depending on the embed setting.
    if ((introduceContext.isPhysical())||(introduceContext.getPhysicalElement() instanceof NewExpression)) {
      return getNewExpressionForOccurrences(introduceContext, settings);
    }
    else if (introduceContext.getPhysicalElement() instanceof BinaryExpression) {
      return insertIntoBinaryExpression((BinaryExpression)introduceContext.getPhysicalElement(), introduceContext.getLogicalElementRange(), "$"+settings.getName());
    }
    else if (PhpPsiUtil.isOfType(introduceContext.getPhysicalElement(), PhpElementTypes.STRING)) {
      if (settings.isEmbedVariable()) {
        return insertIntoStringByEmbeding((StringLiteralExpression)introduceContext.getPhysicalElement(), introduceContext.getLogicalElementRange(), "$"+settings.getName());
      }
      else {
        return insertIntoStringByConcatenation((StringLiteralExpression)introduceContext.getPhysicalElement(), introduceContext.getLogicalElementRange(), "$"+settings.getName());
      }
    }
    else if (PhpPsiUtil.isOfType(introduceContext.getPhysicalElement(), PhpElementTypes.HEREDOC)) {
      return insertIntoHeredoc((StringLiteralExpression)introduceContext.getPhysicalElement(), introduceContext.getLogicalElementRange(), "$"+settings.getName());
    }
    assert(false);
    return null;
  }

  @NotNull
  private static PsiElement findAnchor(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    Statement anchor;
    if (settings.isReplaceAllOccurrences()) {
      // With all occurrences replaced, the anchor comes from their common parent together with the
      // original, so the declaration lands before every use.
      PsiElement[] introducedExpressions = ArrayUtil.append(introduceContext.getOccurrences(), introduceContext.getPhysicalElement());
      PsiElement commonParent = PsiTreeUtil.findCommonParent(introducedExpressions);
      anchor = getParentStatement(commonParent, false);
    }
    else {
      anchor = getParentStatement(introduceContext.getPhysicalElement(), false);
    }
    PhpPsiElement statement;
    // If that parent is a group, such as a function body holding uses in two statements, the
    // declaration must precede the first child statement that contains a use rather than the whole
    // group.
    if (anchor instanceof GroupStatement) {
      final PsiElement[] introducedExpressions = ArrayUtil.append(introduceContext.getOccurrences(), introduceContext.getPhysicalElement());
      // the first child statement that contains any of the introduced expressions
      outer:
      for (statement = anchor.getFirstPsiChild(); statement != null; statement = statement.getNextPsiSibling()) {
        for (PsiElement e : introducedExpressions) {
          if (PsiTreeUtil.isAncestor(statement, e, false)) {
            break outer;
          }
        }
      }
    } else if (anchor.getParent() instanceof GroupStatement) {
      statement = anchor;
    } else {
      statement = anchor;
    }
    return statement;
  }

  @Nullable
  private static Statement getParentStatement(@NotNull PsiElement at, boolean strict) {
    // With strict false the element itself may be returned when it is a statement; null is
    // returned if the walk reaches the top without one.
    PsiElement cur = at;
    if (strict) {
      cur = at.getParent();
    }
    while (cur != null) {
      if (cur instanceof Statement) {
        // ElseIf and Include are passed over, so the walk continues upward to an enclosing
        // statement that can take a declaration before it.
        if (!(cur instanceof ElseIf) && !(cur instanceof Include)) {
          return (Statement)cur;
        }
      }
      cur = cur.getParent();
    }
    return null;
  }

  @Nullable
  private static PsiElement isDeleteSelf(@NotNull PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    // Only when a whole physical expression is replaced alone: if it sits directly in a group, or
    // is the sole expression of a plain statement inside a group (a line like "foo();"), that node
    // is returned so the line itself becomes "$x=foo();".
    if ((introduceContext.isPhysical()) && (!settings.isReplaceAllOccurrences())) {
      final PsiElement physicalElement = introduceContext.getPhysicalElement();
      final PsiElement parent = physicalElement.getParent();
      final IElementType parentElementType = getElementType(parent);
      // The parent is checked for null first so a detached element yields no grandparent type
      // instead of failing.
      final IElementType grandParentElementType = parent == null ? null : getElementType(parent.getParent());

      if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(parentElementType)) {
        return physicalElement;
      } else if (PhpElementTypes.STATEMENT == parentElementType && PhpElementTypes.ANY_GROUP_STATEMENT.contains(grandParentElementType)) {
        return parent;
      }
    }
    return null;
  }

  @Nullable
  public static IElementType getElementType(@Nullable PsiElement element) {
    // A missing element or AST node gives null, which the group-type checks in isDeleteSelf treat
    // as not matching.
    if (element == null) {
      return null;
    }
    final ASTNode node = element.getNode();
    return node == null ? null : node.getElementType();
  }

  @Override
  protected void doRefactoring(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    // The base class work runs before any PSI change made here.
    super.doRefactoring(introduceContext, settings);
    final PsiElement deleteSelf = isDeleteSelf(introduceContext, settings);
    PsiElement declaration = getVariableDeclaration(introduceContext, settings);
    if (deleteSelf != null) {
      // On this path no anchor is searched and no other occurrences are touched, since it is only
      // taken when replace-all is off.
      deleteSelf.replace(declaration);
    }
    else {
      PsiElement newExpression = getNewExpressionForOriginalElement(introduceContext, settings);
      PsiElement anchor = findAnchor(introduceContext, settings);
      PsiElement physicalElement = introduceContext.getPhysicalElement();
      // replace returns the element now in the tree; when the anchor was the selection itself,
      // that returned element must become the anchor because the old one has left the tree.
      if (anchor == physicalElement) {
        anchor = physicalElement.replace(newExpression);
      }
      else {
        physicalElement.replace(newExpression);
      }
      // The cast holds because getVariableDeclaration builds the declaration with createStatement.
      PhpCodeEditUtil.putStatementBefore(anchor, (Statement)declaration);
      // Occurrences are replaced after the declaration is placed, so they were already used in
      // findAnchor before any of them changed.
      replaceOccurrences(introduceContext, settings, newExpression);
    }
  }

  public static void replaceOccurrences(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings, PsiElement newExpressionForOriginal) {
    if (settings.isReplaceAllOccurrences()) {
      // A physical selection was replaced by the bare variable, so that element serves again;
      // otherwise the original's replacement may be a spliced binary expression or string, so a
      // fresh variable is built for the occurrences.
      PsiElement newExpressionForOccurrences = introduceContext.isPhysical() ? newExpressionForOriginal : getNewExpressionForOccurrences(introduceContext, settings);
      for (PsiElement occurrence : introduceContext.getOccurrences()) {
        occurrence.replace(newExpressionForOccurrences);
      }
    }
  }
}

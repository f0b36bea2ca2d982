/*
 * Implements the PHP introduce-variable refactoring by supplying the base handler's hooks and the
 * code edit itself. The hooks refuse class-level scope, parameters, hash array elements and
 * constants that are not define calls, and pass class, function and field contexts to the
 * occurrence collector as rejected. doRefactoring builds an assignment statement "$name=<text>;"
 * and either puts it in place of a standalone expression statement, or replaces the selection with
 * the variable and inserts the assignment before an anchor statement. With replace-all set, it
 * then replaces the other collected occurrences too. The settings that drive each step come from
 * the presenter made by getPresenter.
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

  @Nullable
  @Override
  protected PsiElement findScope(@NotNull PsiElement element) {
    PsiNamedElement scope = PsiTreeUtil.getParentOfType(element, PhpClass.class, PhpFile.class, Function.class, Method.class,
            PhpNamespace.class);
    if (scope instanceof PhpClass) {
      return null;
    } else {
      return scope;
    }
  }

  @Override
  protected boolean isSupportedExpression(@NotNull PsiElement expression) {
    // An element of type HASH_ARRAY_ELEMENT cannot be extracted as a whole.
    return !PhpPsiUtil.isOfType(expression, PhpElementTypes.HASH_ARRAY_ELEMENT);
  }

  @Override
  protected boolean isSupportedScope(@NotNull PsiElement scope, @NotNull PsiElement expression) {
    return true;
  }

  @Override
  protected boolean isSupportedContext(@NotNull PsiElement context, @NotNull PsiElement logicalExpression,
                                       @NotNull PsiElement physicalExpression) {
    // Expressions whose context is a parameter, such as a default value, are refused.
    if (context instanceof Parameter) {
      return false;
    }
    // A constant context is accepted only when PhpWorkaroundUtil.isDefine reports it as a define
    // call.
    if (context instanceof Constant) {
      return PhpWorkaroundUtil.isDefine((Constant)context);
    }

    return true;
  }

  @Override
  protected MultiMap<PsiElement, PsiElement> getOccurrences(@NotNull PsiElement scope, @NotNull PsiElement sample, boolean isPhysical,
                         @NotNull PsiElement sampleContext, @NotNull TextRange elementRange, @NotNull PhpIntroduceContext introduceContext) {
    OccurrencesCollector collector = new OccurrencesCollector(scope, sample, isPhysical, sampleContext, elementRange) {
      @Override
      protected boolean processContext(PsiElement element) {
        // Answers false for class, function and field elements and true for all others; the
        // collector's use of this answer decides which occurrences are kept.
        if ((element instanceof PhpClass || element instanceof Function || element instanceof Field)) {
          return false;
        }
        return true;
      }
    };

    return collector.getOccurrences();
  }

  @NotNull
  @Override
  protected PhpIntroduceVariablePresenter getPresenter(PhpIntroduceContext introduceContext) {
    return new PhpIntroduceVariablePresenter(new PhpIntroduceVariableDialog(introduceContext.getProject()), this, introduceContext);
  }

  @NotNull
  private static PsiElement getVariableDeclaration(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    // For name "total" and declaration text "$a + $b" this yields "$total=$a + $b;\n", which the
    // factory parses into a statement; the name is expected to be a valid identifier already.
    StringBuilder assignBuilder = new StringBuilder();
    assignBuilder.append("$");
    assignBuilder.append(settings.getName());
    assignBuilder.append("=");
    assignBuilder.append(introduceContext.getElementDeclarationText());
    assignBuilder.append(";");
    assignBuilder.append("\n");
    PsiElement statement = PhpPsiElementFactory.createStatement(introduceContext.getProject(), assignBuilder.toString());
    return statement;
  }

  @NotNull
  private static PsiElement getNewExpressionForOccurrences(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    final Variable variable = PhpPsiElementFactory.createVariable(introduceContext.getProject(), settings.getName(), true);
    return variable;
  }

  @NotNull
  public static PsiElement getNewExpressionForOriginalElement(PhpIntroduceContext introduceContext,
                                                              PhpIntroduceVariableSettings settings) {
    // A physical selection or a new expression is replaced whole by the plain variable; the other
    // branches handle a selection that covers only part of a binary expression, string or heredoc,
    // and splice "$name" into that logical range.
    if (introduceContext.isPhysical() || introduceContext.getPhysicalElement() instanceof NewExpression) {
      final PsiElement newExpressionForOccurrences = getNewExpressionForOccurrences(introduceContext, settings);
      return newExpressionForOccurrences;
    }
    if (introduceContext.getPhysicalElement() instanceof BinaryExpression) {
      PhpPsiElement expr = insertIntoBinaryExpression((BinaryExpression)introduceContext.getPhysicalElement(),
              introduceContext.getLogicalElementRange(),
              "$" + settings.getName());
      return expr;
    }
    if (PhpPsiUtil.isOfType(introduceContext.getPhysicalElement(), PhpElementTypes.STRING)) {
      // Embedding puts the variable inside the string literal itself, while the other branch
      // splits the string and joins the variable in by concatenation.
      if (settings.isEmbedVariable()) {
        PhpPsiElement
          expr = insertIntoStringByEmbeding((StringLiteralExpression) introduceContext.getPhysicalElement(),
                                          introduceContext.getLogicalElementRange(), "$" + settings.getName());
        return expr;
      } else {
        PhpPsiElement
          expr = insertIntoStringByConcatenation((StringLiteralExpression) introduceContext.getPhysicalElement(),
                                          introduceContext.getLogicalElementRange(), "$" + settings.getName());
        return expr;
      }
    }
    if (PhpPsiUtil.isOfType(introduceContext.getPhysicalElement(), PhpElementTypes.HEREDOC)) {
      PhpPsiElement
                expr = insertIntoHeredoc((StringLiteralExpression)introduceContext.getPhysicalElement(),
                                         introduceContext.getLogicalElementRange(), "$" + settings.getName());
            return expr;
    }
    // Physical elements of any other kind are not expected to reach this point.
    assert false;
    return null;
  }

  @NotNull
  private static PsiElement findAnchor(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    PsiElement anchor;
    Statement anchorStatement;
    // With replace-all, the statement enclosing the common parent of every occurrence plus the
    // selection is used, so the assignment lands before all uses; otherwise only the selection's
    // statement counts.
    if (settings.isReplaceAllOccurrences()) {
      PsiElement[] introducedExpressions = ArrayUtil.append(introduceContext.getOccurrences(), introduceContext.getPhysicalElement());
      PsiElement commonParent = PsiTreeUtil.findCommonParent(introducedExpressions);
      anchorStatement = getParentStatement(commonParent, false);
    } else {
      anchorStatement = getParentStatement(introduceContext.getPhysicalElement(), false);
    }
    // If that statement is a group, for example a function body holding occurrences in two
    // different statements, the first child of the group that contains any introduced expression
    // becomes the anchor. If no child contains one, the anchor is null.
    if (anchorStatement instanceof GroupStatement) {
      PsiElement[] introducedExpressions = ArrayUtil.append(introduceContext.getOccurrences(), introduceContext.getPhysicalElement());
      // the anchor is the first child of the group that contains any of the introduced expressions
      for (PhpPsiElement child = anchorStatement.getFirstPsiChild(); child != null; child = child.getNextPsiSibling()) {
        for (PsiElement curExpression : introducedExpressions) {
          if (PsiTreeUtil.isAncestor(child, curExpression, false)) {
            anchor = child;
            return anchor;
          }
        }
      }
      anchor = null;
    } else if (anchorStatement.getParent() instanceof GroupStatement) {
      anchor = anchorStatement;
    } else {
      anchor = anchorStatement;
    }
    return anchor;
  }

  @Nullable
  private static Statement getParentStatement(@NotNull PsiElement element, boolean strict) {
    PsiElement curElement;
    if (strict) {
      curElement = element.getParent();
    } else {
      curElement = element;
    }

    while (curElement != null) {
      if (curElement instanceof Statement && !(curElement instanceof ElseIf) && !(curElement instanceof Include)) {
        return (Statement) curElement;
      }
      curElement = curElement.getParent();
    }
    return null;
  }

  @Nullable
  private static PsiElement isDeleteSelf(@NotNull PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    if (!introduceContext.isPhysical() || settings.isReplaceAllOccurrences()) {
      return null;
    }

    PsiElement anchor = introduceContext.getPhysicalElement();
    PsiElement parent = anchor.getParent();
    IElementType parentNodeType = getElementType(parent);
    IElementType grandParentNodeType = getElementType(parent.getParent());
    if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(parentNodeType)) {
      return anchor;
    } else if (PhpElementTypes.STATEMENT == parentNodeType && PhpElementTypes.ANY_GROUP_STATEMENT.contains(grandParentNodeType)) {
      return parent;
    }
    return null;
  }

  @Nullable
  public static IElementType getElementType(@Nullable PsiElement element) {
    if (element == null) return null;
    ASTNode node = element.getNode();
    return node == null ? null : node.getElementType();
  }

  @Override
  protected void doRefactoring(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    super.doRefactoring(introduceContext, settings);
    // Computed before any edit, because it inspects the selection's original parents.
    PsiElement deleteSelf = isDeleteSelf(introduceContext, settings);
    PsiElement assignStatement = getVariableDeclaration(introduceContext, settings);

    if (deleteSelf != null) {
      deleteSelf.replace(assignStatement);
    } else {
      // Both the replacement expression and the anchor are worked out while the selected element
      // is still in the tree, since findAnchor starts from its position.
      PsiElement expressionForOriginalElement = getNewExpressionForOriginalElement(introduceContext, settings);
      PsiElement anchor = findAnchor(introduceContext, settings);
      PsiElement physicalElement = introduceContext.getPhysicalElement();
      // When the anchor is the selected element itself, the element returned by replace takes its
      // place as the anchor, because the old element no longer sits in the tree.
      if (anchor == physicalElement) {
        anchor = physicalElement.replace(expressionForOriginalElement);
      } else {
        physicalElement.replace(expressionForOriginalElement);
      }
      PhpCodeEditUtil.putStatementBefore(anchor, (Statement) assignStatement);

      // Remaining occurrences are handled last, after the assignment is in place.
      replaceOccurrences(introduceContext, settings, expressionForOriginalElement);
    }
  }

  public static void replaceOccurrences(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings,
                                        PsiElement expressionForOriginalElement) {
    if (settings.isReplaceAllOccurrences()) {
      PsiElement expressionForOccurrences;
      // In the physical case the expression built for the selection is already the plain variable
      // and is reused; otherwise the selection received spliced string or binary text, so a plain
      // variable is created for the occurrences.
      if (introduceContext.isPhysical()) {
        expressionForOccurrences = expressionForOriginalElement;
      } else {
        expressionForOccurrences = getNewExpressionForOccurrences(introduceContext, settings);
      }
      for (PsiElement occurrence : introduceContext.getOccurrences()) {
        occurrence.replace(expressionForOccurrences);
      }
    }
  }

}

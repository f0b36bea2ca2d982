/*
 * Carries out the PHP introduce-variable refactoring on a selected expression. It builds the
 * statement "$name=expression;" and then takes one of two paths. If the whole expression stands
 * alone as a statement in a block, the declaration replaces it. Otherwise the selection is
 * replaced by the variable, or the variable is spliced into an enclosing string, heredoc or binary
 * expression when only part of it was chosen. The declaration then goes before an anchor
 * statement, and other occurrences are replaced if requested. The scope is the nearest function,
 * method, file or namespace, but never a class, and a dialog presenter is used whenever embedding
 * is allowed.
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
import com.jetbrains.php.lang.psi.elements.PhpDefine;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.refactoring.PhpRefactoringUtil;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceBaseHandler;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;
import com.jetbrains.php.refactoring.introduce.inplace.PhpInplaceIntroduceFacade;
import com.jetbrains.php.refactoring.introduce.inplace.PhpVariableInplaceIntroduceFacade;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpIntroduceVariableHandler
  extends PhpIntroduceBaseHandler<PhpIntroduceVariableSettings, PhpIntroduceVariablePresenter> {
  protected static final Logger LOG = Logger.getInstance("#com.jetbrains.php.refactoring.introduce.introduceVariable.PhpIntroduceVariableHandler");

  @NotNull
  private static Statement getVariableDeclaration(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    // Builds the text and parses it as a statement, e.g. name "total" and expression "$a + $b"
    // give "$total=$a + $b;\n".
    StringBuilder assignBuilder = new StringBuilder();
    assignBuilder.append("$");
    assignBuilder.append(settings.getName());
    assignBuilder.append("=");
    assignBuilder.append(introduceContext.getElementDeclarationText());
    assignBuilder.append(";");
    assignBuilder.append("\n");
    return PhpPsiElementFactory.createStatement(introduceContext.getProject(), assignBuilder.toString());
  }

  @NotNull
  private static PsiElement getNewExpressionForOccurrences(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    // A variable reference with the settings name, used wherever an occurrence is replaced as a
    // whole.
    Variable variable = PhpPsiElementFactory.createVariable(introduceContext.getProject(), settings.getName(), true);
    return variable;
  }

  @NotNull
  public static PsiElement getNewExpressionForOriginalElement(PhpIntroduceContext introduceContext,
                                                               PhpIntroduceVariableSettings settings) {
    // A whole-element selection, or a new expression, is replaced outright by the variable; the
    // other branches handle a selection covering only a range inside a larger element, splicing
    // "$name" into that range.
    if (introduceContext.isPhysical() || introduceContext.getPhysicalElement() instanceof NewExpression) {
      return getNewExpressionForOccurrences(introduceContext, settings);
    }
    else if (introduceContext.getPhysicalElement() instanceof BinaryExpression) {
      return insertIntoBinaryExpression((BinaryExpression)introduceContext.getPhysicalElement(),
                                        introduceContext.getLogicalElementRange(),
                                        "$" + settings.getName());
    }
    else if (PhpPsiUtil.isOfType(introduceContext.getPhysicalElement(), PhpElementTypes.STRING)) {
      // The dialog's radio choice decides whether the variable is embedded in the string text or
      // joined to it by concatenation.
      if (settings.isEmbedVariable()) {
        return insertIntoStringByEmbeding((StringLiteralExpression)introduceContext.getPhysicalElement(),
                                          introduceContext.getLogicalElementRange(), "$" + settings.getName());
      }
      else {
        return insertIntoStringByConcatenation((StringLiteralExpression)introduceContext.getPhysicalElement(),
                                               introduceContext.getLogicalElementRange(), "$" + settings.getName());
      }
    }
    else if (PhpPsiUtil.isOfType(introduceContext.getPhysicalElement(), PhpElementTypes.HEREDOC)) {
      return insertIntoHeredoc((StringLiteralExpression)introduceContext.getPhysicalElement(),
                               introduceContext.getLogicalElementRange(), "$" + settings.getName());
    }

    assert false;
    return null;
  }

  @Nullable
  private static Statement getParentStatement(@NotNull PsiElement element, boolean allowAssignment) {
    // With allowAssignment true the element itself may be returned when it is a statement;
    // otherwise the search starts at its parent. ElseIf and Include are skipped although they are
    // statements, so the walk goes on to the statement around them.
    PsiElement curElement = allowAssignment ? element : element.getParent();
    while ((curElement != null)) {
      if (curElement instanceof Statement && !(curElement instanceof ElseIf) && !(curElement instanceof Include)) {
        return (Statement)curElement;
      }
      curElement = curElement.getParent();
    }
    return null;
  }

  /**
   * Returns the element to replace with the declaration when the expression stands alone as a statement, otherwise null.
   */
  @Nullable
  private static PsiElement isDeleteSelf(@NotNull PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    // Applies only when the whole expression is selected and only the one occurrence is replaced.
    // If the expression sits directly in a block it is replaced itself; if it is wrapped in a
    // STATEMENT inside a block, the wrapper is replaced. For example, the line "foo();" becomes
    // "$x=foo();".
    if (introduceContext.isPhysical() && !settings.isReplaceAllOccurrences()) {
      PsiElement anchor = introduceContext.getPhysicalElement();
      PsiElement parent = anchor.getParent();
      IElementType parentNodeType = getElementType(parent);
      IElementType grandParentNodeType = parent == null ? null : getElementType(parent.getParent());
      if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(parentNodeType)) {
        return anchor;
      }
      else if (PhpElementTypes.STATEMENT == parentNodeType && PhpElementTypes.ANY_GROUP_STATEMENT.contains(grandParentNodeType)) {
        return parent;
      }
    }
    return null;
  }

  @Nullable
  public static IElementType getElementType(@Nullable PsiElement element) {
    if (element == null) {
      return null;
    }
    final ASTNode node = element.getNode();
    // Also yields null for an element without an AST node.
    return node == null ? null : node.getElementType();
  }

  public static void replaceOccurrences(PhpIntroduceContext introduceContext,
                                         PhpIntroduceVariableSettings settings,
                                         PsiElement expressionForOriginalElement) {
    // Without replace-all nothing changes here. For a whole-element selection the occurrences get
    // the same expression as the original; for a sub-range selection they get a plain variable
    // instead of the spliced string.
    if (settings.isReplaceAllOccurrences()) {
      PsiElement expressionForOccurrences;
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

  public String getRefactoringName() {
    return PhpBundle.message("refactoring.extract.variable.name");
  }

  @Override
  protected String getFeatureId() {
    return "refactoring.introduceVariable";
  }

  @Nullable
  @Override
  protected PsiElement findScope(@NotNull PsiElement elementAt) {
    // Takes the nearest enclosing class, file, function, method or namespace; a class answers
    // null, so an expression whose closest such parent is a class body gets no scope.
    final PsiNamedElement scope = (PsiNamedElement) PsiTreeUtil.getParentOfType(elementAt, PhpClass.class, PhpFile.class, Function.class,
                                                                               Method.class, PhpNamespace.class);
    if (scope instanceof PhpClass) {
      return null;
    }
    return scope;
  }

  @Override
  protected boolean isSupportedExpression(@NotNull PsiElement expression) {
    // Hash array elements are the only expressions rejected here.
    return !PhpPsiUtil.isOfType(expression, PhpElementTypes.HASH_ARRAY_ELEMENT);
  }

  @Override
  protected boolean isSupportedScope(@NotNull PsiElement scope, @NotNull PsiElement expression) {
    return true;
  }

  @Override
  protected boolean isSupportedContext(@NotNull PsiElement context,
                                       @NotNull PsiElement logicalExpression,
                                       @NotNull PsiElement physicalExpression) {
    // Parameters are rejected, and among constants only those of the PhpDefine form are accepted.
    if (context instanceof Parameter) {
      return false;
    }
    else if (context instanceof Constant) {
      return context instanceof PhpDefine;
    }
    return true;
  }

  @Override
  protected MultiMap<PsiElement, PsiElement> getOccurrences(@NotNull PsiElement scope,
                                                            @NotNull PsiElement sample,
                                                            boolean physical,
                                                            @NotNull PsiElement sampleContext,
                                                            @NotNull TextRange elementRange,
                                                            @NotNull PhpIntroduceContext viewOnly) {
    OccurrencesCollector collector = new OccurrencesCollector(scope, sample, physical, sampleContext, elementRange) {
      @Override
      protected boolean processContext(PsiElement context) {
        // Classes, functions and fields answer false to the collector; every other context answers
        // true.
        if (context instanceof PhpClass || context instanceof Function || context instanceof Field) {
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
    // Each presenter gets a new dialog, which is the one offering the embedding choice.
    return new PhpIntroduceVariablePresenter(new PhpIntroduceVariableDialog(introduceContext.getProject()), this, introduceContext);
  }

  @Nullable
  private PsiElement findAnchor(PhpIntroduceContext introduceContext,
                                PhpIntroduceVariableSettings settings) {
    Statement commonStatement ;
    // With replace-all, the anchor is the nearest statement around the common parent of every
    // occurrence plus the selection; otherwise it is the nearest statement around the selection
    // alone.
    if (settings.isReplaceAllOccurrences()) {
      PsiElement[] introducedExpressions = ArrayUtil.append(introduceContext.getOccurrences(), introduceContext.getPhysicalElement());
      commonStatement = getParentStatement(PsiTreeUtil.findCommonParent(introducedExpressions), true);
    }
    else {
      commonStatement = getParentStatement(introduceContext.getPhysicalElement(), true);
    }
    // For a block, the anchor becomes the first child statement holding any of the expressions, so
    // the declaration precedes the earliest use. With uses in the block's third and fifth
    // statements, the third is returned.
    if (commonStatement instanceof GroupStatement) {
      PsiElement[] introducedExpressions = ArrayUtil.append(introduceContext.getOccurrences(), introduceContext.getPhysicalElement());
      PhpPsiElement statementChild = commonStatement.getFirstPsiChild();
      while (statementChild != null) {
        for (PsiElement curExpression : introducedExpressions) {
          if (PsiTreeUtil.isAncestor(statementChild, curExpression, false)) {
            return statementChild;
          }
        }
        statementChild = statementChild.getNextPsiSibling();
      }
      // Reached only when no child matched, so null is returned and doRefactoring shows its error
      // hint.
      return statementChild;
    }
    else {
      return commonStatement;
    }
  }

  protected PsiElement doRefactoring(PhpIntroduceContext introduceContext,
                                     PhpIntroduceVariableSettings settings) {
    super.doRefactoring(introduceContext, settings);
    // Checked before any tree change, since it inspects the selection's current parents.
    PsiElement deleteSelf = isDeleteSelf(introduceContext, settings);
    // Built before the tree is modified.
    Statement assignStatement = getVariableDeclaration(introduceContext, settings);
    if (deleteSelf != null) {
      // The standalone statement becomes the declaration; no separate insertion or occurrence
      // replacement follows.
      return deleteSelf.replace(assignStatement);
    }
    else {
      PsiElement expressionForOriginalElement = getNewExpressionForOriginalElement(introduceContext, settings);
      PsiElement anchor = findAnchor(introduceContext, settings);
      if (anchor != null) {
        PsiElement physicalElement = introduceContext.getPhysicalElement();
        if (anchor == physicalElement) {
          // When the anchor is the selection itself, the replacement result becomes the anchor,
          // because the old element has left the tree.
          anchor = physicalElement.replace(expressionForOriginalElement);
        }
        else {
          physicalElement.replace(expressionForOriginalElement);
        }
        // The declaration is inserted before the anchor first, then the remaining occurrences are
        // replaced, and the inserted statement is returned.
        Statement result = PhpCodeEditUtil.putStatementBefore(anchor, assignStatement);
        replaceOccurrences(introduceContext, settings, expressionForOriginalElement);
        return result;
      }
      else {
        showErrorHint(introduceContext.getProject(),
                      introduceContext.getEditor(),
                      PhpBundle.message("refactoring.common.not.supported.expression.in.scope", getRefactoringName()));
      }
      return null;
    }
  }

  @Nullable
  @Override
  protected PhpInplaceIntroduceFacade<PhpIntroduceVariableSettings> getInplaceIntroducer(@NotNull PhpIntroduceContext introduceContext) {
    // When embedding is allowed no in-place introducer is returned; in every other case the
    // variable in-place facade is used.
    if (PhpRefactoringUtil.isEmbedVariableAllowed(introduceContext)) {
      return null;
    }
    return new PhpVariableInplaceIntroduceFacade(introduceContext);
  }
}

/*
 * Implements the PHP "introduce variable" refactoring. The scope is the nearest enclosing file,
 * function, method or namespace, and the refactoring is refused inside a class body. The checks
 * reject parameters and non-define constants, and the occurrence collector skips nested classes,
 * functions and fields. doRefactoring builds the statement `$name=<expression>;` from the selected
 * logical expression. It then either replaces a selection that is already a whole statement, or
 * replaces the selection with the variable, inserts the assignment before an anchor statement and,
 * if requested, replaces every other occurrence. The settings it reads come from the presenter
 * that getPresenter creates.
 */
package com.jetbrains.php.refactoring.introduce.introduceVariable;

import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiNamedElement;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpWorkaroundUtil;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.ElseIf;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Include;
import com.jetbrains.php.lang.psi.elements.Method;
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

public class PhpIntroduceVariableHandler
    extends PhpIntroduceBaseHandler<PhpIntroduceVariableSettings, PhpIntroduceVariablePresenter> {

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
    // getParentOfType returns the nearest ancestor of any listed type, so code in a method body
    // yields the Method, while a field initializer or class constant yields the PhpClass and is
    // refused below.
    PsiNamedElement scope = PsiTreeUtil.getParentOfType(element, PhpClass.class, PhpFile.class, Function.class, Method.class, PhpNamespace.class);
    // introducing into a class scope is not allowed
    if (scope instanceof PhpClass){
      return null;
    }
    return scope;
  }

  @Override
  protected boolean isSupportedExpression(@NotNull PsiElement expression) {
    // Every expression and scope is accepted here; the real limits come from findScope and
    // isSupportedContext.
    return true;
  }

  @Override
  protected boolean isSupportedScope(@NotNull PsiElement scope, @NotNull PsiElement expression) {
    return true;
  }

  @Override
  protected boolean isSupportedContext(@NotNull PsiElement context, @NotNull PsiElement logicalExpression,
                                       @NotNull PsiElement physicalExpression) {
    // Nothing inside a parameter declaration, such as a default value, can be replaced by a local
    // variable.
    if (context instanceof Parameter) {
      return false;
    }
    if (context instanceof Constant) {
      // A constant context passes only when PhpWorkaroundUtil.isDefine accepts it; any other
      // constant declaration is rejected.
      return PhpWorkaroundUtil.isDefine((Constant)context);
    }
    return true;
  }

  @Override
  protected OccurrencesCollector getOccurrencesCollector(@NotNull PsiElement scope, @NotNull PsiElement sample, boolean isPhysical,
                                                         @NotNull PsiElement sampleContext, @NotNull TextRange elementRange) {
    return new OccurrencesCollector(scope, sample, isPhysical, sampleContext, elementRange) {
      @Override
      protected boolean processContext(PsiElement element) {
        // A local variable made in the current scope is not visible inside a nested function or
        // class body and cannot be used in a field declaration, so these three element kinds
        // return false and all others true.
        if (element instanceof PhpClass || element instanceof Function || element instanceof Field) {
          return false;
        }
        return true;
      }
    };
  }

  @NotNull
  @Override
  protected PhpIntroduceVariablePresenter getPresenter(PhpIntroduceContext introduceContext) {
    // The dialog, this handler and the context are wired together; the presenter then serves as
    // the settings source for doRefactoring.
    final PhpIntroduceVariablePresenter presenter =
      new PhpIntroduceVariablePresenter(new PhpIntroduceVariableDialog(introduceContext.getProject()), this, introduceContext);
    return presenter;
  }

  @NotNull
  private static PsiElement getVariableDeclaration(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    // The logical element's text is used verbatim, so name "total" with selection "$a + $b" gives
    // "$total=$a + $b;\n", which is parsed into a Statement.
    StringBuilder assignBuilder = new StringBuilder();
    assignBuilder.append("$");
    assignBuilder.append(settings.getName());
    assignBuilder.append("=");

    PsiElement logicalElement = introduceContext.getLogicalElement();
    assignBuilder.append(logicalElement.getText());
    assignBuilder.append(";");
    assignBuilder.append("\n");
    final Statement statement = PhpPsiElementFactory.createStatement(introduceContext.getProject(), assignBuilder.toString());
    return statement;
  }

  @NotNull
  private static PsiElement getNewExpressionForOccurrences(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    // One `$name` variable expression, used as the replacement for the selection and for other
    // occurrences.
    Variable newExpression = PhpPsiElementFactory.createVariable(introduceContext.getProject(), settings.getName(), true);
    return newExpression;
  }

  @NotNull
  private static PsiElement getNewExpressionForOriginalElement(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    // Physical selections become a plain variable; a partial selection inside a binary expression,
    // plain string or heredoc is rewritten so that only the logical range becomes `$name`.
    if (introduceContext.isPhysical()) {
      PsiElement newExpressionForOccurrences = getNewExpressionForOccurrences(introduceContext, settings);
      if (newExpressionForOccurrences != null) {
        return newExpressionForOccurrences;
      }
    }
    else if (introduceContext.getPhysicalElement() instanceof BinaryExpression) {
      PhpPsiElement expression = insertIntoBinaryExpression((BinaryExpression)introduceContext.getPhysicalElement(),
                                                            introduceContext.getLogicalElementRange(), "$" + settings.getName());
      if (expression != null) {
        return expression;
      }
    }
    // different string types
    else if (introduceContext.getPhysicalElement().getNode().getElementType().equals(PhpElementTypes.STRING)) {
      // Embedding writes the variable inside the string text; otherwise the string is split and
      // joined to the variable by concatenation.
      if (settings.isEmbedVariable()) {
        PhpPsiElement expression = insertIntoStringByEmbeding(
          (StringLiteralExpression)introduceContext.getPhysicalElement(),
          introduceContext.getLogicalElementRange(),
          "$" + settings.getName());

        if (expression != null) {
          return expression;
        }
      }
      else {
        PhpPsiElement expression = insertIntoStringByConcatenation(
          (StringLiteralExpression)introduceContext.getPhysicalElement(),
          introduceContext.getLogicalElementRange(),
          "$" + settings.getName());
        if (expression != null) {
          return expression;
        }
      }
    }
    else if (introduceContext.getPhysicalElement().getNode().getElementType().equals(PhpElementTypes.HEREDOC)) {
      PhpPsiElement expression = insertIntoHeredoc((StringLiteralExpression)introduceContext.getPhysicalElement(),
                                                   introduceContext.getLogicalElementRange(), "$" + settings.getName());
      if (expression != null) {
        return expression;
      }
    }
    else {
      assert false;
    }
    return null;
  }

  @NotNull
  private static PsiElement findAnchor(PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    Statement commonStatement;
    // When all occurrences are replaced, the anchor must come before every one of them, so the
    // search starts from the common parent of all occurrences plus the selection.
    if (settings.isReplaceAllOccurrences()) {
      PsiElement[] introducedExpressions = ArrayUtil.append(introduceContext.getOccurrences(), introduceContext.getPhysicalElement());
      commonStatement =
        getParentStatement(PsiTreeUtil.findCommonParent(introducedExpressions), false);
    }
    else {
      commonStatement = getParentStatement(introduceContext.getPhysicalElement(), false);
    }
    PhpPsiElement anchor;
    // In a block, the anchor is the first direct child that contains any replaced expression, so
    // the variable is assigned before its first use; with children s1, s2 (uses it), s3 (uses it)
    // the anchor is s2.
    if (commonStatement instanceof GroupStatement) {
      PsiElement[] introducedExpressions = ArrayUtil.append(introduceContext.getOccurrences(), introduceContext.getPhysicalElement());
      for (anchor = commonStatement.getFirstPsiChild(); anchor != null; anchor = anchor.getNextPsiSibling()) {
        boolean found = false;
        for (PsiElement curExpression : introducedExpressions) {
          if (PsiTreeUtil.isAncestor(anchor, curExpression, false)) {
            found = true;
            break;
          }
        }
        if (found) break;
      }
    }
    else if (commonStatement.getParent() instanceof GroupStatement) {
      anchor = commonStatement;
    }
    else {
      anchor = commonStatement;
    }
    PsiElement element = anchor;
    return element;
  }

  @Nullable
  private static Statement getParentStatement(@NotNull PsiElement element, boolean strict) {
    // With strict set the element itself is skipped even if it is a statement; doRefactoring
    // always passes false here.
    PsiElement curElement = strict ? element.getParent() : element;
    while (curElement != null) {
      // ElseIf and Include are passed over so the search goes on to their enclosing statement; a
      // statement cannot be placed between an if and its elseif.
      if (curElement instanceof Statement && !(curElement instanceof ElseIf) && !(curElement instanceof Include)) {
        return (Statement)curElement;
      }
      curElement = curElement.getParent();
    }
    return null;
  }

  @Nullable
  private static PsiElement isDeleteSelf(@NotNull PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    // Only a physical, single-occurrence selection can stand as a whole statement; replacing all
    // occurrences always takes the insert-before path.
    if (introduceContext.isPhysical() && !settings.isReplaceAllOccurrences()) {
      PsiElement anchor = introduceContext.getPhysicalElement();
      PsiElement parent = anchor.getParent();
      IElementType parentNodeType = parent.getNode().getElementType();
      PsiElement grandParent = parent.getParent();
      IElementType grandParentNodeType = grandParent.getNode().getElementType();

      // A selection directly in a block, or wrapped in a plain STATEMENT inside a block, is a full
      // statement such as `foo();`; that node is replaced by `$name=foo();` rather than leaving a
      // bare `$name;` behind.
      if (PhpElementTypes.ANY_GROUP_STATEMENT.contains(parentNodeType)) {
        return anchor;
      }
      else if (PhpElementTypes.STATEMENT == parentNodeType && PhpElementTypes.ANY_GROUP_STATEMENT.contains(grandParentNodeType)) {
        return parent;
      }
    }
    return null;
  }

  @Override
  protected void doRefactoring(final PhpIntroduceContext introduceContext, PhpIntroduceVariableSettings settings) {
    super.doRefactoring(introduceContext, settings);

    PsiElement deleteSelf = isDeleteSelf(introduceContext, settings);
    // The assignment is built before any replacement because it reads the logical element's text,
    // which the replacements below remove from the tree.
    PsiElement assignStatement = getVariableDeclaration(introduceContext, settings);
    if (deleteSelf != null) {
      deleteSelf.replace(assignStatement);
    }
    else {
      PsiElement expressionForOriginalElement = getNewExpressionForOriginalElement(introduceContext, settings);

      // The anchor is found while the selection and occurrences are still in the tree, since
      // findAnchor walks their ancestors.
      PsiElement anchor = findAnchor(introduceContext, settings);
      if (anchor == introduceContext.getPhysicalElement()) {
        // If the selection itself is the anchor, the element returned by replace becomes the
        // anchor, because the old node is no longer in the tree.
        anchor = introduceContext.getPhysicalElement().replace(expressionForOriginalElement);
      }
      else {
        introduceContext.getPhysicalElement().replace(expressionForOriginalElement);
      }
      // The assignment is inserted only after the selection is replaced, so the anchor is a live
      // node.
      PhpCodeEditUtil.putStatementBefore(anchor, (Statement)assignStatement);

      if (settings.isReplaceAllOccurrences()) {
        PsiElement expressionForOccurrences;
        // In the physical case the selection already received a plain variable, so that expression
        // is reused; otherwise it was a rewritten binary or string expression, and a fresh
        // variable is made for the occurrences.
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

}

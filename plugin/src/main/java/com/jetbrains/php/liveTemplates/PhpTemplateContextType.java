/*
 * Decides where PHP live templates may expand by classifying the PSI element at the caret. The
 * public isInContext(file, offset) first requires the language at the offset to be PHP or a kind
 * of it, steps back one character when the caret sits on whitespace, and then passes the element
 * to the abstract per-kind check that each nested subclass implements. Private static helpers walk
 * up the parents to tell whether the element lies in a string, comment, parameter, field
 * reference, expression or statement, and the subclasses combine them. The class-member kinds
 * share a base that requires the element to be a direct child of a class body.
 */
package com.jetbrains.php.liveTemplates;

import com.intellij.codeInsight.template.TemplateContextType;
import com.intellij.openapi.fileTypes.SyntaxHighlighter;
import com.intellij.openapi.util.Conditions;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.util.PsiUtilCore;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.highlighter.PhpFileSyntaxHighlighter;
import com.jetbrains.php.lang.lexer.PhpCodeFragmentLexer;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public abstract class PhpTemplateContextType extends TemplateContextType {
  protected PhpTemplateContextType(@NotNull @Nls final String presentableName) {
    super(presentableName);
  }

  /**
   * Entry point for a file and caret offset. For text like "foo |", findElementAt lands on the
   * whitespace, so the token just before the caret is used instead. The offset > 0 guard avoids
   * asking for offset -1.
   */
  public boolean isInContext(@NotNull final PsiFile file, final int offset) {
    if (PsiUtilCore.getLanguageAtOffset(file, offset).isKindOf(PhpLanguage.INSTANCE)) {
      PsiElement element = file.findElementAt(offset);

      if (element instanceof PsiWhiteSpace && offset > 0) {
        element = file.findElementAt(offset - 1);
      }

      // findElementAt can return null, for example at the end of the file, and then no context
      // matches.
      return element != null && isInContext(element);
    }

    return false;
  }

  /**
   * Per-kind rule applied to the resolved element; only reached for PHP-language offsets.
   */
  protected abstract boolean isInContext(@NotNull final PsiElement element);

  @NotNull
  @Override
  public SyntaxHighlighter createHighlighter() {
    return new PhpFileSyntaxHighlighter(new PhpCodeFragmentLexer(true, null));
  }

  /**
   * Any enclosing string literal counts, with no stop condition, so text nested deep inside a
   * string still matches.
   */
  private static boolean isStringLiteral(@NotNull final PsiElement element) {
    return PhpPsiUtil.getParentOfClass(element, StringLiteralExpression.class) != null;
  }

  private static boolean isComment(@NotNull final PsiElement element) {
    return PhpPsiUtil.getParentByCondition(element, false, PhpPsiUtil.PSI_COMMENT_INSTANCEOF) != null;
  }

  /**
   * Looks for an enclosing Parameter without crossing a Statement, then checks that this parameter
   * belongs to a Function, again not crossing a Statement. This lets the expression context reject
   * default values in signatures.
   */
  private static boolean isFunctionParameter(@NotNull final PsiElement element) {
    final PsiElement parameter = PhpPsiUtil.getParentByCondition(element, Parameter.INSTANCEOF, Statement.INSTANCEOF);
    return PhpPsiUtil.getParentByCondition(parameter, Function.INSTANCEOF, Statement.INSTANCEOF) != null;
  }

  private static boolean isFieldReference(@NotNull final PsiElement element) {
    return PhpPsiUtil.getParentByCondition(element, FieldReference.INSTANCEOF, Statement.INSTANCEOF) != null;
  }

  private static boolean isExpression(@NotNull final PsiElement element) {
    return PhpPsiUtil.getParentByCondition(element, PhpExpression.INSTANCEOF, Statement.INSTANCEOF) != null;
  }

  /**
   * Finds the nearest Statement, stopping at a group statement or named element. It only matches
   * when the element starts exactly where that statement starts. In "$x = 1;", the token "$x"
   * shares the statement's start offset and matches, but "1" does not.
   */
  private static boolean isStatement(@NotNull final PsiElement element) {
    final Statement phpStatement = (Statement) PhpPsiUtil.getParentByCondition(element, Statement.INSTANCEOF,
                                                                               Conditions.or(GroupStatement.INSTANCEOF,
                                                                                             PhpNamedElement.INSTANCEOF));
    return phpStatement != null && phpStatement.getTextRange().getStartOffset() == element.getTextRange().getStartOffset();
  }

  public static class PhpCodeTemplateContextType extends PhpTemplateContextType {
    /**
     * Fixed presentable name, marked as not needing localisation.
     */
    @NlsSafe private static final String PHP = "PHP";

    protected PhpCodeTemplateContextType() {
      super(PHP);
    }

    @Override
    protected boolean isInContext(@NotNull final PsiElement element) {
      // Matches every offset whose language is PHP, because the language check has already been
      // done by the caller.
      return true;
    }
  }

  public static class PhpStringLiteralTemplateContextType extends PhpTemplateContextType {
    protected PhpStringLiteralTemplateContextType() {
      super(PhpBundle.message("live.template.name.string.literal"));
    }

    @Override
    protected boolean isInContext(@NotNull final PsiElement element) {
      return isStringLiteral(element);
    }
  }

  public static class PhpCommentTemplateContextType extends PhpTemplateContextType {
    protected PhpCommentTemplateContextType() {
      super(PhpBundle.message("live.template.name.comment"));
    }

    @Override
    protected boolean isInContext(@NotNull final PsiElement element) {
      return isComment(element);
    }
  }

  public static class PhpExpressionTemplateContextType extends PhpTemplateContextType {
    protected PhpExpressionTemplateContextType() {
      super(PhpBundle.message("live.template.name.expression"));
    }

    @Override
    protected boolean isInContext(@NotNull final PsiElement element) {
      // An expression position that is not inside a function parameter, a field reference, a
      // string or a comment. The exclusions run before the ancestor search for an expression.
      return !isFunctionParameter(element) && !isFieldReference(element) && !isStringLiteral(element) && !isComment(element) &&
             isExpression(element);
    }
  }

  public static class PhpStatementTemplateContextType extends PhpTemplateContextType {
    protected PhpStatementTemplateContextType() {
      super(PhpBundle.message("live.template.name.statement"));
    }

    @Override
    protected boolean isInContext(@NotNull final PsiElement element) {
      // Statement starts only, and never inside strings or comments.
      return !isStringLiteral(element) && !isComment(element) && isStatement(element);
    }
  }

  private static abstract class PhpClassMemberTemplateContextTypeBase extends PhpTemplateContextType {
    protected PhpClassMemberTemplateContextTypeBase(@NotNull @Nls final String presentableName) {
      super(presentableName);
    }

    @Override
    protected boolean isInContext(@NotNull final PsiElement element) {
      // Only elements whose direct parent is the class itself count, such as whitespace between
      // members. Elements nested inside a method body do not.
      final PsiElement parent = element.getParent();

      if (parent instanceof PhpClass) {
        final PsiElement openBrace = PhpPsiUtil.getChildOfType(parent, PhpTokenTypes.chLBRACE);

        // Rejects positions in the class header, for example between "class A" and "{", by
        // requiring the element to start at or after the opening brace.
        if (openBrace != null && openBrace.getTextOffset() <= element.getTextOffset()) {
          return isInContext((PhpClass) parent);
        }
      }

      return false;
    }

    /**
     * Decides which kinds of class body this context accepts.
     */
    protected abstract boolean isInContext(@NotNull final PhpClass phpClass);
  }

  public static class PhpClassMemberTemplateContextType extends PhpClassMemberTemplateContextTypeBase {
    protected PhpClassMemberTemplateContextType() {
      super(PhpBundle.message("live.template.class.member"));
    }

    @Override
    protected boolean isInContext(@NotNull final PhpClass phpClass) {
      // Accepts class bodies that are neither interfaces nor traits.
      return !phpClass.isInterface() && !phpClass.isTrait();
    }
  }

  public static class PhpInterfaceMemberTemplateContextType extends PhpClassMemberTemplateContextTypeBase {
    protected PhpInterfaceMemberTemplateContextType() {
      super(PhpBundle.message("live.template.interface.member"));
    }

    @Override
    protected boolean isInContext(@NotNull final PhpClass phpClass) {
      return phpClass.isInterface();
    }
  }

  public static class PhpTraitMemberTemplateContextType extends PhpClassMemberTemplateContextTypeBase {
    protected PhpTraitMemberTemplateContextType() {
      super(PhpBundle.message("live.template.trait.member"));
    }

    @Override
    protected boolean isInContext(@NotNull final PhpClass phpClass) {
      return phpClass.isTrait();
    }
  }
}

/*
 * Builds an exceptions highlighter from the token under the caret, choosing its scope and type
 * sets. On a try keyword the try block is the scope, with no type restriction. On a catch keyword
 * the try block is again the scope; the handler accepts the types that catch names and rejects
 * those named by every earlier catch clause. On the tag name of a PHPDoc @throws tag placed before
 * a function, the function's body is the scope and the tag's types are accepted. Every other case
 * returns null.
 */
package com.jetbrains.php.codeInsight.highlighting;

import com.google.common.base.Predicates;
import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerBase;
import com.intellij.codeInsight.highlighting.HighlightUsagesHandlerFactoryBase;
import com.intellij.openapi.editor.Editor;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Try;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.stream.Collector;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpHighlightExceptionsHandlerFactory extends HighlightUsagesHandlerFactoryBase {

  /**
   * Folds PSI elements into one PhpType through PhpTypeBuilder: merge combines partial results and
   * build gives the final type. The collector is declared UNORDERED, so the order in which
   * elements arrive carries no meaning.
   */
  private static final Collector<PsiElement, PhpType.PhpTypeBuilder, PhpType> PHP_TYPE_COLLECTOR = Collector.of(
    PhpType.PhpTypeBuilder::new,
    PhpType.PhpTypeBuilder::add,
    PhpType.PhpTypeBuilder::merge,
    PhpType.PhpTypeBuilder::build,
    Collector.Characteristics.UNORDERED
  );

  @Override
  public @Nullable HighlightUsagesHandlerBase createHighlightUsagesHandler(@NotNull Editor editor,
                                                                           @NotNull PsiFile file,
                                                                           @NotNull PsiElement target) {
    if (PhpPsiUtil.isOfType(target, PhpTokenTypes.kwTRY, PhpTokenTypes.kwCATCH)) {
      Try tryStatement = PhpPsiUtil.getParentByCondition(target, Try.class::isInstance);
      if (tryStatement != null) {
        Statement tryBlock = tryStatement.getStatement();
        if (tryBlock != null) {
          if (PhpPsiUtil.isOfType(target, PhpTokenTypes.kwTRY)) {
            // With no type sets, every exception thrown in the try block is highlighted.
            return new PhpHighlightExceptionsHandler(editor, file, target, tryBlock, PhpType.EMPTY, PhpType.EMPTY);
          }
          else if (PhpPsiUtil.isOfType(target, PhpTokenTypes.kwCATCH)) {
            Catch currentCatch = PhpPsiUtil.getParentByCondition(target, Catch.INSTANCEOF);
            if (currentCatch != null) {
              PhpType exceptions = currentCatch
                .getExceptionTypes()
                .stream()
                .map(PsiReference::resolve)
                .collect(PHP_TYPE_COLLECTOR);

              // An undefined type would mean no restriction in the handler, which would highlight
              // every thrown exception, so this case builds no handler.
              if (!exceptions.isUndefined()) {
                // takeWhile stops at the current clause, so only earlier clauses feed the filter.
                // For try {...} catch (A $a) {...} catch (B $b) {...} with the caret on the second
                // catch, exceptions is B and the filter is A.
                PhpType exceptionsToFilter = StreamEx.of(tryStatement.getCatchClauses())
                  .takeWhile(Predicates.not(currentCatch::equals))
                  .flatCollection(Catch::getExceptionTypes)
                  .collect(PHP_TYPE_COLLECTOR);

                return new PhpHighlightExceptionsHandler(editor, file, target, tryBlock, exceptions, exceptionsToFilter);
              }
            }
          }
        }
      }
    }
    else if (PhpPsiUtil.isOfType(target, PhpDocTokenTypes.DOC_TAG_NAME)) {
      PsiElement throwsTag = target.getParent();

      // Only a tag name inside a throws tag qualifies; other PHPDoc tags fall through to null.
      if (PhpPsiUtil.isOfType(throwsTag, PhpDocElementTypes.phpDocThrows)) {
        PhpDocComment doc = PhpPsiUtil.getParentByCondition(throwsTag, PhpDocComment.INSTANCEOF);

        if (doc != null) {
          // The doc comment must be directly followed by a Function in the PSI; otherwise there is
          // no body to scan.
          PhpPsiElement function = doc.getNextPsiSibling();

          if (function instanceof Function) {
            PhpType exceptions = PhpPsiUtil
              .getChildren(throwsTag, PhpDocType.INSTANCEOF)
              .stream()
              .collect(PHP_TYPE_COLLECTOR);

            if (!exceptions.isUndefined()) {
              // The function's last child is taken as its body; if that child is not a
              // GroupStatement, no handler is built.
              PsiElement groupStatement = function.getLastChild();

              if (groupStatement instanceof GroupStatement) {
                return new PhpHighlightExceptionsHandler(editor, file, target, groupStatement, exceptions, PhpType.EMPTY);
              }
            }
          }
        }
      }
    }

    return null;
  }
}

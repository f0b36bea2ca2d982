/*
 * Reports PHP functions and methods whose PHPDoc lacks @throws entries for exceptions they can
 * throw. The visitor asks the thrown-exceptions analyzer for thrown items and widens that set with
 * a rethrow heuristic for catch blocks. It then drops types filtered out as PHPUnit-expected, and
 * removes every type convertible to the union of documented @throws types (inherited ones
 * included) and @expectedException types. Whatever remains is reported, with quick fixes chosen by
 * how many types are left. The nested fix appends one type to the last @throws tag by splicing a
 * pipe token and a new doc type after that tag's last type.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.options.OptPane;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.openapi.actionSystem.CommonDataKeys;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.modcommand.ModPsiUpdater;
import com.intellij.modcommand.PsiUpdateModCommandQuickFix;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.Consumer;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.config.PhpProjectConfigurable;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.inspections.PhpInspection;
import com.jetbrains.php.lang.inspections.PhpThrownExceptionsAnalyzer;
import com.jetbrains.php.lang.inspections.exception.PhpExceptionAnalysisService;
import com.jetbrains.php.lang.inspections.probablyBug.PhpUnhandledExceptionInspectionKt;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddThrowsTagQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.Catch;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.NewExpression;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpThrowExpression;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.ui.PhpUiUtil;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.HashSet;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

import static com.intellij.codeInspection.options.OptPane.checkbox;
import static com.intellij.codeInspection.options.OptPane.pane;
import static com.intellij.codeInspection.options.OptPane.settingLink;

public final class PhpDocMissingThrowsInspection extends PhpInspection {
  private static final LocalQuickFix[] UPDATE_PHP_DOC_QUICK_FIX = new LocalQuickFix[]{PhpDocSignatureInspection.UPDATE_PHP_DOC_QUICK_FIX};
  /**
   * Optional inspection setting.
   * If PHPDoc is empty, and this setting is enabled (default), no warning will be shown.
   * If disabled, the inspection will report missing @throws tags even in the absence of other PHPDoc tags.
   */
  public boolean SKIP_ON_EMPTY_PHPDOC = true;

  @NotNull
  @Override
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        PhpDocComment docComment = function.getDocComment();
        if (docComment == null || PhpDocUtil.hasOnlyNoInspectionTag(docComment)) {
          return;
        }
        // With the default setting, a comment holding only a description is skipped. Once it gains
        // a @return tag, a @param tag or any @throws tag, the function is checked.
        if (SKIP_ON_EMPTY_PHPDOC && docComment.getReturnTag() == null && docComment.getParamTags().isEmpty() &&
            !PhpDocUtil.hasDocTagWithName(docComment, "@throws")) {
          // "empty" PHPDoc, should not report warnings until some other tag exists
          return;
        }

        // The set is computed per visit from the function body and its PHPDoc, so editing either
        // changes the result on the next pass.
        Collection<PhpType> undocumentedExceptions = getAllUndocumentedExceptions(function);
        if (!undocumentedExceptions.isEmpty()) {
          PhpDocTag lastThrowTag = getLastThrowTag(docComment);
          LocalQuickFix[] fixes = getFixes(undocumentedExceptions, lastThrowTag, isOnTheFly);
          // When a @throws tag exists, the problem is placed on that tag alone. Otherwise
          // PhpDocUtil chooses the ranges, and one problem is registered per range, all sharing
          // the same fix array.
          Collection<TextRange> rangesToHighlight = lastThrowTag != null ? Collections.singleton(lastThrowTag.getTextRangeInParent()) :
                                                    PhpDocUtil.getRangesToHighlight(docComment);
          for (TextRange range : rangesToHighlight) {
            holder.registerProblem(docComment, range, getMessage(), fixes);
          }
        }
      }

      @Override
      public void visitPhpMethod(Method method) {
        // A Method is passed on as a Function, so methods go through exactly the same checks.
        visitPhpFunction(method);
      }
    };
  }

  @NotNull
  public static Collection<PhpType> getAllUndocumentedExceptions(Function function) {
    Collection<PhpType> thrownExceptions =
      ContainerUtil.map2Set(getExceptionClasses(function), it -> {
        return it.first;
      });

    return getUndocumentedExceptions(thrownExceptions, function).collect(Collectors.toList());
  }

  @NotNull
  public static Collection<PhpExceptionAnalysisService.PhpThrownExceptionItem> getExceptionClasses(@NotNull Function function) {
    Set<PhpExceptionAnalysisService.PhpThrownExceptionItem> exceptions = PhpThrownExceptionsAnalyzer.getThrownExceptionItems(function, null, null, true, false);
    exceptions = applyNormalizedRethrowHeuristic(function, exceptions);
    return PhpUnhandledExceptionInspectionKt.filterOutPhpUnitExpectedTypes(function, exceptions);
  }

  @NotNull
  private static Set<PhpExceptionAnalysisService.PhpThrownExceptionItem> applyNormalizedRethrowHeuristic(@NotNull Function function, @NotNull Set<PhpExceptionAnalysisService.PhpThrownExceptionItem> exceptions) {
    PsiTreeUtil.findChildrenOfType(function, Catch.class);
    Collection<Catch> catches = PsiTreeUtil.findChildrenOfType(function, Catch.class);
    for (Catch catchClause : catches) {
      Variable exceptionVar = catchClause.getException();
      if (exceptionVar == null) {
        continue;
      }
      String varName = exceptionVar.getName();
      Statement body = catchClause.getStatement();
      if (body == null) {
        continue;
      }
      Collection<PhpThrowExpression> throwsInCatch = PsiTreeUtil.findChildrenOfType(body, PhpThrowExpression.class);
      for (PhpThrowExpression thr : throwsInCatch) {
        PhpPsiElement arg = thr.getArgument();
        if (!(arg instanceof Variable argVar)) {
          continue;
        }
        if (PhpLangUtil.equalsVariableNames(argVar.getName(), varName)) {
          List<AssignmentExpression> assigns = new ArrayList<>(PsiTreeUtil.findChildrenOfType(body, AssignmentExpression.class));
          // Assignments are sorted by start offset and walked backwards, so the first match is the
          // one closest before the throw.
          assigns.sort(Comparator.comparingInt(e -> e.getTextRange().getStartOffset()));
          for (int i = assigns.size() - 1; i >= 0; i--) {
            AssignmentExpression ae = assigns.get(i);
            // Assignments that start after the throw are passed over. An assignment to the
            // variable whose value is not a new expression does not stop the walk, so an earlier
            // new expression can still be picked.
            if (ae.getTextRange().getStartOffset() < thr.getTextRange().getStartOffset()) {
              PhpPsiElement lhs = ae.getVariable();
              if (lhs instanceof Variable lhsVar) {
                if (PhpLangUtil.equalsVariableNames(lhsVar.getName(), varName)) {
                  PhpPsiElement rhs = ae.getValue();
                  if (rhs instanceof NewExpression rhsNewExp) {
                    ClassReference ref = rhsNewExp.getClassReference();
                    if (ref == null) {
                      // A new expression without a class reference ends the search for this throw
                      // only; other throws and catch clauses are still examined.
                      break;
                    }
                    // When the local type resolves to several types, one is taken in the set's
                    // iteration order; when it resolves to none, the reference's FQN is used.
                    Set<String> types = ref.resolveLocalType().getTypes();
                    // null for PHP 8.0, "new static" or something like this
                    var fqn = !types.isEmpty() ? types.iterator().next() : ref.getFQN();
                    if (fqn != null) {
                      // The incoming set is copied, so the caller's set is left unchanged.
                      var  result = new HashSet<PhpExceptionAnalysisService.PhpThrownExceptionItem>(exceptions);
                      result.add(new PhpExceptionAnalysisService.PhpThrownExceptionItem(fqn, thr.getTextRange()));
                      return result;
                    }
                    break;
                  }
                }
              }
            }
          }
        }
      }
    }
    return exceptions;
  }

  private static PhpDocTag getLastThrowTag(PhpDocComment docComment) {
    // Returns null when the comment has no @throws tag.
    return ArrayUtil.getLastElement(docComment.getTagElementsByName("@throws"));
  }

  private static LocalQuickFix[] getFixes(Collection<PhpType> undocumentedExceptions, PhpDocTag lastThrowTag, boolean isOnTheFly) {
    List<LocalQuickFix> fixes = new ArrayList<>();
    if (undocumentedExceptions.size() == 1) {
      PhpType undocumentedException = undocumentedExceptions.iterator().next();
      fixes.add(new PhpAddThrowsTagQuickFix(undocumentedException));
      fixes.add(PhpDocSignatureInspection.UPDATE_PHP_DOC_QUICK_FIX);
      if (lastThrowTag != null) {
        fixes.add(new PhpAddToExistingThrowsTagQuickFix(undocumentedException));
      }
    }
    else {
      fixes.add(PhpDocSignatureInspection.UPDATE_PHP_DOC_QUICK_FIX);
    }
    if (isOnTheFly) {
      fixes.add(PhpFindCauseOfExceptionsQuickFix.INSTANCE);
    }
    return fixes.toArray(LocalQuickFix.EMPTY_ARRAY);
  }

  @NotNull
  public static Stream<PhpType> getUndocumentedExceptions(@NotNull Collection<PhpType> thrownExceptions, @NotNull Function function) {
    PhpDocComment comment = function.getDocComment();
    // Without a doc comment, every thrown type counts as undocumented.
    if (comment == null) {
      return thrownExceptions.stream();
    }

    Set<PhpType> docExceptions = getDocExceptions(function, comment);

    return getUndocumentedExceptions(thrownExceptions, function, docExceptions);
  }

  @NotNull
  public static Stream<PhpType> getUndocumentedExceptions(@NotNull Collection<PhpType> thrownExceptions,
                                                          @NotNull Function function,
                                                          @NotNull Collection<PhpType> docExceptions) {
    // With no documented types, nothing can be filtered out, so all thrown types are returned.
    if (docExceptions.isEmpty()) {
      return thrownExceptions.stream();
    }

    // all documented exception types are merged into one PhpType,
    // then each thrown exception is kept only if it isn't convertible to that merged type

    PhpType docException = docExceptions.stream().map(t -> t.globalLocationAware(function)).reduce(new PhpType(),
                                                                                                    (acc, t) -> acc.add(t));

    // Example: with @throws RuntimeException, a thrown UnexpectedValueException is dropped when
    // the index finds it convertible to RuntimeException. A thrown LogicException stays and is
    // reported.
    PhpIndex index = PhpIndex.getInstance(function.getProject());
    return StreamEx.of(thrownExceptions)
      .filter(thrownException -> !docException.isConvertibleFrom(thrownException, index));
  }

  static Set<PhpType> getDocExceptions(@NotNull Function function, PhpDocComment comment) {
    return StreamEx.of(PhpDocUtil.collectTagsConsideringInheritance(function, "@throws"))
      .append(comment.getTagElementsByName("@expectedException"))
      .map(PhpTypedElement::getType)
      .toSet();
  }

  @NotNull
  @Override
  public OptPane getOptionsPane() {
    // The checkbox is bound to the public field by the string SKIP_ON_EMPTY_PHPDOC, so renaming
    // the field breaks the option.
    return pane(
      settingLink(PhpBundle.message("exception.analysis.settings.path"),
                  "reference.webide.settings.project.settings.php",
                  PhpBundle.message("PhpProjectConfigurable.analysis")),
      checkbox("SKIP_ON_EMPTY_PHPDOC", PhpBundle.message("inspection.doc.throws.option.skip.on.empty.phpdoc"))
    );
  }

  /** Opens the PHP settings, where exception analysis is configured, for the project of the data context. */
  public static @NotNull Consumer<DataContext> getConsumer() {
    // Does nothing when the data context carries no project.
    return dataContext -> {
      Project project = CommonDataKeys.PROJECT.getData(dataContext);
      if (project != null) {
        PhpUiUtil.editConfigurable(project, new PhpProjectConfigurable(project));
      }
    };
  }

  @InspectionMessage
  private static String getMessage() {
    return PhpBundle.message("inspection.doc.throws.problem");
  }

  private static final class PhpAddToExistingThrowsTagQuickFix extends PsiUpdateModCommandQuickFix {
    private final PhpType myException;
    private final String myExceptionName;

    private PhpAddToExistingThrowsTagQuickFix(PhpType exception) {
      myException = exception;
      // The short name is used only in the fix title.
      myExceptionName = PhpLangUtil.toShortName(myException.toString());
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("php.add.exception", myExceptionName);
    }

    @Override
    protected void applyFix(@NotNull Project project, @NotNull PsiElement element, @NotNull ModPsiUpdater updater) {
      // The search may match the element itself. The fix quietly does nothing if there is no
      // enclosing comment, no @throws tag, or no type in the last tag.
      PhpDocComment comment = PhpPsiUtil.getParentOfClass(element, false, PhpDocComment.class);
      if (comment == null) {
        return;
      }
      PhpDocTag lastThrowTag = getLastThrowTag(comment);
      if (lastThrowTag == null) {
        return;
      }
      PhpDocType lastPhpDocType = ContainerUtil.getLastItem(PhpPsiUtil.getChildren(lastThrowTag, PhpDocType.INSTANCEOF));
      if (lastPhpDocType == null) {
        return;
      }

      // The pipe is inserted first, after the last type, and the new type goes after the returned
      // copy of the pipe. This order yields "A|B"; reversing the steps would put the type before
      // the pipe.
      PsiElement addedPipe = lastThrowTag.addAfter(createDocPipe(project), lastPhpDocType);
      lastThrowTag.addAfter(createDocType(project, comment), addedPipe);
    }

    private static @NotNull PsiElement createDocPipe(@NotNull Project project) {
      // A throwaway var tag with a union type is parsed only to obtain a DOC_PIPE token. The rest
      // of the parsed text is discarded.
      PsiElement psi = PhpPsiElementFactory.createPhpDocTag(project, "<?php /** @var string|int $f */ $f;")
        .getNode()
        .findChildByType(PhpDocTokenTypes.DOC_PIPE)
        .getPsi();
      return psi;
    }

    private @NotNull PsiElement createDocType(@NotNull Project project, PhpDocComment comment) {
      // A full @throws tag for the exception is built through PhpAddThrowsTagQuickFix, and its
      // first doc type child is taken. requireNonNull throws if the built tag has no doc type.
      PhpAddThrowsTagQuickFix fix = new PhpAddThrowsTagQuickFix(myException);
      return Objects.requireNonNull(PhpPsiUtil.getChildByCondition(fix.getTag(project, fix.getOwner(comment), comment), PhpDocType.INSTANCEOF));
    }
  }
}

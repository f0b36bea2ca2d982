/*
 * Reports PHP functions and methods whose PHPDoc does not document every exception type that the
 * function can throw. The visitor asks the exception analyzer for the thrown types and drops those
 * that PHPUnit expectations filter out. It then removes types already covered by `@throws` tags
 * (inherited ones included) or by `@expectedException`, and registers a problem carrying quick
 * fixes for whatever is left. The public `SKIP_ON_EMPTY_PHPDOC` flag is shared: the visitor reads
 * it on every function, and the options panel checkbox writes it on every change. A nested fix
 * extends the last `@throws` tag by inserting a pipe and then the new type.
 */
package com.jetbrains.php.lang.inspections.phpdoc;

import com.intellij.DynamicBundle;
import com.intellij.codeInspection.LocalQuickFix;
import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.codeInspection.ProblemsHolder;
import com.intellij.codeInspection.util.InspectionMessage;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiElementVisitor;
import com.intellij.ui.components.JBCheckBox;
import com.intellij.uiDesigner.core.GridConstraints;
import com.intellij.uiDesigner.core.GridLayoutManager;
import com.intellij.util.ArrayUtil;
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
import com.jetbrains.php.lang.inspections.PhpInspectionsUtil;
import com.jetbrains.php.lang.inspections.PhpThrownExceptionsAnalyzer;
import com.jetbrains.php.lang.inspections.exception.PhpExceptionAnalysisService;
import com.jetbrains.php.lang.inspections.probablyBug.PhpUnhandledExceptionInspectionKt;
import com.jetbrains.php.lang.inspections.quickfix.PhpAddThrowsTagQuickFix;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;

import java.awt.Insets;
import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.List;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import javax.swing.AbstractButton;
import javax.swing.JCheckBox;
import javax.swing.JComponent;
import javax.swing.JPanel;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;

public class PhpDocMissingThrowsInspection extends PhpInspection {
  private static final LocalQuickFix[] UPDATE_PHP_DOC_QUICK_FIX = {PhpDocSignatureInspection.UPDATE_PHP_DOC_QUICK_FIX};

  @Override
  @NotNull
  public PsiElementVisitor buildVisitor(@NotNull ProblemsHolder holder, boolean isOnTheFly) {
    return new PhpElementVisitor() {
      @Override
      public void visitPhpFunction(Function function) {
        PhpDocComment docComment = function.getDocComment();

        if (docComment == null || PhpDocUtil.hasOnlyNoInspectionTag(docComment)) {
          return;
        }

        // With the option on, a doc having no `@return`, no `@param` and no `@throws` counts as
        // empty and is skipped, for example a doc holding only a description line.
        if (SKIP_ON_EMPTY_PHPDOC &&
            docComment.getReturnTag() == null && docComment.getParamTags().isEmpty() && !PhpDocUtil.hasDocTagWithName(docComment, "@throws")) {
          return;
        }

        // Only the `first` component of each analyzer item, its `PhpType`, is kept, and putting it
        // in a set collapses repeated types into one.
        Collection<PhpType> thrownExceptions = ContainerUtil
          .map2Set(getExceptionClasses(function), item -> item.first);
        Collection<PhpType> undocumentedExceptions = getUndocumentedExceptions(thrownExceptions, function).collect(Collectors.toList());

        if (!undocumentedExceptions.isEmpty()) {
          PhpDocTag lastThrowTag = getLastThrowTag(docComment);
          LocalQuickFix[] fixes = getFixes(undocumentedExceptions, lastThrowTag, isOnTheFly);
          // An existing `@throws` tag is highlighted alone, with its range given relative to the
          // doc comment as `registerProblem` expects. Otherwise one problem is registered for each
          // range from `PhpDocUtil`, all sharing the same fixes.
          Collection<TextRange> rangesToHighlight = lastThrowTag != null ? Collections.singleton(lastThrowTag.getTextRangeInParent())
                                                                         : PhpDocUtil.getRangesToHighlight(docComment);
          for (TextRange range : rangesToHighlight) {
            holder.registerProblem(docComment, range, getMessage(), fixes);
          }
        }
      }

      @Override
      public void visitPhpMethod(Method method) {
        // Methods go through the same checks as plain functions.
        visitPhpFunction(method);
      }
    };
  }

  @NotNull
  public static Collection<PhpExceptionAnalysisService.PhpThrownExceptionItem> getExceptionClasses(@NotNull Function function) {
    final Set<PhpExceptionAnalysisService.PhpThrownExceptionItem> exceptions = PhpThrownExceptionsAnalyzer.getExceptionClasses(function, null, null, true, false);
    // The analyzer's result is narrowed by the PHPUnit helper, which is given the function so it
    // can remove the exception types that helper treats as expected.
    return PhpUnhandledExceptionInspectionKt.filterOutPhpUnitExpectedTypes(function, exceptions);
  }

  private static PhpDocTag getLastThrowTag(PhpDocComment docComment) {
    // Yields null when the comment has no `@throws` tag; callers use that null to choose the
    // highlight range and whether the append fix is offered.
    return (PhpDocTag)ArrayUtil.getLastElement(docComment.getTagElementsByName("@throws"));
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
    } else {
      fixes.add(PhpDocSignatureInspection.UPDATE_PHP_DOC_QUICK_FIX);
    }
    // The find-cause fix is added only for on-the-fly runs.
    if (isOnTheFly) {
      fixes.add(PhpFindCauseOfExceptionsQuickFix.INSTANCE);
    }
    return fixes.toArray(LocalQuickFix.EMPTY_ARRAY);
  }

  @NotNull
  public static Stream<PhpType> getUndocumentedExceptions(@NotNull Collection<PhpType> thrownExceptions, @NotNull Function function) {
    PhpDocComment comment = function.getDocComment();

    // Without a doc comment every thrown type counts as undocumented.
    if (comment == null) return thrownExceptions.stream();

    Set<PhpType> docExceptions = getDocExceptions(function, comment);
    return getUndocumentedExceptions(thrownExceptions, function, docExceptions);
  }

  @NotNull
  public static Stream<PhpType> getUndocumentedExceptions(@NotNull Collection<PhpType> thrownExceptions,
                                                           @NotNull Function function, @NotNull Collection<PhpType> docExceptions) {
    // No documented types means the thrown collection passes through unchanged.
    if (docExceptions.isEmpty()) {
      return thrownExceptions.stream();
    }
    // Each documented type is adjusted with `globalLocationAware` against the function, then
    // merged into one union by `add`, starting from an empty `PhpType`.
    PhpType docException = docExceptions.stream()
      .map(type -> type.globalLocationAware(function))
      .reduce(new PhpType(), PhpType::add);
    PhpIndex index = PhpIndex.getInstance(function.getProject());
    // A thrown type stays only when the union is not convertible from it, as `isConvertibleFrom`
    // decides with the project index. For example, with doc `A|B` and thrown `{A, C}`, `A` is
    // removed and `C` remains unless `C` converts to `A|B`.
    return StreamEx.of(thrownExceptions).filter(thrownException -> !docException.isConvertibleFrom(thrownException, index));
  }

  static Set<PhpType> getDocExceptions(@NotNull Function function, PhpDocComment comment) {
    // `@throws` tags are gathered with inheritance taken into account, but `@expectedException`
    // only from this comment. Each tag is mapped to its type and the result is collected into a
    // set.
    return StreamEx.of(PhpDocUtil.collectTagsConsideringInheritance(function, "@throws"))
      .append(comment.getTagElementsByName("@expectedException"))
      .map(PhpTypedElement::getType)
      .toSet();
  }

  private static final class PhpAddToExistingThrowsTagQuickFix implements LocalQuickFix {
    private final PhpType myException;
    private final String myExceptionName;

    private PhpAddToExistingThrowsTagQuickFix(PhpType exception) {
      myException = exception;
      // The short name is computed once and used for the fix label.
      myExceptionName = PhpLangUtil.toShortName(myException.toString());
    }

    @Override
    public @Nls(capitalization = Nls.Capitalization.Sentence) @NotNull String getFamilyName() {
      return PhpBundle.message("php.add.exception", myExceptionName);
    }

    @Override
    public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
      // Climbs from the problem's start element to the enclosing doc comment. The fix silently
      // does nothing if the comment, its last `@throws` tag or that tag's type is no longer there.
      PhpDocComment comment = PhpPsiUtil.getParentByCondition(descriptor.getStartElement(), false, PhpDocComment.INSTANCEOF);

      if (comment == null) {
        return;
      }

      PhpDocTag lastThrowTag = getLastThrowTag(comment);
      if (lastThrowTag == null) {
        return;
      }

      // The last type child of the tag, for example `B` in `@throws A|B`; without one there is no
      // anchor for the insertion.
      PhpDocType lastPhpDocType = ContainerUtil.getLastItem(PhpPsiUtil.getChildren(lastThrowTag, PhpDocType.INSTANCEOF));
      if (lastPhpDocType == null) {
        return;
      }

      // The pipe is added first and the new type is anchored on that pipe, so `@throws A|B`
      // becomes `@throws A|B|C`.
      PsiElement addedPipe = lastThrowTag.addAfter(createDocPipe(project), lastPhpDocType);
      lastThrowTag.addAfter(createDocType(project, comment), addedPipe);
    }

    @NotNull
    protected PsiElement createDocPipe(@NotNull Project project) {
      // Parses a small `@var` snippet with a union type and extracts its `DOC_PIPE` token's PSI,
      // which gives a real pipe element to insert.
      return PhpPsiElementFactory.createPhpDocTag(project, "<?php /** @var string|int $f */ $f;").getNode().findChildByType(PhpDocTokenTypes.DOC_PIPE)
        .getPsi();
    }

    @NotNull
    protected PsiElement createDocType(@NotNull Project project, PhpDocComment comment) {
      // Reuses `PhpAddThrowsTagQuickFix` to build a full tag for the exception, then takes that
      // tag's type child. `requireNonNull` throws if the built tag holds no type.
      PhpAddThrowsTagQuickFix fix = new PhpAddThrowsTagQuickFix(myException);

      return Objects.requireNonNull(
        PhpPsiUtil.getChildByCondition(fix.getTag(project, fix.getOwner(comment), comment), PhpDocType.INSTANCEOF));
    }
  }

  /**
   * Inspection option defaulting to true; the visitor reads it on each function and the checkbox
   * listener writes it.
   */
  public boolean SKIP_ON_EMPTY_PHPDOC = true;

  private final class OptionsPanel {
    private JPanel myOptionsPanel;
    private JCheckBox mySkipOnEmpty;
    private JPanel myLinkPanel;

    /**
     * Builds the panel that links to the exception analysis settings, opening
     * `PhpProjectConfigurable` on its analysis tab.
     */
    private void createUIComponents() {
      myLinkPanel = PhpInspectionsUtil.createPanelWithSettingsLink(PhpBundle.message("exception.analysis.settings.path"),
                                                                   PhpProjectConfigurable.class,
                                                                   PhpProjectConfigurable::new,
                                                                   PhpProjectConfigurable::openAnalysisTab);
    }

    private OptionsPanel() {
      setupUI();

      // `setupUI` leaves the checkbox selected, so it is reset here from the current option. The
      // listener then copies every later model change back into the field.
      mySkipOnEmpty.setSelected(SKIP_ON_EMPTY_PHPDOC);
      mySkipOnEmpty.getModel().addChangeListener(e -> SKIP_ON_EMPTY_PHPDOC = mySkipOnEmpty.isSelected());
    }

    private JPanel getComponent() {
      return myOptionsPanel;
    }

    private void setupUI() {
      // Must run before assembly, since `myLinkPanel` is added into the grid's second row.
      createUIComponents();
      myOptionsPanel = new JPanel();
      // A two-row, one-column grid: the checkbox sits fixed-size in row 0 anchored west, and the
      // link panel fills row 1 and can shrink or grow.
      myOptionsPanel.setLayout(new GridLayoutManager(2, 1, new Insets(0, 0, 0, 0), -1, -1, false, false));
      mySkipOnEmpty = new JBCheckBox();
      mySkipOnEmpty.setSelected(true);
      loadButtonText(mySkipOnEmpty,
                     DynamicBundle.getBundle("messages/PhpBundle", OptionsPanel.class).getString("inspection.doc.throws.option.skip.on.empty.phpdoc"));
      myOptionsPanel.add(mySkipOnEmpty,
                         new GridConstraints(0, 0, 1, 1, GridConstraints.ANCHOR_WEST, GridConstraints.FILL_NONE, GridConstraints.SIZEPOLICY_FIXED, GridConstraints.SIZEPOLICY_FIXED, null, null, null, 0, false));
      myOptionsPanel.add(myLinkPanel,
                         new GridConstraints(1, 0, 1, 1, GridConstraints.ANCHOR_CENTER, GridConstraints.FILL_BOTH, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, GridConstraints.SIZEPOLICY_CAN_SHRINK | GridConstraints.SIZEPOLICY_CAN_GROW, null, null, null, 0, false));
    }

    public JComponent getRootComponent() {
      return myOptionsPanel;
    }
    /**
     * Strips `&` markers from the text. The first `&` followed by a non-`&` character makes that
     * character the mnemonic, at its index in the stripped text, and `&&` yields a literal `&`.
     * For example, `&Skip` gives text `Skip` with mnemonic `S` at index 0, and `A && B` gives `A &
     * B` with no mnemonic.
     */
    private void loadButtonText(AbstractButton component, String text) {
      StringBuffer result = new StringBuffer();
      boolean haveMnemonic = false;
      char mnemonic = '\0';
      int mnemonicIndex = -1;

      for (int i = 0; i < text.length(); i++) {
        if (text.charAt(i) == '&') {
          i++;

          // A trailing lone `&` is dropped and the loop ends.
          if (i == text.length()) {
            break;
          }

          if (!haveMnemonic && text.charAt(i) != '&') {
            haveMnemonic = true;
            mnemonic = text.charAt(i);
            mnemonicIndex = result.length();
          }
        }

        result.append(text.charAt(i));
      }

      component.setText(result.toString());

      if (haveMnemonic) {
        component.setMnemonic(mnemonic);
        component.setDisplayedMnemonicIndex(mnemonicIndex);
      }
    }

  }

  /**
   * Each call builds a new panel bound to this inspection instance's option field.
   */
  public JComponent createOptionsPanel() {
    return new OptionsPanel().getComponent();
  }

  @InspectionMessage
  private static String getMessage() {
    // The problem text comes from the PHP bundle and is the same for every registered range.
    return PhpBundle.message("inspection.doc.throws.problem");
  }
}

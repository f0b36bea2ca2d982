/*
 * Hides PHP inspection results in Blade templates where the reported PHP is not code the user
 * wrote as plain PHP. Only tool ids starting with "Php" are considered. Checks run from broadest
 * to narrowest: overlap with non-editable injected fragments hides any PHP inspection, custom
 * injections hide the qualified-name inspections, and the undefined-variable and undefined-class
 * inspections are then decided by the Blade construct containing the element. The two public
 * static helpers are shared with the JavaScript suppressor.
 */
package com.jetbrains.php.blade.inspections.filter;

import com.intellij.codeInspection.InspectionSuppressor;
import com.intellij.codeInspection.SuppressQuickFix;
import com.intellij.injected.editor.DocumentWindow;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.util.CachedValueProvider;
import com.intellij.psi.util.CachedValuesManager;
import com.intellij.psi.util.PsiModificationTracker;
import com.intellij.psi.util.PsiUtilCore;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.blade.BladeLanguage;
import com.jetbrains.php.blade.parser.BladeElementTypes;
import com.jetbrains.php.blade.psi.BladeFileImpl;
import com.jetbrains.php.blade.psi.BladePsiDirectiveParameter;
import com.jetbrains.php.blade.psi.BladePsiLanguageInjectionHost;
import com.jetbrains.php.blade.psi.BladePsiPhpBlock;
import com.jetbrains.php.blade.psi.BladeTokenTypes;
import com.jetbrains.php.blade.psi.BladeTranslatableElement;
import com.jetbrains.php.lang.inspections.PhpFullyQualifiedNameUsageInspection;
import com.jetbrains.php.lang.inspections.PhpUndefinedClassInspection;
import com.jetbrains.php.lang.inspections.PhpUndefinedVariableInspection;
import com.jetbrains.php.lang.inspections.PhpUnnecessaryFullyQualifiedNameInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.Arrays;
import java.util.Collections;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class BladePhpInspectionSuppressor implements InspectionSuppressor {

  /**
   * These inspections are suppressed for PHP code in Blade templates, except for plain PHP fragments and @php directives.
   */
  private static final List<String> SUPPRESSED_PHP_INSPECTIONS = Arrays.asList(
    new PhpUndefinedVariableInspection().getID(),
    new PhpUndefinedClassInspection().getID()
  );

  /**
   * These inspections are suppressed only in custom (non-Blade) injections in Blade files.
   */
  private static final List<String> SUPPRESSED_IN_CUSTOM_INJECTIONS = Arrays.asList(
    new PhpFullyQualifiedNameUsageInspection().getID(),
    new PhpUnnecessaryFullyQualifiedNameInspection().getID());

  @Override
  public boolean isSuppressedFor(@NotNull PsiElement element, @NotNull String toolId) {
    if (!toolId.startsWith("Php")) {
      return false;
    }

    // For elements in a file that is not injected this list is empty, so this step never
    // suppresses them.
    List<TextRange> nonEditableFragments = getNonEditableFragments(element.getContainingFile());
    if (ContainerUtil.exists(nonEditableFragments, f -> f.intersectsStrict(element.getTextRange()))) {
      return true;
    }

    // Runs before the list check below, so the qualified-name inspections can be suppressed even
    // though they are not in that list.
    if (SUPPRESSED_IN_CUSTOM_INJECTIONS.contains(toolId) && isCustomInjectionInBlade(element)) {
      return true;
    }

    if (!SUPPRESSED_PHP_INSPECTIONS.contains(toolId)) {
      return false;
    }

    if (element instanceof BladeFileImpl || element instanceof BladePsiLanguageInjectionHost) {
      // Don't suppress for the whole Blade file or for Blade injection hosts
      return false;
    }

    // PsiUtilCore.getElementType returns null for a null element, so an unmapped element simply
    // fails this comparison.
    PsiElement bladeElement = BladePhpQuickFixesFilter.getBladeElement(element);
    if (BladeTokenTypes.TEMPLATE_HTML_TEXT == PsiUtilCore.getElementType(bladeElement)) {
      // element maps to plain template text of the Blade file
      return true;
    }

    BladeTranslatableElement bladeTranslatableElement =
      PhpPsiUtil.getParentOfClass(bladeElement, BladeTranslatableElement.class);
    // No translatable Blade parent, or a @php block, means the element is ordinary PHP, so its
    // report stays visible.
    if (bladeTranslatableElement == null || bladeTranslatableElement instanceof BladePsiPhpBlock) {
      return false;
    }

    // don't suppress annotator/inspections on pure PHP fragments
    if (BladeElementTypes.PHP_FRAGMENT == PsiUtilCore.getElementType(bladeTranslatableElement)) {
      return false;
    }

    // Only @php directive parameters are exempt: @php($test = 5) keeps its reports, while a
    // parameter of any other directive falls through to true.
    BladePsiDirectiveParameter directiveParameter =
      ObjectUtils.tryCast(bladeTranslatableElement, BladePsiDirectiveParameter.class);
    // don't suppress Undefined variable for @php($test = 5)
    return directiveParameter == null || directiveParameter.getDirectiveElementType() != BladeTokenTypes.PHP_DIRECTIVE;
  }

  /**
   * True only when the element is injected by an injector other than Blade's own host type, inside
   * a file whose top-level view provider includes a Blade-language file. A non-injected element
   * has no host and yields false.
   */
  public static boolean isCustomInjectionInBlade(@NotNull PsiElement element) {
    InjectedLanguageManager ilm = InjectedLanguageManager.getInstance(element.getProject());

    List<PsiFile> allFiles = ilm.getTopLevelFile(element).getViewProvider().getAllFiles();
    if (!ContainerUtil.exists(allFiles, f -> BladeLanguage.INSTANCE.equals(f.getLanguage()))) {
      return false;
    }

    PsiLanguageInjectionHost injectionHost = ilm.getInjectionHost(element);
    return injectionHost != null && !(injectionHost instanceof BladePsiLanguageInjectionHost);
  }

  /**
   * Returns an empty list unless the file's document is an injected DocumentWindow. Otherwise the
   * fragments are cached on the file and recomputed after any PSI modification, since they are
   * keyed to the global modification count.
   */
  public static List<TextRange> getNonEditableFragments(@NotNull PsiFile file) {
    PsiFile originalFile = file.getContainingFile();
    Document document = PsiDocumentManager.getInstance(file.getProject()).getDocument(originalFile);
    DocumentWindow documentWindow = ObjectUtils.tryCast(document, DocumentWindow.class);
    if (documentWindow == null) {
      return Collections.emptyList();
    }
    InjectedLanguageManager ilm = InjectedLanguageManager.getInstance(file.getProject());

    return CachedValuesManager.getCachedValue(file, () -> {
      return CachedValueProvider.Result
        .create(ilm.getNonEditableFragments(documentWindow), PsiModificationTracker.MODIFICATION_COUNT);
    });
  }

  /**
   * An empty array means no suppress-via-comment quick fixes are offered for these inspections.
   */
  @Override
  public SuppressQuickFix @NotNull [] getSuppressActions(@Nullable PsiElement element, @NotNull String toolId) {
    return SuppressQuickFix.EMPTY_ARRAY;
  }
}

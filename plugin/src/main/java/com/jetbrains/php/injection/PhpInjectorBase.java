/*
 * Injects a language into PHP string literals and supplies the shared flow for PHP injectors.
 * Subclasses pick the language in doGetInjectedLanguage, and getInjectedLanguage swaps generic
 * regexp and PHP for their PHP-specific variants. registerInjection then collects injection
 * fragments from the largest string literal around the host. Before anything is registered, other
 * PHP injectors may replace that collected result. After a successful injection, a result with
 * unparsable fragments marks the injected file as a Frankenstein injection. getDocComment is a
 * separate helper that finds the PHPDoc comment before a string literal or before the construct
 * that holds it.
 */
package com.jetbrains.php.injection;

import com.intellij.lang.Language;
import com.intellij.lang.injection.MultiHostInjector;
import com.intellij.lang.injection.MultiHostRegistrar;
import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.intellij.psi.impl.source.tree.injected.InjectedLanguageUtil;
import com.jetbrains.php.codeInsight.regexp.PhpRegexpLanguage;
import com.jetbrains.php.injection.PhpInjectionUtil.InjectionResult;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.BinaryExpression;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;

import java.util.List;

import one.util.streamex.StreamEx;

import org.intellij.lang.regexp.RegExpLanguage;
import org.intellij.plugins.intelliLang.inject.InjectorUtils;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpInjectorBase implements MultiHostInjector {

  @Override
  public void getLanguagesToInject(@NotNull MultiHostRegistrar registrar, @NotNull PsiElement host) {
    InjectionResult injectionResult = registerInjection(registrar, host);
    // Post-processing runs only when registration reports an injection; subclasses extend it by
    // overriding processInjectedResult.
    if (injectionResult.isInjected()) {
      processInjectedResult(injectionResult, host);
    }
  }

  protected void processInjectedResult(InjectionResult injectionResult, @NotNull PsiElement host) {
    // Injected text with fragments that cannot be parsed is flagged with FRANKENSTEIN_INJECTION on
    // the host's injected file, keyed by the injected language.
    if (injectionResult.containsUnparsableFragment()) {
      // The language is looked up again from the host, and a null result skips the flag.
      Language injectedLanguage = getInjectedLanguage(host);
      if (injectedLanguage != null) {
        InjectorUtils.putInjectedFileUserData(host, injectedLanguage, InjectedLanguageUtil.FRANKENSTEIN_INJECTION, true);
      }
    }
  }

  @NotNull
  @Override
  public List<? extends Class<? extends PsiElement>> elementsToInjectIn() {
    // Every PHP injector reports the same host element classes from PhpInjectionUtil.
    return PhpInjectionUtil.ELEMENTS_TO_INJECT_IN;
  }

  /**
   * Returns the language named for the host, or null when nothing should be injected.
   */
  @Nullable
  protected abstract Language doGetInjectedLanguage(@NotNull PsiElement host);

  /**
   * Returns the language to inject into the host, replacing regexp and PHP with their PHP-specific variants.
   */
  @Nullable
  public Language getInjectedLanguage(@NotNull PsiElement host) {
    Language result = doGetInjectedLanguage(host);
    // Language.is compares with the given instance, so a null result fails both checks and is
    // returned unchanged; a host resolved to plain regexp gets PhpRegexpLanguage instead.
    if (RegExpLanguage.INSTANCE.is(result)) return PhpRegexpLanguage.INSTANCE;
    if (PhpLanguage.INSTANCE.is(result)) return PhpLanguage.INJECTABLE_INSTANCE;
    return result;
  }

  protected InjectionResult registerInjection(@NotNull MultiHostRegistrar registrar, @NotNull PsiElement host) {
    Language injectedLanguage = getInjectedLanguage(host);
    if (injectedLanguage != null) {
      // The fragments are taken from the largest string literal around the host, which need not be
      // the host itself; with no language or no literal the result is EMPTY.
      PsiElement stringLiteral = PhpInjectionUtil.getLargestStringLiteral(host);
      if (stringLiteral != null) {
        InjectionResult injectionInfo = PhpInjectionUtil.collectInjections(stringLiteral, injectedLanguage);
        // The collected result goes through patchResult before registration, so another injector's
        // patch decides what is registered.
        return PhpInjectionUtil.registerStringLiteralInjection(stringLiteral, host, registrar, injectedLanguage,
                                                               patchResult(host.getProject(), injectionInfo));
      }
    }
    return InjectionResult.EMPTY;
  }

  @Nullable
  protected InjectionResult patchInjectionResult(@NotNull InjectionResult injectionResult) {
    // By default no patch is offered; a subclass returns a replacement result to take over.
    return null;
  }

  // The first non-null patch offered by any registered PHP injector replaces the result
  @NotNull
  private static InjectionResult patchResult(@NotNull Project project, @NotNull InjectionResult injectionResult) {
    // Extensions that are not PhpInjectorBase are dropped by select, and with no patch the
    // collected result is kept as it is.
    return StreamEx
      .of(MULTIHOST_INJECTOR_EP_NAME.getExtensions(project))
      .select(PhpInjectorBase.class)
      .map(injector -> injector.patchInjectionResult(injectionResult))
      .nonNull()
      .findFirst()
      .orElse(injectionResult);
  }

  @Nullable
  public static PhpDocComment getDocComment(@NotNull PsiElement element) {
    // Only string literals are searched, so any other element gets null.
    if (!(element instanceof StringLiteralExpression)) {
      return null;
    }

    PsiElement previous = ((PhpPsiElement)element).getPrevPsiSibling();
    // A PHPDoc comment directly before the literal takes priority over any search through its
    // parents.
    if (previous instanceof PhpDocComment) return (PhpDocComment)previous;

    PsiElement parent = element.getParent();
    // A literal with no earlier sibling inside an argument list, statement, default value or array
    // value is searched from that parent instead; for example, the doc comment before an array
    // entry applies to the literal inside it.
    if (previous == null &&
        (parent instanceof ParameterList || parent instanceof Statement ||
         PhpPsiUtil.isOfType(parent, PhpElementTypes.PARAMETER_DEFAULT_VALUE, PhpElementTypes.ARRAY_VALUE))) {
      element = parent;
    }
    else if (PhpPsiUtil.isOfType(parent, PhpElementTypes.ARRAY_KEY)) {
      parent = parent.getParent();
      // For an array key the search moves to the key's parent, and if that is an array creation
      // expression it moves one level further to that expression's parent.
      element = PhpPsiUtil.isOfType(parent, PhpElementTypes.ARRAY_CREATION_EXPRESSION) ? parent.getParent() : parent;
    }
    while (element.getParent() instanceof BinaryExpression) element = element.getParent();

    previous = ((PhpPsiElement)element).getPrevPsiSibling();
    return previous instanceof PhpDocComment ? (PhpDocComment)previous : null;
  }
}

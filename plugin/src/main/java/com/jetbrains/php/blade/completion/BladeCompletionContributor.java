/*
 * Registers three basic completion providers for Blade files. Directive names from the project's
 * injection mapping service are offered outside Blade tokens in Blade-typed files, where the '@'
 * is inserted, and inside directive tokens, where it is already present. Parametrized directives
 * also get parentheses, with the caret placed inside them. In PHP injected into a Blade host, a
 * BladeDirectiveStack walks the directives before the host. It adds the variables introduced by
 * each directive still left open at that point.
 */
package com.jetbrains.php.blade.completion;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementBuilder;
import com.intellij.lang.injection.InjectedLanguageManager;
import com.intellij.openapi.util.Pair;
import com.intellij.openapi.util.TextRange;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiLanguageInjectionHost;
import com.intellij.psi.impl.source.tree.injected.InjectedFileViewProvider;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ProcessingContext;
import com.jetbrains.php.blade.BladeFileType;
import com.jetbrains.php.blade.BladeLanguage;
import com.jetbrains.php.blade.injection.BladeInjectionMappingService;
import com.jetbrains.php.blade.parser.BladeDirectiveStack;
import com.jetbrains.php.blade.psi.BladePsiDirective;
import com.jetbrains.php.blade.psi.BladePsiLanguageInjectionHost;
import com.jetbrains.php.blade.psi.BladeTokenSets;
import com.jetbrains.php.completion.insert.PhpInsertHandlerUtil;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

import static com.intellij.patterns.PlatformPatterns.psiElement;
import static com.intellij.patterns.PlatformPatterns.virtualFile;

public class BladeCompletionContributor extends CompletionContributor {
  public BladeCompletionContributor() {
    // Matches non-Blade elements of a Blade file, such as HTML text, so the chosen name also needs
    // its '@'.
    extend(CompletionType.BASIC,
           psiElement().inVirtualFile(virtualFile().ofType(BladeFileType.INSTANCE)).andNot(psiElement().withLanguage(BladeLanguage.INSTANCE)),
           new BladeDirectiveCompletionProvider(false));

    // Inside a directive token the '@' is already part of the text.
    extend(CompletionType.BASIC,
           psiElement().withLanguage(BladeLanguage.INSTANCE).withElementType(BladeTokenSets.DIRECTIVES),
           new BladeDirectiveCompletionProvider(true));

    // Any PHP element matches here; the provider itself returns early unless the file is injected
    // into a Blade host.
    extend(CompletionType.BASIC,
           psiElement().withLanguage(PhpLanguage.INSTANCE),
           new BladeIntroducedVariablesCompletionProvider()
    );
  }

  private static class BladeDirectiveCompletionProvider extends CompletionProvider<CompletionParameters> {
    /**
     * True when the completed token already holds the '@', so the insert handler must not add one.
     */
    private final boolean myInDirective;

    private BladeDirectiveCompletionProvider(final boolean inDirective) {
      myInDirective = inDirective;
    }

    protected void addCompletions(
      @NotNull CompletionParameters parameters, final ProcessingContext context,
      @NotNull CompletionResultSet result
    ) {
      final BladeInjectionMappingService service = BladeInjectionMappingService.getInstance(
        parameters.getOriginalFile().getProject());

      // Every configured directive is offered, and the result set's prefix matcher filters them.
      // The lookup string drops the first character, so "@section" becomes "section", and the
      // presentable text puts the '@' back.
      final List<BladeInjectionMappingService.InjectionData> dataList = service.getState().getDataList();
      for (BladeInjectionMappingService.InjectionData data : dataList) {
        LookupElementBuilder builder = createLookupBuilder(data.getDirective().substring(1), data.isParametrized());
        result.addElement(builder);
      }
    }

    private LookupElementBuilder createLookupBuilder(String name, final boolean isParametrized) {
      final InsertHandler<LookupElement> handler = new InsertHandler<LookupElement>() {
        public void handleInsert(InsertionContext context, LookupElement item) {
          if (!myInDirective) {
            // Inserted at the start offset, before the completed name, so "section" becomes
            // "@section"; the caret moves along, so later caret-relative steps still hold.
            context.getEditor().getDocument().insertString(context.getStartOffset(), "@");
          }
          if (isParametrized) {
            // A '(' typed to pick the item is dropped because the handler places parentheses
            // itself.
            if (context.getCompletionChar() == '(') {
              context.setAddCompletionChar(false);
            }
            // With no '(' at the caret, "(" is inserted, plus ")" unless one already follows; when
            // both are inserted the caret steps back one to sit between them.
            if (!PhpInsertHandlerUtil.isStringAtCaret(context.getEditor(), "(")) {
              final boolean isClosed = PhpInsertHandlerUtil.isStringAtCaret(context.getEditor(), ")");
              PhpInsertHandlerUtil.insertStringAtCaret(context.getEditor(), isClosed ? "(" : "()");
              if (!isClosed) {
                context.getEditor().getCaretModel().moveCaretRelatively(-1, 0, false, false, true);
              }
            }
            else if (PhpInsertHandlerUtil.isStringAtCaret(context.getEditor(), "()")) {
              context.getEditor().getCaretModel().moveCaretRelatively(1, 0, false, false, true);
            }
            else {
              // A '(' followed by something else: step past it and, if no ')' follows, add one and
              // step back so the caret stays inside.
              context.getEditor().getCaretModel().moveCaretRelatively(1, 0, false, false, true);
              if (!PhpInsertHandlerUtil.isStringAtCaret(context.getEditor(), ")")) {
                PhpInsertHandlerUtil.insertStringAtCaret(context.getEditor(), ")");
                context.getEditor().getCaretModel().moveCaretRelatively(-1, 0, false, false, true);
              }
            }
          }
          // Commits the edits so the PSI matches the changed document.
          context.commitDocument();
        }
      };
      return LookupElementBuilder.create(name).withBoldness(true).withPresentableText('@' + name).withInsertHandler(handler);
    }
  }

  private static class BladeIntroducedVariablesCompletionProvider extends CompletionProvider<CompletionParameters> {
    protected void addCompletions(
      @NotNull final CompletionParameters parameters, final ProcessingContext context,
      @NotNull final CompletionResultSet result
    ) {
      PsiElement originalPosition = parameters.getOriginalPosition();
      // Works only in an injected file whose host is a BladePsiLanguageInjectionHost; any other
      // host adds nothing.
      if (originalPosition != null && parameters.getOriginalFile().getViewProvider() instanceof InjectedFileViewProvider) {
        InjectedLanguageManager manager = InjectedLanguageManager.getInstance(parameters.getEditor().getProject());
        PsiLanguageInjectionHost host = manager.getInjectionHost(originalPosition);
        if (!(host instanceof BladePsiLanguageInjectionHost)) return;

        // The stack is used only for its unmatched-directive callbacks: missing openings are
        // ignored, and each directive still open before the host adds its variables.
        BladeDirectiveStack stack = new BladeDirectiveStack() {
          protected void reportMissingOpeningProblem(final BladePsiDirective directive) {
          }

          protected void reportMissingClosingProblem(final BladePsiDirective directive) {
            final Object[] dirVariables = collectVariableLookupElements(directive);
            if (dirVariables != null) {
              for (Object variable : dirVariables) {
                result.addElement((LookupElement)variable);
              }
            }
          }
        };
        // Results reach the completion set through the callback above while the directives before
        // the host are walked.
        stack.handleDirectivesBeforeElement((BladePsiLanguageInjectionHost)host);
      }
    }

    /**
     * Returns null when the directive has no injection host child or the manager reports no
     * injected files. Otherwise it returns the variable variants that the caller casts to
     * LookupElement.
     */
    @Nullable
    private static Object[] collectVariableLookupElements(final BladePsiDirective element) {
      final BladePsiLanguageInjectionHost injectionHost = PsiTreeUtil.getChildOfType(element, BladePsiLanguageInjectionHost.class);
      if (injectionHost == null) return null;

      final InjectedLanguageManager lanManager = InjectedLanguageManager.getInstance(element.getProject());
      final List<Pair<PsiElement,TextRange>> files = lanManager.getInjectedPsiFiles(injectionHost);
      if (files == null) return null;

      // Only the first injected PSI file of the directive's host is searched for variables.
      return VariableImpl.getVariableVariants(files.get(0).first, false);
    }
  }
}

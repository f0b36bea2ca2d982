/*
 * Puts gutter markers on WordPress hook calls that link each call to the calls on the other side
 * of the same hook. collectSlowLineMarkers sends each element to handlePotentialHook. That method
 * decides whether the element is a registration or an invocation call with a literal hook name,
 * and asks WPHooksIndex which files in the scope hold that hook key. It walks those files with a
 * single MyHookInteractionsCollector and passes any non-empty result to a HookInteractionConsumer.
 * The marker consumer turns the result into a LineMarkerInfo with a tooltip from
 * OverriddenHookTooltipGenerator, while collectHookInteractions uses the same path to return the
 * list directly.
 */
package com.jetbrains.php.wordpress.hooks;

import com.intellij.codeInsight.daemon.DefaultGutterIconNavigationHandler;
import com.intellij.codeInsight.daemon.LineMarkerInfo;
import com.intellij.codeInsight.daemon.LineMarkerProvider;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.markup.GutterIconRenderer;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.search.LocalSearchScope;
import com.intellij.psi.search.SearchScope;
import com.intellij.util.Function;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.wordpress.WPBundle;
import com.jetbrains.php.wordpress.settings.WPDataService;

import icons.WordPressIcons;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashSet;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class WPHookRegistrationLineMarkerProvider implements LineMarkerProvider {
  private static final Logger LOG = Logger.getInstance(WPHookRegistrationLineMarkerProvider.class);

  /**
   * Returning null means no marker comes from the fast pass; every marker here is built in
   * collectSlowLineMarkers.
   */
  @Override
  public LineMarkerInfo<?> getLineMarkerInfo(@NotNull PsiElement element) {
    return null;
  }

  @Override
  public void collectSlowLineMarkers(@NotNull List<PsiElement> elements,
                                     @NotNull Collection<LineMarkerInfo> result) {
    for (PsiElement element : elements) {
      handlePotentialHook(element, result);
    }
  }

  /**
   * Returns the calls found for the hook at functionReference. The result stays the empty default
   * of the Ref when the element is no hook call, the plugin is disabled or nothing matches,
   * because the consumer only runs for a non-empty list. A null mode means the opposite side of
   * the element's own call.
   */
  public static List<@NotNull FunctionReference> collectHookInteractions(@Nullable PsiElement functionReference,
                                                                         @Nullable MyHookInteractionsCollector.Mode mode,
                                                                         @NotNull SearchScope scope) {
    Ref<List<FunctionReference>> result = Ref.create(Collections.emptyList());
    handlePotentialHook(functionReference, mode, scope, (hook, isInvocation, interactions) -> result.set(interactions));
    return result.get();
  }

  /**
   * The marker path searches everything in the project scope and leaves the mode null, so markers
   * always show the counterpart side.
   */
  private static void handlePotentialHook(PsiElement element, HookInteractionConsumer hookInteractionConsumer) {
    handlePotentialHook(element, null, GlobalSearchScope.allScope(element.getProject()), hookInteractionConsumer);
  }

  private static void handlePotentialHook(PsiElement element, final @Nullable MyHookInteractionsCollector.Mode mode,
                                          @NotNull SearchScope scope, HookInteractionConsumer hookInteractionConsumer) {
    final GlobalSearchScope gScope;
    // The file-based index takes only a GlobalSearchScope, so a local scope is turned into a files
    // scope over its virtual files. Any other scope kind is logged and produces nothing.
    if (scope instanceof LocalSearchScope) {
      gScope = GlobalSearchScope.filesScope(element.getProject(), Arrays.asList(((LocalSearchScope)scope).getVirtualFiles()));
    }
    else if (scope instanceof GlobalSearchScope) {
      gScope = (GlobalSearchScope)scope;
    }
    else {
      LOG.warn(String.format("Search scope '%s' is not supported", scope.getClass().getName()));
      return;
    }
    // Registration is tried first. isInvocation describes the calls being collected: it is true
    // when the element is a registration whose counterparts are invocations, and false when an
    // invocation looks for registrations.
    boolean isInvocation = true;
    WPHook hook = WPHookUtils.getPotentialHookFromRegistration(element, true);
    MyHookInteractionsCollector.Mode lookFor =
      mode != null ? mode
                   : MyHookInteractionsCollector.Mode.INVOCATIONS;
    if (hook == null) {
      hook = WPHookUtils.getPotentialHookFromInvocation(element, true);
      isInvocation = false;
      lookFor = mode != null ? mode
                             : MyHookInteractionsCollector.Mode.REGISTRATIONS;
    }
    if (hook == null) {
      return;
    }
    WPDataService dataService = WPDataService.getInstance(element.getProject());
    if (!dataService.isEnabled()) {
      return;
    }
    // The index only narrows the set of files to parse; each file it returns is still walked in
    // full to find the exact calls.
    Collection<VirtualFile> filesWithKeys =
      FileBasedIndex.getInstance().getContainingFiles(WPHooksIndex.KEY, hook, gScope);
    if (filesWithKeys.isEmpty()) {
      return;
    }
    // One visitor is shared across all files, so its list gathers matches from every file in index
    // order.
    MyHookInteractionsCollector visitor = new MyHookInteractionsCollector(hook, lookFor);
    for (VirtualFile vFile : filesWithKeys) {
      // Files that no longer map to PSI are skipped instead of aborting the search.
      PsiFile file = element.getManager().findFile(vFile);
      if (file == null) {
        continue;
      }
      file.accept(visitor);
    }
    if (visitor.getHookInteractions().isEmpty()) {
      return;
    }
    hookInteractionConsumer.accept(hook, isInvocation, visitor.getHookInteractions());
  }

  /**
   * The cast to FunctionReference holds because both hook getters return null for anything else.
   * The marker is anchored on the name element with an empty range at the call's text offset; a
   * call without a name node gets no marker.
   */
  private static void handlePotentialHook(PsiElement element, Collection<? super LineMarkerInfo<?>> result) {
    handlePotentialHook(element, (hook, isInvocation, interactions) -> {
      String title = isInvocation ? WPBundle
        .message("wp.choose.invocation.of.hook.0", hook) :
                     WPBundle
                       .message("wp.choose.registration.of.hook.0", hook);
      FunctionReference reference = (FunctionReference)element;
      ASTNode nameNode = reference.getNameNode();
      PsiElement nameElement = nameNode == null ? null : nameNode.getPsi();
      if (nameElement != null) {
        result.add(
          new LineMarkerInfo<>(
                         nameElement, new TextRange(element.getTextOffset(),
                                                    element.getTextOffset()),
                     isInvocation ?
                     WordPressIcons.ImplementedHook :
                     WordPressIcons.ImplementingHook,
                     new OverriddenHookTooltipGenerator(interactions, isInvocation),
                     new DefaultGutterIconNavigationHandler<>(interactions, title), GutterIconRenderer.Alignment.LEFT));
      }
    });
  }

  /**
   * Receives the hook, whether the collected calls are invocations, and the non-empty list of
   * those calls.
   */
  private interface HookInteractionConsumer {
    void accept(WPHook hook, boolean isInvocation, List<FunctionReference> hookInteractions);
  }

  /**
   * Collects, in traversal order, calls whose first argument parses to a name equal to myHook's
   * name, filtered by myMode.
   */
  public static final class MyHookInteractionsCollector extends PhpRecursiveElementVisitor {
    private final List<FunctionReference> myHookInteractions = new ArrayList<>();
    private final WPHook myHook;
    private final Mode myMode;

    MyHookInteractionsCollector(WPHook hookName, Mode mode) {
      myHook = hookName;
      myMode = mode;
    }

    @Override
    public void visitPhpFunctionCall(FunctionReference reference) {
      // Calling super first keeps the recursion going into children, so hook calls nested inside
      // other calls' arguments are found too. The name is parsed with stringLiteralOnly false, so
      // concatenated or interpolated first arguments still take part in the comparison.
      super.visitPhpFunctionCall(reference);
      final WPHookName currentParameter = WPHookUtils.getHookNameFromInvocation(reference, false);
      // ALL accepts any function whose first argument matches, even one that is no hook function.
      // INVOCATIONS and REGISTRATIONS also require the function name to be a known method of that
      // kind in WPHookType.
      switch (myMode) {
        case ALL:
          if (myHook.getName().equals(currentParameter)) {
            myHookInteractions.add(reference);
          }
          return;
        case INVOCATIONS:
          if (myHook.getName().equals(currentParameter) &&
              WPHookType.findByInvocationMethod(reference.getName()) != null) {
            myHookInteractions.add(reference);
          }
          return;
        case REGISTRATIONS:
          if (myHook.getName().equals(currentParameter) &&
              WPHookType.findByRegistrationMethod(reference.getName()) != null) {
            myHookInteractions.add(reference);
          }
      }
    }

    List<FunctionReference> getHookInteractions() {
      return myHookInteractions;
    }

    public enum Mode {
      ALL, INVOCATIONS, REGISTRATIONS
    }
  }

  /**
   * Builds the gutter tooltip from the collected calls; myIsInvocations only selects the wording.
   */
  private static final class OverriddenHookTooltipGenerator implements Function<PsiElement, String> {
    private final List<? extends FunctionReference> myInvocations;
    private final boolean myIsInvocations;

    private OverriddenHookTooltipGenerator(List<? extends FunctionReference> invocations, boolean isInvocations) {
      myInvocations = invocations;
      myIsInvocations = isInvocations;
    }

    @Override
    public String fun(PsiElement element) {
      // Above six calls the file list is dropped. For example, seven calls give just the generic
      // has-invocations or has-registrations message.
      if (myInvocations.size() > 6) {
        if (myIsInvocations) {
          return WPBundle.message("wp.has.invocations");
        }
        else {
          return WPBundle.message("wp.has.registrations");
        }
      }
      StringBuilder sb = new StringBuilder();
      sb.append(myIsInvocations ? WPBundle.message("wp.is.invoked.in") : WPBundle.message("wp.is.registered.in")).append("<br/>");
      // Files are deduplicated by short name only, so two files with the same name in different
      // directories are listed once.
      Set<String> fileNames = new HashSet<>();
      boolean hasRealInvocations = false;
      for (FunctionReference invocation : myInvocations) {
        PsiFile file = invocation.getContainingFile();
        if (file != null) {
          final String fileName = file.getName();
          if (!fileNames.contains(fileName)) {
            sb.append(" '").append(fileName).append("'").append("<br/>");
            fileNames.add(fileName);
          }
          hasRealInvocations = true;
        }
      }
      // If no call had a containing file, the fallback is the invocations message even when the
      // calls are registrations.
      return hasRealInvocations ? sb.toString() : WPBundle.message("wp.has.invocations");
    }
  }
}

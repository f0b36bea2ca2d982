/*
 * Offers completion of WordPress hook names inside the first string argument of hook-related PHP
 * calls, such as add_action, apply_filters or remove_filter. The static map ties each completable
 * function name to a hook type, and the constructor builds the completion pattern from that map's
 * keys. The provider looks up the hook type from the enclosing call's name, reads the hooks index
 * and keeps the matching names. Each name is shown as a lookup element; names with non-literal
 * parts are inserted as a live template.
 */
package com.jetbrains.php.wordpress.hooks;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Document;
import com.intellij.openapi.project.DumbAware;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.PsiElementPattern;
import com.intellij.psi.PsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.util.ArrayUtilRt;
import com.intellij.util.CommonProcessors;
import com.intellij.util.ProcessingContext;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.wordpress.settings.WPDataService;

import icons.WordPressIcons;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class WPHookCompletionContributor extends CompletionContributor implements DumbAware {

  private static final Logger LOG = Logger.getInstance(WPHookCompletionContributor.class);

  /**
   * Maps a PHP function name to the hook type whose names it takes; when a name is put twice, the
   * type put last wins.
   */
  @NonNls private static final Map<String, WPHookType> COMPLETABLE_FUNCTIONS;

  static {
    COMPLETABLE_FUNCTIONS = new HashMap<>();
    // Registration and invocation names come from each hook type, then query and removal functions
    // are added by hand because the enum does not list them.
    for (WPHookType hookType : WPHookType.values()) {
      COMPLETABLE_FUNCTIONS.put(hookType.getRegistrationMethodName(), hookType);
      for (String invocationName : hookType.getInvocationMethodNames()) {
        COMPLETABLE_FUNCTIONS.put(invocationName, hookType);
      }
    }
    COMPLETABLE_FUNCTIONS.put("has_filter", WPHookType.FILTER);
    COMPLETABLE_FUNCTIONS.put("remove_filter", WPHookType.FILTER);
    COMPLETABLE_FUNCTIONS.put("remove_all_filters", WPHookType.FILTER);
    COMPLETABLE_FUNCTIONS.put("has_action", WPHookType.ACTION);
    COMPLETABLE_FUNCTIONS.put("did_action", WPHookType.ACTION);
    COMPLETABLE_FUNCTIONS.put("remove_action", WPHookType.ACTION);
    COMPLETABLE_FUNCTIONS.put("remove_all_actions", WPHookType.ACTION);
  }

  public WPHookCompletionContributor() {
    // The key set is read once here, so names added to the map after construction would not widen
    // the pattern.
    PsiElementPattern.Capture<PsiElement> parameterListCapture =
        WPHookUtils.getHookMethodParameterListCapture(ArrayUtilRt.toStringArray(COMPLETABLE_FUNCTIONS.keySet()));
    // Completion only fires for a leaf inside a STRING literal that is the first child of a
    // parameter list matched for the completable function names.
    extend(
        CompletionType.BASIC,
        PlatformPatterns.psiElement().withParent(PlatformPatterns.psiElement(PhpElementTypes.STRING).withParent(parameterListCapture).isFirstAcceptedChild(PlatformPatterns.psiElement())),
        new WPHooksCompletionProvider());
  }

  /**
   * Gathers every key of the hooks index, with duplicates removed by the processor. It keeps those
   * of the requested type that are still held by at least one file and whose starred lookup string
   * matches the prefix. Matching uses the same starred string the lookup element exposes, so the
   * filtering here agrees with the filtering the platform applies later.
   */
  private static Collection<WPHookName> getAllHooksInvocationsFromIndex(WPHookType hookType,
                                                                        @NotNull PrefixMatcher prefixMatcher,
                                                                        @NotNull Project project) {
    CommonProcessors.CollectUniquesProcessor<WPHook> processor = new CommonProcessors.CollectUniquesProcessor<>();

    FileBasedIndex fileBasedIndex = FileBasedIndex.getInstance();
    fileBasedIndex.processAllKeys(WPHooksIndex.KEY, processor, project);
    Collection<WPHook> hooks = processor.getResults();

    // keep hooks of the requested type that are still present in some file and match the prefix
    List<WPHookName> suitableHookNames = new ArrayList<>();
    GlobalSearchScope allScope = GlobalSearchScope.allScope(project);
    for (WPHook hook : hooks) {
      if (hook != null && hookType == hook.getType()) {
        // processAllKeys can report keys that no file holds any more, so each key is checked
        // against the whole project scope to drop stale hooks.
        Collection<VirtualFile> containingFiles = fileBasedIndex.getContainingFiles(WPHooksIndex.KEY, hook, allScope);
        if (containingFiles.isEmpty()) {
          continue;
        }
        String lookup = createLookupString(hook.getName());
        // An empty starred string is skipped, because it gives the user nothing to type against.
        if (!lookup.isEmpty() && prefixMatcher.prefixMatches(lookup)) {
          suitableHookNames.add(hook.getName());
        }
      }
    }

    return suitableHookNames;
  }

  private static class WPHooksCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    public void addCompletions(
        @NotNull CompletionParameters parameters,
        @NotNull ProcessingContext context,
        @NotNull CompletionResultSet result
    ) {
      Project project = parameters.getOriginalFile().getProject();
      WPDataService wpDataService = WPDataService.getInstance(project);
      // No items are offered while WordPress support is off for the project.
      if (!wpDataService.isEnabled()) {
        return;
      }
      // The original position is in the real file rather than the completion copy, so the
      // enclosing function reference found here reflects the user's code.
      PsiElement element = parameters.getOriginalPosition();
      FunctionReference functionCall = PhpPsiUtil.getParentOfClass(element, FunctionReference.class);
      if (functionCall == null) {
        return;
      }
      String functionName = functionCall.getName();
      WPHookType hookType = COMPLETABLE_FUNCTIONS.get(functionName);
      // The pattern can match inside a nested call whose name is not in the map; such calls get no
      // hook items.
      if (hookType == null) {
        return;
      }

      // Passing the result's own matcher filters names before lookup elements are built, instead
      // of creating one element per indexed hook.
      PrefixMatcher prefixMatcher = result.getPrefixMatcher();
      Collection<WPHookName> functionNameFromIndex = getAllHooksInvocationsFromIndex(hookType, prefixMatcher, project);
      LOG.debug("Completion " + hookType);
      for (WPHookName s : functionNameFromIndex) {
        LOG.debug(s.toString());
        result.addElement(new HookRegistrationLookupElement(s));
      }
    }
  }

  /**
   * Wraps one hook name. Its starred form is the text matched and inserted, while the descriptive
   * form is what the popup shows.
   */
  static final class HookRegistrationLookupElement extends LookupElement {
    private final WPHookName myHookName;
    private final String myLookupString;
    private final String myPresentableString;

    private HookRegistrationLookupElement(WPHookName hookName) {
      myHookName = hookName;
      myLookupString = createLookupString(myHookName);
      myPresentableString = WPHookUtils.createDescriptivePresentation(myHookName);
    }

    @Override
    public void renderElement(@NotNull LookupElementPresentation presentation) {
      presentation.setItemText(myPresentableString);
      presentation.setIcon(WordPressIcons.HookElement);
    }

    @NotNull
    @Override
    public String getLookupString() {
      return myLookupString;
    }

    /**
     * Pure-string names keep the default insertion of the starred lookup string. Otherwise that
     * text is removed and the document committed so the PSI matches before the template starts.
     * The template rebuilds the name with literal parts as fixed text and expression parts as
     * editable variables prefilled with their own text.
     */
    @Override
    public void handleInsert(@NotNull InsertionContext context) {
      if (!myHookName.isPureString()) {
        Document document = context.getEditor().getDocument();
        document.replaceString(context.getStartOffset(), context.getTailOffset(), "");
        context.commitDocument();
        Template template = TemplateManager.getInstance(context.getProject()).createTemplate("", "");
        for (WPHookNamePart hookNamePart : myHookName.getParts()) {
          if (hookNamePart.isStringValue()) {
            template.addTextSegment(hookNamePart.getText());
          }
          else {
            template.addVariable(hookNamePart.getText(), new ConstantNode(hookNamePart.getText()), true);
          }
        }
        TemplateManager.getInstance(context.getProject()).startTemplate(context.getEditor(), template);
      }
    }
  }

  @NotNull
  private static String createLookupString(WPHookName hookName) {
    return WPHookUtils.createStarredPresentation(hookName);
  }
}

/*
 * Offers names of Drupal hook implementations while a function name is typed in a .module or .inc
 * file of a module. The provider gathers hook names from two sources, hook descriptions in
 * DrupalHooksIndex filtered by Drupal version and functions named hook_* found through the PHP
 * function name index in API files, prefixes each with the module name and merges them. Choosing
 * an entry inserts the name, copies the parameter list of the matching hook_ documentation
 * function, runs Complete Statement, and then places a doc comment rendered from a file template
 * before the new function.
 */
package com.jetbrains.php.drupal.hooks;

import com.intellij.codeInsight.completion.CompletionContributor;
import com.intellij.codeInsight.completion.CompletionParameters;
import com.intellij.codeInsight.completion.CompletionProvider;
import com.intellij.codeInsight.completion.CompletionResultSet;
import com.intellij.codeInsight.completion.CompletionType;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.completion.PrefixMatcher;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.ide.fileTemplates.FileTemplate;
import com.intellij.ide.fileTemplates.FileTemplateManager;
import com.intellij.notification.Notification;
import com.intellij.notification.NotificationType;
import com.intellij.notification.Notifications;
import com.intellij.openapi.actionSystem.DataContext;
import com.intellij.openapi.actionSystem.IdeActions;
import com.intellij.openapi.actionSystem.impl.SimpleDataContext;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.actionSystem.EditorActionManager;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.patterns.PlatformPatterns;
import com.intellij.patterns.StandardPatterns;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.impl.source.tree.LeafPsiElement;
import com.intellij.psi.search.GlobalSearchScope;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.CommonProcessors;
import com.intellij.util.ProcessingContext;
import com.intellij.util.containers.HashSet;
import com.intellij.util.indexing.FileBasedIndex;
import com.jetbrains.php.completion.insert.PhpInsertHandlerUtil;
import com.jetbrains.php.drupal.DrupalBundle;
import com.jetbrains.php.drupal.DrupalUtil;
import com.jetbrains.php.drupal.DrupalVersion;
import com.jetbrains.php.drupal.settings.DrupalDataService;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionNameIndex;

import java.io.IOException;
import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Properties;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class DrupalHooksCompletionContributor extends CompletionContributor {
  /**
   * Name of the file template pattern used for the doc comment; HOOK_NAME_ATTR is the template
   * variable that receives the hook name without the module prefix.
   */
  private static final String HOOK_IMPLEMENTATION_DOC_COMMENT_TEMPLATE_NAME = "Drupal Hook Implementation Doc Comment";
  private static final String HOOK_NAME_ATTR = "HOOK_NAME";

  public DrupalHooksCompletionContributor() {
    // The pattern limits completion to elements inside a function declaration in files whose names
    // end with ".module" or ".inc".
    extend(CompletionType.BASIC,
           PlatformPatterns.psiElement().inside(PlatformPatterns.psiElement().withElementType(PhpStubElementTypes.FUNCTION)).inFile(
             PlatformPatterns.psiElement(PhpFile.class).withName(
               StandardPatterns.or(StandardPatterns.string().endsWith(".module"), StandardPatterns.string().endsWith(".inc")))),
           new DrupalHooksCompletionProvider());
  }

  private static class DrupalHooksCompletionProvider extends CompletionProvider<CompletionParameters> {
    @Override
    public void addCompletions(@NotNull CompletionParameters parameters, ProcessingContext context, @NotNull CompletionResultSet result) {
      Project project = parameters.getOriginalFile().getProject();
      DrupalDataService service = DrupalDataService.getInstance(project);
      // Nothing is offered unless Drupal support is enabled for the project and a Drupal version
      // is set, since the index source filters by that version.
      if (!service.isEnabled()) {
        return;
      }
      DrupalVersion drupalVersion = service.getVersion();
      if (drupalVersion == null) {
        return;
      }
      PsiFile psiFile = parameters.getOriginalFile();
      String fileName = psiFile.getName();
      if (!fileName.endsWith(".module") && !fileName.endsWith(".inc")) {
        return;
      }
      // A file that does not resolve to a module name gets no completions, because every
      // suggestion is built as "<module>_<hook>".
      String moduleName = DrupalUtil.getModuleName(psiFile.getVirtualFile(), null);
      if (moduleName == null) {
        return;
      }
      PsiElement position = parameters.getPosition().getOriginalElement();
      PsiElement parent = position.getParent();
      // Only the identifier that names a function declaration qualifies, as when the caret is in
      // "function mymod_|".
      if (!(position instanceof LeafPsiElement)
          || !(parent instanceof Function)
          || position.getNode().getElementType() != PhpTokenTypes.IDENTIFIER) {
        return;
      }
      PrefixMatcher prefixMatcher = result.getPrefixMatcher();
      // On the first invocation with nothing typed, no suggestions are made; a typed prefix or a
      // repeated invocation is required, since both sources walk every key of an index.
      if (parameters.getInvocationCount() <= 1 && prefixMatcher.getPrefix().length() <= 0) {
        return;
      }
      Collection<String> functionNamesFromIndex = getAllHooksInvocationsFromIndex(prefixMatcher, moduleName, drupalVersion, project);
      Collection<String> functionNamesFromDocs = getAllHooksInvocationsFromDocs(prefixMatcher, moduleName, project);
      // The set merges names found in both sources, so a hook that is both invoked and documented
      // appears once.
      Collection<String> functionNames = new HashSet<String>();
      functionNames.addAll(functionNamesFromIndex);
      functionNames.addAll(functionNamesFromDocs);
      for (String name : functionNames) {
        result.addElement(new HookImplementationLookupElement(name, moduleName));
      }
    }
  }

  /**
   * Walks every key of DrupalHooksIndex, keeps descriptions that suit the version, and builds
   * "<module>_<hook>"; with module "mymod" and hook "node_view" the candidate is
   * "mymod_node_view", kept only if it matches the typed prefix.
   */
  private static Collection<String> getAllHooksInvocationsFromIndex(@NotNull PrefixMatcher prefixMatcher,
                                                                    String moduleName,
                                                                    DrupalVersion version,
                                                                    Project project) {
    CommonProcessors.CollectUniquesProcessor<DrupalHookIndexDescription> processor = new CommonProcessors.CollectUniquesProcessor<>();
    FileBasedIndex index = FileBasedIndex.getInstance();
    index.processAllKeys(DrupalHooksIndex.KEY, processor, project);
    String prefix = moduleName + "_";
    List<String> filtered = new ArrayList<>();
    GlobalSearchScope searchScope = GlobalSearchScope.allScope(project);
    for (DrupalHookIndexDescription result : processor.getResults()) {
      if (!result.suits(version)) {
        continue;
      }
      String hookImplementationText = prefix + result.getName();
      if (!prefixMatcher.prefixMatches(hookImplementationText)) {
        continue;
      }
      // processAllKeys may report keys that no file holds any more, so a key is kept only if some
      // file in the project scope still contains it.
      Collection<VirtualFile> fileCollection = index.getContainingFiles(DrupalHooksIndex.KEY, result, searchScope);
      if (fileCollection.isEmpty()) {
        continue;
      }
      filtered.add(hookImplementationText);
    }
    return filtered;
  }

  /**
   * Walks every PHP function name, keeps those starting with "hook_", and swaps that prefix for
   * the module prefix, so "hook_menu" becomes "mymod_menu" for module "mymod".
   */
  private static Collection<String> getAllHooksInvocationsFromDocs(@NotNull PrefixMatcher prefixMatcher,
                                                                   String moduleName,
                                                                   Project project) {
    CommonProcessors.CollectUniquesProcessor<String> processor = new CommonProcessors.CollectUniquesProcessor<>();
    FileBasedIndex.getInstance().processAllKeys(PhpFunctionNameIndex.KEY, processor, project);
    List<String> filtered = new ArrayList<>();
    GlobalSearchScope apiFilesScope = new NameSuffixFilesScope.ApiFilesScope(project);
    Collection<String> results = processor.getResults();
    String prefix = moduleName + "_";
    for (String key : results) {
      if (!key.startsWith(DrupalHooksUtils.HOOK_FUNCTION_NAME_PREFIX)) {
        continue;
      }
      String hookImplementationText = prefix + key.substring(DrupalHooksUtils.HOOK_FUNCTION_NAME_PREFIX.length());
      if (!prefixMatcher.prefixMatches(hookImplementationText)) {
        continue;
      }
      Collection<VirtualFile> fileCollection = FileBasedIndex.getInstance().getContainingFiles(PhpFunctionNameIndex.KEY, key, apiFilesScope);
      // A hook_ function declared only outside the API files scope is not offered.
      if (fileCollection.size() > 0) {
        filtered.add(hookImplementationText);
      }
    }
    return filtered;
  }

  /**
   * The lookup string is the full function name; the module name is kept so getSimpleHookName can
   * strip it back off to find the documentation function and fill the template.
   */
  static class HookImplementationLookupElement extends LookupElement {
    private final String myFunctionName;
    private final String myModuleName;

    private HookImplementationLookupElement(String functionName, String moduleName) {
      myFunctionName = functionName;
      myModuleName = moduleName;
    }

    @NotNull
    @Override
    public String getLookupString() {
      return myFunctionName;
    }

    @Override
    public void handleInsert(final InsertionContext context) {
      Editor editor = context.getEditor();
      // The base insertion runs first so the name is in the document before the parameter list is
      // added after the caret.
      super.handleInsert(context);
      // The parameter list text of hook_<name> from an .api.php file is copied as written and
      // wrapped in parentheses; with no such function, "()" is inserted.
      Function docFunction = DrupalHooksUtils.getDescriptiveFunctionByHookName(getSimpleHookName(), context.getProject());
      String parameterListText = "";
      if (docFunction != null) {
        ParameterList parameterList = PhpPsiUtil.getChildByCondition(docFunction, ParameterList.INSTANCEOF);
        if (parameterList != null) {
          parameterListText = parameterList.getText();
        }
      }
      parameterListText = "(" + parameterListText + ")";
      PhpInsertHandlerUtil.insertStringAtCaret(editor, parameterListText);
      // The editor's Complete Statement action finishes the declaration after the parentheses.
      completeFunction(editor, context.getProject());
      // The doc comment comes last, when the function text is in place, so that the element at the
      // start offset can be found as the inserted name.
      insertDocComment(getSimpleHookName(), context);
    }

    private static void completeFunction(Editor editor, Project project) {
      DataContext context = SimpleDataContext.getProjectContext(project);
      EditorActionManager.getInstance().getActionHandler(IdeActions.ACTION_EDITOR_COMPLETE_STATEMENT).execute(editor, context);
    }

    private static void insertDocComment(String simpleHookName, InsertionContext context) {
      // The element at the start offset is the identifier of the inserted name; its parent is the
      // element the comment goes before.
      PsiElement element = context.getFile().findElementAt(context.getStartOffset());
      if (element == null) {
        return;
      }
      PsiElement beforeElement = element.getParent();
      IElementType elementType = element.getNode().getElementType();
      if (elementType != PhpTokenTypes.IDENTIFIER) {
        return;
      }
      // When the identifier's parent is a Field or Constant, the comment is placed before that
      // element's parent instead.
      if (beforeElement instanceof Field || beforeElement instanceof Constant) {
        beforeElement = beforeElement.getParent();
      }
      if (beforeElement == null) {
        return;
      }
      PhpDocComment docComment = constructDocComment(simpleHookName, context.getProject());
      if (docComment != null) {
        PhpCodeEditUtil.insertDocCommentBefore(beforeElement, docComment);
      }
    }

    @Nullable
    private static PhpDocComment constructDocComment(String simpleHookName, Project project) {
      StringBuilder builder = new StringBuilder();
      // The "<?php" opening lets the text be parsed as PHP code rather than as inline HTML.
      builder.append("<?php\n");
      generateContent(simpleHookName, builder, project);
      PhpDocComment docComment = PhpPsiElementFactory.createFromText(project, PhpDocComment.class, builder.toString());
      if (docComment == null) {
        if (!ApplicationManager.getApplication().isUnitTestMode()) {
          Notifications.Bus.notify(new Notification(DrupalBundle.message("drupal.title"), DrupalBundle.message("drupal.invalid.template"),
                                                    DrupalBundle.message("drupal.can.not.build.a.php.doc.comment.0", builder.toString()),
                                                    NotificationType.ERROR));
        }
        else {
          assert false : "Invalid Drupal PHP Doc Comment Template.";
        }
        docComment = PhpPsiElementFactory.createFromText(project, PhpDocComment.class, "/**\n *\n */");
      }
      return docComment;
    }

    private static void generateContent(String simpleHookName, StringBuilder builder, Project project) {
      String docText = getTemplate(simpleHookName, project);
      if (docText == null || isEmptyDoc(docText)) {
        builder.append("/**\n *\n */");
        return;
      }
      docText = docText.replaceAll("(\\s*\\n)+", "\n");
      builder.append(docText);
    }

    @Nullable
    private static String getTemplate(String simpleHookName, Project project) {
      FileTemplate fileTemplate =
        FileTemplateManager.getInstance(project).getPattern(HOOK_IMPLEMENTATION_DOC_COMMENT_TEMPLATE_NAME);
      if (fileTemplate == null) {
        return null;
      }
      Properties attributes = new Properties();
      attributes.setProperty(HOOK_NAME_ATTR, simpleHookName);
      String template;
      try {
        // Renders the template with HOOK_NAME filled in; if rendering throws IOException, the raw
        // text is used with the variable left in place.
        template = fileTemplate.getText(attributes);
      }
      catch (IOException e) {
        template = fileTemplate.getText();
      }
      return template;
    }

    private static boolean isEmptyDoc(@NotNull String docText) {
      String textToCheck = docText.trim();
      return textToCheck.isEmpty() || textToCheck.matches("/\\*[\\*\\s]*/");
    }

    @NotNull
    public String getSimpleHookName() {
      // Every lookup element is created with a name built as "<module>_<hook>", so
      // "mymod_node_view" with module "mymod" gives "node_view".
      assert myFunctionName.startsWith(myModuleName + "_") : "funName = " + myFunctionName + ", moduleName = " + myModuleName;
      return myFunctionName.substring(myModuleName.length() + 1);
    }
  }
}

/*
 * Generates override or implement stubs in the PHP class at the caret. invoke collects candidate
 * methods from the class hierarchy and from the project's Object class, drops names the class
 * already declares, and lets the user pick in a dialog; in headless mode every candidate is used
 * without asking. It then builds the stub text, chooses an anchor element to insert before, and
 * inserts, reformats and adds use-imports inside a write action it opens itself. Subclasses supply
 * the dialog title, the no-candidates hint and an optional doc comment per method, and may
 * override canOverrideOrImplement to filter candidates.
 */
package com.jetbrains.php.lang.actions.generation;

import com.intellij.codeInsight.hint.HintManager;
import com.intellij.featureStatistics.FeatureUsageTracker;
import com.intellij.ide.util.MemberChooser;
import com.intellij.lang.ASTNode;
import com.intellij.lang.LanguageCodeInsightActionHandler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Condition;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.actions.PhpNamedElementNode;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.refactoring.importReferences.PhpClassReferenceResolver;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.Set;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

abstract class PhpOverrideImplementMethodsHandlerBase implements LanguageCodeInsightActionHandler {

  /**
   * Matches methods and field or constant declaration groups; invoke uses it to find the member
   * enclosing the caret so the new methods go right after that member.
   */
  private static final Condition<PsiElement> CLASS_MEMBER = new Condition<PsiElement>() {
    @Override
    public boolean value(PsiElement element) {
      return element instanceof Method ||
             PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_FIELDS) ||
             PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_CONSTANTS);
    }
  };

  @Override
  public boolean isValidFor(Editor editor, PsiFile file) {
    PhpClass phpClass = PhpCodeEditUtil.findClassAtCaret(editor, file);
    // Interfaces are rejected because this handler inserts method bodies.
    return phpClass != null && !phpClass.isInterface();
  }

  public void invoke(@NotNull final Project project, @NotNull final Editor editor, @NotNull PsiFile file) {
    FeatureUsageTracker.getInstance().triggerFeatureUsed("codeassists.overrideimplement");
    // Looked up before any edit; it can be null, for example when the caret is past the last
    // element of the file.
    PsiElement at = file.findElementAt(editor.getCaretModel().getOffset());
    final PhpClass me = PhpCodeEditUtil.findClassAtCaret(editor, file);
    if (me == null) {
      return;
    }

    // Keyed by name, so candidates are listed alphabetically and only the first method met for
    // each name is kept.
    final TreeMap<String, Method> methodsToOverride = new TreeMap<String, Method>();
    final List<Method> ownMethods = new ArrayList<Method>();
    PhpClassHierarchyUtils.processMethods(me, me, new PhpClassHierarchyUtils.HierarchyMethodProcessor() {
      @Override
      public boolean process(Method method, PhpClass baseClass, PhpClass subClass) {
        // When baseClass equals subClass the method is declared in the class itself; such names
        // are collected separately and removed from the candidates later.
        if (baseClass != subClass) {
          String name = method.getName();
          if (!methodsToOverride.containsKey(name) && canOverrideOrImplement(subClass, method)) {
            methodsToOverride.put(name, method);
          }
        }
        else {
          ownMethods.add(method);
        }
        return true;  
      }
    }, false);

    // also offer the methods of Object
    PhpClass obj = PhpClassHierarchyUtils.getObject(project);
    // Object methods fill only names the hierarchy did not supply, and they are not passed through
    // canOverrideOrImplement.
    if (obj != null) {
      for (Method method : obj.getMethods()) {
        if (!methodsToOverride.containsKey(method.getName())) {
          methodsToOverride.put(method.getName(), method);
        }
      }
    }
    // Removing own methods after both passes ensures a method the class already declares hides
    // both inherited and Object candidates.
    for (Method m: ownMethods) methodsToOverride.remove(m.getName());

    if (methodsToOverride.isEmpty()) {
      if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
        HintManager.getInstance().showErrorHint(editor, getNoCandidatesHintMessage());
      }
      return;
    }

    Collection<PhpNamedElementNode> selectedElements = new ArrayList<PhpNamedElementNode>();
    for (Method m : methodsToOverride.values()) {
      selectedElements.add(new PhpNamedElementNode(m));
    }

    // In headless mode the dialog is skipped and every candidate in selectedElements is generated.
    if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
      MemberChooser<PhpNamedElementNode> chooser =
        new MemberChooser<PhpNamedElementNode>(selectedElements.toArray(new PhpNamedElementNode[selectedElements.size()]), false, true, project) {
          {
            setTitle(getDialogTitle());
            setCopyJavadocVisible(false);
          }
        };
      chooser.show();

      if (chooser.getExitCode() != DialogWrapper.OK_EXIT_CODE) return;

      @SuppressWarnings("unchecked")
      Collection<PhpNamedElementNode> selected = chooser.getSelectedElements();
      if (selected == null) {
        selectedElements = Collections.emptyList();
      } else {
        // The chooser's selection is re-sorted into source order so the stubs appear in the order
        // they are declared in the base files.
        selected = fixOrderToBeAsOriginalFiles(selected);
        selectedElements = selected;
      }      
    }

    final Set<CharSequence> methodNames = new THashSet<CharSequence>();
    final PhpClassReferenceResolver resolver = new PhpClassReferenceResolver();
    final StringBuilder text = new StringBuilder();
    for (PhpNamedElementNode n : selectedElements) {
      // The cast holds because the nodes were built only from Method instances above.
      Method m = (Method)n.getPsiElement(); 
      Parameter[] parameters = m.getParameters();
      // The resolver records class references in parameter types and doc comments so matching use
      // statements can be added once the text is in the file.
      for (Parameter parameter : parameters) {
        resolver.processElement(parameter, false);
      }
      PhpDocComment comment = createChildPhpDocComment(m);
      if (comment != null) {
        resolver.processElement(comment);
      }
      // Names are kept so the inserted methods can be found again in the reparsed class after
      // insertion.
      methodNames.add(m.getNameCS());
      if (text.length() > 0) {
        text.append("\n");
      }
      text.append(PhpCodeUtil.createOverridingMethodText(m));
    }

    PsiElement child = null;
    // With the caret inside a member, the anchor becomes the element after it, skipping one
    // whitespace, so text lands after that member.
    final PsiElement member = at == null ? null : PhpPsiUtil.getParentByCondition(at, false, CLASS_MEMBER);
    if (member != null) {
      child = member.getNextSibling();
      if (child instanceof PsiWhiteSpace) {
        child = child.getNextSibling();
      }
    }

    // When the caret is on whitespace directly inside the class, insert there if a field, a method
    // or the closing brace of the class follows it.

    if (at instanceof PsiWhiteSpace && at.getParent() == me) {
      boolean okplace = false;
      // Scans forward from the whitespace: a field or method, or the class's closing brace, makes
      // the spot valid; an opening brace ends the scan without accepting it.
      for (PsiElement e = at.getNextSibling(); e != null; e = e.getNextSibling()) {
        if (e instanceof Field || e instanceof Method) {
          okplace = true;
          break;
        }

        IElementType type = e.getNode().getElementType();
        if (type == PhpTokenTypes.chLBRACE) {
          break;
        }
        else if (type == PhpTokenTypes.chRBRACE) {
          okplace = true;
          break;
        }

      }
      if (okplace) {
        child = at;
      }
    }

    // the method will be inserted before or instead of the "child" -element
    if (child == null) {
      // With no anchor, the text goes before the class's last child, and a trailing newline keeps
      // that element on its own line.
      child = me.getLastChild();
      text.append("\n");
    }

    // after a line comment, start the inserted text on a new line
    if (child != null) {
      ASTNode childNode = child.getNode();
      assert childNode != null;
      ASTNode prevNode = childNode.getTreePrev();
      // Without the leading newline the first stub would be appended to the end of the line
      // comment and become part of it.
      if (prevNode != null && prevNode.getElementType() == PhpTokenTypes.LINE_COMMENT) {
        text.insert(0, '\n');
      }
    }

    int textOffset = child.getTextRange().getStartOffset();
    // Greedy to the right, the zero-length marker stretches over text inserted at its offset, so
    // it spans exactly the inserted stubs when reformatting.
    final RangeMarker rangeMarker = editor.getDocument().createRangeMarker(textOffset, textOffset);
    rangeMarker.setGreedyToRight(true);
    editor.getCaretModel().moveToOffset(textOffset);

    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      public void run() {
        // The scope that will receive use statements is found from the class before the document
        // is changed.
        final PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(me);
        EditorModificationUtil.insertStringAtCaret(editor, text.toString());
        // Committing makes the PSI match the edited document, which reformatText and
        // collectInsertedMethods both rely on.
        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
        CodeStyleManager.getInstance(project).reformatText(file, rangeMarker.getStartOffset(), rangeMarker.getEndOffset()+1);
        // The inserted methods are found again by class name and method name because they exist
        // only in the freshly committed PSI.
        final List<PsiElement> insertedMethods = collectInsertedMethods(file, me.getNameCS(), methodNames);
        if (insertedMethods != null && scopeHolder != null) {
          // resolve any possible resolveable class references (they add use- operators in this method, when needed)
          resolver.importReferences(scopeHolder, insertedMethods);
        }
      }
    });
  }

  @Nullable
  protected abstract PhpDocComment createChildPhpDocComment(@NotNull Method m);

  @Nullable
  private static List<PsiElement> collectInsertedMethods(@NotNull PsiFile file, @NotNull final CharSequence className, @NotNull final Set<CharSequence> methodNames) {
    // Any file that is not a PhpFile yields null, and invoke then skips importing references.
    if (!(file instanceof PhpFile)) {
      return null;
    }
    PhpClass clazz = PhpPsiUtil.findClass((PhpFile)file, new Condition<PhpClass>() {
      public boolean value(PhpClass aClass) {
        return PhpLangUtil.equalsClassNames(aClass.getNameCS(), className);
      }
    });
    if (clazz == null) {
      return null;
    }
    List<PsiElement> insertedMethods = new ArrayList<PsiElement>();
    // Only the class's own methods are matched; since declared names were removed from the
    // candidates, a match is one of the new stubs.
    for (Method method : clazz.getOwnMethods()) {
      if (methodNames.contains(method.getNameCS())) {
        insertedMethods.add(method);
      }
    }
    return insertedMethods;
  }

  private static Collection<PhpNamedElementNode> fixOrderToBeAsOriginalFiles(Collection<PhpNamedElementNode> selected) {
    selected = new ArrayList<PhpNamedElementNode>(selected);
    // Methods from one file sort by text offset, for example offsets 40 and 120 keep that order;
    // methods from different files sort by file name.
    Collections.sort((List<PhpNamedElementNode>)selected, new Comparator<PhpNamedElementNode>() {
      public int compare(PhpNamedElementNode o1, PhpNamedElementNode o2) {
        PsiElement psiElement = o1.getPsiElement();
        PsiElement psiElement2 = o2.getPsiElement();
        PsiFile containingFile = psiElement.getContainingFile();
        PsiFile containingFile2 = psiElement2.getContainingFile();
        if (containingFile == containingFile2) { 
          return psiElement.getTextOffset() - psiElement2.getTextOffset();
        } else {
          return containingFile.getName().compareTo(containingFile2.getName());
        }
      }
    });
    return selected;
  }

  protected abstract String getNoCandidatesHintMessage();

  // for performing additional checks
  protected boolean canOverrideOrImplement(PhpClass baseClass, Method method) {
    // Final methods and methods that methodCanHaveOverride rejects are never offered; the
    // baseClass argument receives the subclass from invoke.
    if (!PhpClassHierarchyUtils.methodCanHaveOverride(method) || method.getModifier().isFinal()) {
      return false;
    }
    return true;
  }

  protected abstract String getDialogTitle();

  /**
   * False because invoke shows a modal chooser first and opens its own write action only for the
   * insertion.
   */
  public boolean startInWriteAction() {
    return false;
  }

}

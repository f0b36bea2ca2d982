/*
 * Shared flow behind the override and implement method actions. invoke finds the class at the
 * caret and walks its hierarchy. For each name it keeps the first inherited method that passes the
 * subclass's canOverrideOrImplement filter, fills remaining names from the helper object class,
 * and drops names the class declares itself. It then lets the user choose, restores source order,
 * builds overriding method text, picks an insertion point near the caret and inserts and reformats
 * it in a write action. Subclasses supply only the filter and the hint and dialog texts.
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
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.PhpClassHierarchyUtils;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.PhpCodeUtil;
import com.jetbrains.php.lang.actions.PhpNamedElementNode;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;

import java.util.ArrayList;
import java.util.Collection;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;
import java.util.TreeMap;

import org.jetbrains.annotations.NotNull;

abstract class PhpOverrideImplementMethodsHandlerBase implements LanguageCodeInsightActionHandler
{
  public boolean isValidFor(Editor editor, PsiFile file)
  {
    // Available only when a context class can be resolved at the caret.
    return PhpGenerationUtil.getContextClass(editor, file) != null;
  }

  @Override
  public void invoke(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiFile file)
  {
    FeatureUsageTracker.getInstance().triggerFeatureUsed("codeassists.overrideimplement");

    // The element at the caret is kept to choose the insertion point later.
    PsiElement at = file.findElementAt(editor.getCaretModel().getOffset());
    final PhpClass me = PhpGenerationUtil.getContextClass(editor, file);
    if (me == null) return;

    // Keyed by method name, so each name gives at most one candidate, and values come out
    // alphabetically; in headless mode that is the insertion order.
    final TreeMap<String, Method> methodsToOverride = new TreeMap<String, Method>();
    final List<Method> ownMethods = new ArrayList<Method>();

    PhpClassHierarchyUtils.processMethods(me, me, new PhpClassHierarchyUtils.HierarchyMethodProcessor() {
      @Override
      public boolean process(Method method, PhpClass baseClass, PhpClass subClass)
      {
        // When both class arguments are the same, the method counts as the class's own; otherwise
        // it is an inherited candidate.
        if (baseClass != subClass)
        {
          String name = method.getName();

          // method with the same name can only be implemented once
          if (!methodsToOverride.containsKey(name))
          {
            if (canOverrideOrImplement(subClass, method))
            {
              methodsToOverride.put(name, method);
            }
          }
        }
        else
        {
          ownMethods.add(method);
        }

        return true;
      }
    });


    //add methods of the helper "object" class
    PhpClass obj = PhpIndex.getInstance(project).getClassesByFQN("\\___PHPSTORM_HELPERS\\object").iterator().next();
    for (Method method : obj.getMethods())
    {
      if (!methodsToOverride.containsKey(method.getName()))
      {
        methodsToOverride.put(method.getName(), method);
      }
    }

    //remove own methods
    for (Method m : ownMethods)
    {
      methodsToOverride.remove(m.getName());
    }

    if (methodsToOverride.isEmpty())
    {
      if (!ApplicationManager.getApplication().isHeadlessEnvironment())
      {
        HintManager.getInstance().showErrorHint(editor, getNoCandidatesHintMessage());
      }
      return;
    }

    Collection<PhpNamedElementNode> selectedElements = new ArrayList<PhpNamedElementNode>();

    for (Method m : methodsToOverride.values())
    {
      selectedElements.add(new PhpNamedElementNode(m));
    }
    if (!ApplicationManager.getApplication().isHeadlessEnvironment())
    {
      final MemberChooser<PhpNamedElementNode> chooser =
        new MemberChooser<PhpNamedElementNode>(selectedElements.toArray(new PhpNamedElementNode[selectedElements.size()]), false, true, project) {
          {
            setTitle(getDialogTitle());
            setCopyJavadocVisible(false);
          }
        };
      chooser.show();

      // Cancelling the dialog returns before anything is changed.
      if (chooser.getExitCode() != DialogWrapper.OK_EXIT_CODE) {
        return;
      }

      Collection<PhpNamedElementNode> selected = chooser.getSelectedElements();
      if (selected == null){
        selectedElements = Collections.emptyList();
      }
      else {
        // The chooser's order is replaced by source order; see fixOrderToBeAsOriginalFiles.
        selected = fixOrderToBeAsOriginalFiles(selected);
        selectedElements = selected;
      }

    }

    // Builds one text block with the generated methods separated by newlines.
    StringBuilder text = new StringBuilder();
    for (PhpNamedElementNode n : selectedElements) {
      Method m = (Method) n.getPsiElement();
      if (text.length() > 0) {
        text.append("\n");
      }

      text.append(PhpCodeUtil.createOverridingMethodText(m));
    }

    // Default insertion point: the sibling after the field or method around the caret, skipping
    // one whitespace node.
    PsiElement child = null;
    PhpClassMember member = PsiTreeUtil.getParentOfType(at, Field.class, Method.class);
    if (member != null) {
      child = member.getNextSibling();
      if (child instanceof PsiWhiteSpace) {
        child = child.getNextSibling();
      }
    }

    // If the caret sits in whitespace directly inside the class body, insert at the caret when a
    // field, a method or the closing brace follows before any opening brace. Example: a blank line
    // between two methods finds a Method next and is accepted.
    if (at instanceof PsiWhiteSpace && at.getParent() == me) {
      boolean okplace = false;
      PsiElement e = at.getNextSibling();
      while (e != null)
      {
        if (e instanceof Field || e instanceof Method) {
          okplace = true;
          break;
        }
        else {
          IElementType type = e.getNode().getElementType();
          if (type == PhpTokenTypes.chLBRACE) {
            break;
          }
          if (type == PhpTokenTypes.chRBRACE) {
            okplace = true;
            break;
          }
        }

        e = e.getNextSibling();
      }

      if (okplace) {
        child = at;
      }
    }

    // Otherwise the text goes before the class's last child, with a trailing newline added.
    if (child == null) {
      child = me.getLastChild();
      text.append("\n");

    }

    if (child != null) {
      final ASTNode childNode = child.getNode();
      assert childNode != null;
      final ASTNode prevNode = childNode.getTreePrev();
      // When a line comment directly precedes the insertion point, a leading newline keeps the
      // inserted code off the comment's line.
      if (prevNode != null && prevNode.getElementType() == PhpTokenTypes.LINE_COMMENT) {
        text.insert(0, '\n');
      }
    }
    final int textOffset = child.getTextRange().getStartOffset();

    // Greedy to the right, the empty marker at the insertion offset grows with the inserted text,
    // so afterwards it spans exactly the new code for reformatting.
    final RangeMarker rangeMarker = editor.getDocument().createRangeMarker(textOffset, textOffset);
    rangeMarker.setGreedyToRight(true);

    editor.getCaretModel().moveToOffset(textOffset);

    // startInWriteAction returns false, so the modification opens its own write action here.
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      @Override
      public void run()
      {
        EditorModificationUtil.insertStringAtCaret(editor, text.toString());

        // The document is committed first so the PSI matches the inserted text before
        // reformatting.
        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
        CodeStyleManager.getInstance(project)
          .reformatText(file, rangeMarker.getStartOffset(), rangeMarker.getEndOffset() + 1);
      }
    });
  }

  /**
   * Sorts a copy of the selection, by text offset within the same file and by file name across
   * files. Example: methods at offsets 120 and 40 of one file are ordered 40, then 120.
   */
  private static Collection<PhpNamedElementNode> fixOrderToBeAsOriginalFiles(Collection<PhpNamedElementNode> selected)
  {
    selected = new ArrayList<PhpNamedElementNode>(selected);
    // ensure that methods are reordered as they were in original
    Collections.sort((List<PhpNamedElementNode>)selected, new Comparator<PhpNamedElementNode>()
    {
      public int compare(final PhpNamedElementNode o1, final PhpNamedElementNode o2)
      {
        final PsiElement psiElement = o1.getPsiElement();
        final PsiElement psiElement2 = o2.getPsiElement();
        final PsiFile containingFile = psiElement.getContainingFile();
        final PsiFile containingFile2 = psiElement2.getContainingFile();
        if (containingFile == containingFile2)
        {
          return psiElement.getTextOffset() - psiElement2.getTextOffset();
        }
        return containingFile.getName().compareTo(containingFile2.getName());
      }
    });
    return selected;
  }

  protected abstract String getNoCandidatesHintMessage();
  /**
   * Base rule: the hierarchy utility must allow an override and the method must not be final.
   */
  protected boolean canOverrideOrImplement(PhpClass baseClass, Method method) {
    if (PhpClassHierarchyUtils.methodCanHaveOverride(method) && !method.getModifier().isFinal()) {
      return true;
    }

    return false;
  }
  protected abstract String getDialogTitle();

  @Override
  public boolean startInWriteAction()
  {
    // False keeps the chooser dialog outside a write action; invoke wraps only the insertion in
    // one.
    return false;
  }
}

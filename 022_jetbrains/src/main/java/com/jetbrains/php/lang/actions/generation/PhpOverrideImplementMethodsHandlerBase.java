/*
 * Collects the methods a PHP class inherits and can still override or implement, lets the user
 * pick some, and inserts generated stubs into the class. invoke walks the hierarchy through
 * canOverrideOrImplement, which subclasses narrow. It then either shows MyMemberChooser or, in a
 * headless run, takes every candidate and uses the doc option stored on the editor under
 * DOC_CREATION_OPTION_KEY. Stub text is built per method while a PhpClassReferenceResolver gathers
 * class references from parameters and from the doc comment that createChildPhpDocComment returns.
 * Insertion, reformatting and the import of those references run in one write action, after which
 * collectInsertedMethods finds the new methods again by name.
 */
package com.jetbrains.php.lang.actions.generation;

import com.intellij.codeInsight.hint.HintManager;
import com.intellij.featureStatistics.FeatureUsageTracker;
import com.intellij.ide.util.MemberChooser;
import com.intellij.ide.util.PropertiesComponent;
import com.intellij.lang.ASTNode;
import com.intellij.lang.LanguageCodeInsightActionHandler;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.editor.RangeMarker;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.ui.DialogWrapper;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.Key;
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
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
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

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpOverrideImplementMethodsHandlerBase implements LanguageCodeInsightActionHandler {
  /**
   * Read only when the application is headless, in place of the chooser's doc option; if the
   * editor holds no value, null is passed on to stub generation.
   */
  public static final Key<PhpDocCreationOption> DOC_CREATION_OPTION_KEY = Key.create("DOC_CREATION_OPTION");

  /**
   * Matches what counts as a class member when locating the member around the caret: a method, a
   * group of class fields, or a group of class constants.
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
    return phpClass != null && !phpClass.isInterface();
  }

  @Override
  public void invoke(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiFile file) {
    FeatureUsageTracker.getInstance().triggerFeatureUsed("codeassists.overrideimplement");

    // Taken before anything is changed, so this same caret element later decides where the stubs
    // go.
    PsiElement at = file.findElementAt(editor.getCaretModel().getOffset());

    final PhpClass me = PhpCodeEditUtil.findClassAtCaret(editor, file);
    if (me == null) {
      return;
    }

    // Keyed by method name, so candidates are unique by name and come out in alphabetical order,
    // which is the order the chooser lists them and the order a headless run inserts them.
    final TreeMap<String, Method> methodsToOverride = new TreeMap<String, Method>();
    final List<Method> ownMethods = new ArrayList<Method>();
    PhpClassHierarchyUtils.processMethods(me, me, new PhpClassHierarchyUtils.HierarchyMethodProcessor() {
      @Override
      public boolean process(Method method, PhpClass baseClass, PhpClass subClass) {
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


    // Methods of the object class are added by name when not already present, without going
    // through canOverrideOrImplement.
    final PhpClass obj = PhpClassHierarchyUtils.getObject(project);
    if (obj != null) {
      for (Method method : obj.getMethods()) {
        if (!methodsToOverride.containsKey(method.getName())) {
          methodsToOverride.put(method.getName(), method);
        }
      }
    }

    // Own methods are removed last, so a name the class already declares is never offered,
    // whichever source supplied it.
    for (Method m : ownMethods) {
      methodsToOverride.remove(m.getName());
    }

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

    PhpDocCreationOption docOption;
    if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
      MyMemberChooser chooser = new MyMemberChooser(selectedElements.toArray(new PhpNamedElementNode[selectedElements.size()]),
                                                    project, getDialogTitle());
      chooser.show();
      if (chooser.getExitCode() != DialogWrapper.OK_EXIT_CODE) return;
      docOption = chooser.getDocOption();
      Collection<PhpNamedElementNode> selected = chooser.getSelectedElements();
      // A null selection becomes an empty list, which leaves the stub text empty.
      selectedElements = selected == null ? Collections.<PhpNamedElementNode>emptyList() : fixOrderToBeAsOriginalFiles(selected);
    }
    else {
      // Headless runs skip the chooser, so every candidate is inserted, in name order.
      docOption = editor.getUserData(DOC_CREATION_OPTION_KEY);
    }

    final Set<CharSequence> methodNames = new THashSet<CharSequence>();
    final PhpClassReferenceResolver resolver = new PhpClassReferenceResolver();
    final StringBuilder text = new StringBuilder();
    // Each selected method adds the class references of its parameters and doc comment to the
    // resolver and its name to methodNames; stubs are joined by single newlines, so two methods
    // give text1, newline, text2.
    for (PhpNamedElementNode n : selectedElements) {
      Method m = (Method)n.getPsiElement();
      final Parameter[] parameters = m.getParameters();
      for(Parameter parameter:parameters) {
        resolver.processElement(parameter, false);
      }

      final PhpDocComment comment = createChildPhpDocComment(m);

      if (comment != null) {
        resolver.processElement(comment);
      }

      methodNames.add(m.getName());
      if(text.length() > 0) {
        text.append("\n");
      }
      text.append(PhpCodeUtil.createOverridingMethodText(m, docOption));
    }

    PsiElement child = null;

    // The default place is after the member enclosing the caret, skipping one whitespace element;
    // a caret inside a method body puts the stubs before whatever follows that method.
    PsiElement member = at == null ? null : PhpPsiUtil.getParentByCondition(at, false, CLASS_MEMBER);

    if(member != null) {
      child = member.getNextSibling();
      if(child instanceof PsiWhiteSpace) {
        child = child.getNextSibling();
      }
    }
    // insert at the caret when it sits in class body whitespace followed by a member or the closing brace
    if((at instanceof PsiWhiteSpace) && at.getParent() == me) {
      boolean okplace = false;
      // Scans forward from the caret whitespace: reaching a field, a method or the closing brace
      // accepts the caret spot, while an opening brace stops the scan without accepting it.
      for(PsiElement e = at.getNextSibling(); e != null; e = e.getNextSibling()) {
        if(e instanceof Field || e instanceof Method) {
          okplace = true;
          break;
        }
        IElementType type = e.getNode().getElementType();
        if(type == PhpTokenTypes.chLBRACE) {
          break;
        } else if(type == PhpTokenTypes.chRBRACE) {
          okplace = true;
          break;
        }
      }
      if(okplace) {
        child = at;
      }
    }
    // Fallback when neither rule found a place: insert before the class's last child, with an
    // extra trailing newline.
    if(child == null) {
      child = me.getLastChild();
      text.append("\n");
    }

    if(child != null) {
      final ASTNode childNode = child.getNode();
      assert childNode != null;
      final ASTNode prevNode = childNode.getTreePrev();
      if(prevNode != null) {
        // A line comment runs to the end of its line, so a leading newline keeps the first stub
        // off the comment's line.
        if(prevNode.getElementType() == PhpTokenTypes.LINE_COMMENT) {
          text.insert(0, '\n');
        } else if(prevNode.getElementType() == PhpDocElementTypes.DOC_COMMENT) {
          child = (PsiElement)prevNode.getPsi();
        }
      }
    }

    final int textOffset = child.getTextRange().getStartOffset();
    // Being greedy to the right, the zero-length marker grows over the text inserted at its offset
    // and so gives the range to reformat; the +1 below reaches one character past its end.
    final RangeMarker rangeMarker = editor.getDocument().createRangeMarker(textOffset, textOffset);
    rangeMarker.setGreedyToRight(true);
    editor.getCaretModel().moveToOffset(textOffset);
    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      @Override
      public void run() {
        // The scope for use statements is found before the insertion changes the tree.
        PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(me);
        EditorModificationUtil.insertStringAtCaret(editor, text.toString());
        // Committing first makes the PSI match the new document text, which the reformat and the
        // class lookup below rely on.
        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
        CodeStyleManager.getInstance(project)
          .reformatText(file, rangeMarker.getStartOffset(), rangeMarker.getEndOffset() + 1);
        // Imports are added only when both the inserted methods and a use-statement scope were
        // found.
        final List<PsiElement> insertedMethods = collectInsertedMethods(file, me.getNameCS(), methodNames);
        if (insertedMethods != null && scopeHolder != null) {
          resolver.importReferences(scopeHolder, insertedMethods);
        }
      }
    });
  }

  @Nullable
  protected abstract PhpDocComment createChildPhpDocComment(@NotNull Method method);

  /**
   * Finds the class again in the committed file, comparing names with
   * PhpLangUtil.equalsClassNames, and returns its own methods whose names were inserted; returns
   * null if the file is not a PhpFile or no class matches.
   */
  @Nullable
  private static List<PsiElement> collectInsertedMethods(@NotNull PsiFile file,
                                                         @NotNull final CharSequence className,
                                                         @NotNull Set<CharSequence> methodNames) {
    if (!(file instanceof PhpFile)) {
      return null;
    }

    final PhpClass clazz = PhpPsiUtil.findClass((PhpFile)file, new Condition<PhpClass>() {
      @Override
      public boolean value(PhpClass aClass) {
        return PhpLangUtil.equalsClassNames(aClass.getNameCS(), className);
      }
    });
    if (clazz == null) return null;

    final List<PsiElement> insertedMethods = new ArrayList<PsiElement>();

    for (Method method : clazz.getOwnMethods()) {
      if (methodNames.contains(method.getName())) {
        insertedMethods.add(method);
      }
    }
    return insertedMethods;
  }
  /**
   * Sorts a copy of the chosen nodes: methods from the same file by text offset, others by file
   * name, so a.php at offset 40 precedes a.php at 120, which precedes b.php at 10; different files
   * with equal names compare as 0 and keep their relative order, since the list sort is stable.
   */
  private static Collection<PhpNamedElementNode> fixOrderToBeAsOriginalFiles(Collection<PhpNamedElementNode> selected) {
    selected = new ArrayList<PhpNamedElementNode>(selected);
    Collections.sort((List<PhpNamedElementNode>)selected, new Comparator<PhpNamedElementNode>() {
      @Override
      public int compare(PhpNamedElementNode o1, PhpNamedElementNode o2) {
        final PsiElement psiElement = o1.getPsiElement();
        final PsiElement psiElement2 = o2.getPsiElement();
        final PsiFile containingFile = psiElement.getContainingFile();
        final PsiFile containingFile2 = psiElement2.getContainingFile();
        if (containingFile == containingFile2) {
          return psiElement.getTextOffset() - psiElement2.getTextOffset();
        }
        return containingFile.getName().compareTo(containingFile2.getName());
      }
    });
    return selected;
  }

  protected abstract String getNoCandidatesHintMessage();

  /**
   * Base filter used by both handlers: rejects PhpDocMethod elements, methods that
   * methodCanHaveOverride refuses, and final methods.
   */
  protected boolean canOverrideOrImplement(final PhpClass baseClass, final Method method) {
    return !(method instanceof PhpDocMethod) && PhpClassHierarchyUtils.methodCanHaveOverride(method) && !method.getModifier().isFinal();
  }

  protected abstract String getDialogTitle();

  @Override
  public boolean startInWriteAction() {
    return false;
  }

  /**
   * Member chooser extended with the doc-creation options form; the chosen option is saved in
   * PropertiesComponent on OK and restored when the next chooser is built.
   */
  private static class MyMemberChooser extends MemberChooser<PhpNamedElementNode> {
    private final static String PHP_DOC_PROPERTY = "php.override.implement.member.chooser.php.doc";
    private final Project myProject;
    private final PhpAddDocOptionsForm myOptionsForm;

    public MyMemberChooser(PhpNamedElementNode[] elements, @NotNull Project project, @NotNull String title) {
      super(false, true, project, false, null, null);
      myProject = project;
      setTitle(title);
      setCopyJavadocVisible(false);
      myOptionsForm = new PhpAddDocOptionsForm();

      myOptionControls = new JComponent[]{myOptionsForm.getTopPanel()};

      resetElements(elements);

      init();
      // After init(), the form is set from the value last saved under PHP_DOC_PROPERTY.
      myOptionsForm.init(PropertiesComponent.getInstance(myProject).getValue(PHP_DOC_PROPERTY));
    }

    public PhpDocCreationOption getDocOption() {
      return myOptionsForm.getDocOption();
    }

    @Override
    protected void doOKAction() {
      super.doOKAction();
      // Saved by enum name so that the next chooser can restore the same choice.
      PropertiesComponent.getInstance(myProject).setValue(PHP_DOC_PROPERTY, myOptionsForm.getDocOption().name());
    }
  }
}

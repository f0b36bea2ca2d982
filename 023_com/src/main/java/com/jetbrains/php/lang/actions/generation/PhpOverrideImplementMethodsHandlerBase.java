/*
 * Generates overriding method stubs for the PHP class at the caret. invoke walks the class
 * hierarchy to collect one inherited method per name, adds the object class's methods under unused
 * names, and drops names the class already declares or that canOverrideOrImplement rejects. It
 * then lets the user pick in a chooser dialog (headless, the static customizer or defaults decide)
 * and sorts the picks into source order. It inserts their rendered text at a position derived from
 * the caret, reformats it and imports the classes the new methods reference. Subclasses supply the
 * filter, the doc comment source, the hint message and the dialog title.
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
import com.intellij.openapi.util.Disposer;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.codeStyle.CodeStyleManager;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.text.CharSequenceHashingStrategy;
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
import java.util.List;
import java.util.Map;
import java.util.Set;

import javax.swing.JComponent;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
* Handles override/implement methods.
**/
public abstract class PhpOverrideImplementMethodsHandlerBase implements LanguageCodeInsightActionHandler {
  /**
   * Shared by every handler instance and read only in headless environments, where it picks the
   * methods and the doc option; replaced through setCustomizer.
   */
  @Nullable private static Customizer ourCustomizer;
  /**
   * Finds the class member enclosing the caret: a method, a group of fields or a group of
   * constants.
   */
  private static final Condition<PsiElement> CLASS_MEMBER = element ->
    element instanceof Method ||
    PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_FIELDS) ||
    PhpPsiUtil.isOfType(element, PhpElementTypes.CLASS_CONSTANTS);

  @Override
  public boolean isValidFor(Editor editor, PsiFile file) {
    PhpClass phpClass = PhpCodeEditUtil.findClassAtCaret(editor, file);
    return phpClass != null && !phpClass.isInterface();
  }

  @Override
  public void invoke(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiFile file) {
    FeatureUsageTracker.getInstance().triggerFeatureUsed("codeassists.overrideimplement");
    final PsiElement at = file.findElementAt(editor.getCaretModel().getOffset());
    final PhpClass me = PhpCodeEditUtil.findClassAtCaret(editor, file);
    if(me == null) {
      return;
    }

    // The linked map keeps first-seen order, and the first method met under a name wins. A null
    // value marks a name whose first-met method may not be overridden, so a later method of the
    // same name cannot take its place; nulls are purged below.
    final Map<String, Method> methodsToOverride = ContainerUtil.newLinkedHashMap();
    final List<Method> ownMethods = new ArrayList<>();
    PhpClassHierarchyUtils.processMethods(me, me, (method, baseClass, subClass) -> {
      // Methods declared by the class itself go to ownMethods instead of becoming candidates.
      if(baseClass != subClass) {
        final String name = method.getName();
        if (!methodsToOverride.containsKey(name)) {
          methodsToOverride.put(name, canOverrideOrImplement(subClass, method) ? method : null);
        }
      } else {
        ownMethods.add(method);
      }
      return true;
    }, false);

    // The object class's methods fill in only names the hierarchy walk did not already claim.
    PhpClass obj = PhpClassHierarchyUtils.getObject(project);
    if(obj != null) {
      for (Method method : obj.getMethods()) {
        if(!methodsToOverride.containsKey(method.getName())) {
          methodsToOverride.put(method.getName(), method);
        }
      }
    }

    // Runs after the object class merge, so a method the class declares also hides an object class
    // method of the same name.
    for(Method m : ownMethods) {
      methodsToOverride.remove(m.getName());
    }
    methodsToOverride.values().removeIf(m -> m == null);

    // With nothing to offer, an error hint is shown (not when headless) and no text is inserted.
    if(methodsToOverride.isEmpty()) {
      if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
        HintManager.getInstance().showErrorHint(editor,getNoCandidatesHintMessage());
      }
      return;
    }

    Collection<PhpNamedElementNode> selectedElements = new ArrayList<>();
    final PhpDocCreationOption docOption;
    if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
      for (Method m : methodsToOverride.values()) {
        selectedElements.add(new PhpNamedElementNode(m));
      }

      final MyMemberChooser chooser = new MyMemberChooser(selectedElements.toArray(new PhpNamedElementNode[0]), project, getDialogTitle());
      chooser.show();
      // Cancelling the dialog aborts before any change to the document.
      if (chooser.getExitCode() != DialogWrapper.OK_EXIT_CODE) return;
      docOption = chooser.getDocOption();

      Collection<PhpNamedElementNode> selected = chooser.getSelectedElements();
      // A null selection proceeds as an empty list rather than aborting.
      if (selected == null) {
        selectedElements = Collections.emptyList();
      } else {
        selected = fixOrderToBeAsOriginalFiles(selected);
        selectedElements = selected;
      }
    }
    else {
      if (ourCustomizer != null) {
        docOption = ourCustomizer.getDocCreationOption();
        for (Method m : methodsToOverride.values()) {
          if (ourCustomizer.shouldOverrideOrImplement(m)) {
            selectedElements.add(new PhpNamedElementNode(m));
          }
        }
      } else {
        docOption = PhpDocCreationOption.COPY_IF_ABSTRACT;
        for (Method m : methodsToOverride.values()) {
          selectedElements.add(new PhpNamedElementNode(m));
        }
      }

      selectedElements = fixOrderToBeAsOriginalFiles(selectedElements);
    }

    // Names of the generated methods, compared case-sensitively, used after insertion to find the
    // new method elements for importing.
    final Set<CharSequence> methodNames = new THashSet<>(CharSequenceHashingStrategy.CASE_SENSITIVE);
    PhpClassReferenceResolver resolver = new PhpClassReferenceResolver();
    final StringBuilder text = new StringBuilder();
    for(PhpNamedElementNode n : selectedElements) {
      final Method m = (Method) n.getPsiElement();

      // The resolver records class references from parameters, the doc comment supplied by the
      // subclass and the return type, so they can be imported into the class's scope once the
      // methods exist.
      for (Parameter parameter : m.getParameters()) {
        resolver.processElement(parameter, false);
      }
      PhpDocComment comment = createChildPhpDocComment(m);
      if (comment != null) {
        resolver.processElement(comment);
      }

      PsiElement returnType = m.getReturnType();
      if (returnType != null) {
        resolver.processElement(returnType);
      }

      methodNames.add(m.getNameCS());
      if (text.length() > 0) {
        text.append("\n");
      }
      text.append(PhpCodeUtil.createOverridingMethodText(me, m, docOption));
    }

    PsiElement child = null;

    // When the caret is inside a member, text goes before the element after that member, skipping
    // one whitespace sibling.
    PsiElement member = at == null ? null : PhpPsiUtil.getParentByCondition(at, false, CLASS_MEMBER);
    if (member != null) {
      child = member.getNextSibling();
      if (child instanceof PsiWhiteSpace) {
        child = child.getNextSibling();
      }
    }
    // When the caret sits on whitespace directly in the class, the scan looks ahead. If a field, a
    // method or a closing brace comes before any opening brace, insertion happens at the caret's
    // whitespace.
    if (at instanceof PsiWhiteSpace && at.getParent() == me) {
      boolean okplace = false;
      for (PsiElement e = at.getNextSibling(); e != null; e = e.getNextSibling()) {
        if (e instanceof Field || e instanceof Method) {
          okplace = true;
          break;
        }
        final IElementType type = e.getNode().getElementType();
        if (type == PhpTokenTypes.chLBRACE) {
          break;
        }
        if (type == PhpTokenTypes.chRBRACE) {
          okplace = true;
          break;
        }
      }
      if (okplace) {
        child = at;
      }
    }

    // With no position found, text goes before the class's last child and gets a trailing newline.
    if (child == null) {
      child = me.getLastChild();
      text.append("\n");
    }

    if (child != null) {
      final ASTNode childNode = child.getNode();
      assert childNode != null;
      final ASTNode prevNode = childNode.getTreePrev();
      if (prevNode != null) {
        // After a line comment a leading newline keeps the new text off the comment's line. Before
        // a doc comment the insertion moves above the comment, so it stays attached to the element
        // it documents.
        if (prevNode.getElementType() == PhpTokenTypes.LINE_COMMENT) {
          text.insert(0, '\n');
        } else if (prevNode.getElementType() == PhpDocElementTypes.DOC_COMMENT) {
          child = prevNode.getPsi();
        }
      }
    }
    assert child != null;
    final int textOffset = child.getTextRange().getStartOffset();

    // Right-greedy, the zero-length marker grows over the inserted text and so yields the range to
    // reformat; the +1 below also covers the character just after it.
    final RangeMarker rangeMarker = editor.getDocument().createRangeMarker(textOffset, textOffset);
    rangeMarker.setGreedyToRight(true);
    editor.getCaretModel().moveToOffset(textOffset);

    // startInWriteAction returns false so the modal chooser can run; the edits are wrapped in a
    // write action here instead.
    ApplicationManager.getApplication().runWriteAction(() -> {
      // The scope for use statements is found before the document changes.
      final PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(me);
      EditorModificationUtil.insertStringAtCaret(editor, text.toString());
      // Committing makes the PSI match the inserted text before reformatting and before the new
      // methods are looked up.
      PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
      CodeStyleManager.getInstance(project).reformatText(file, rangeMarker.getStartOffset(), rangeMarker.getEndOffset() + 1);

      List<PsiElement> insertedMethods = collectInsertedMethods(file, me.getNameCS(), methodNames);
      if (insertedMethods != null && scopeHolder != null) {
        resolver.importReferences(scopeHolder, insertedMethods);
      }
    });
  }

  /**
   * Returns the doc comment whose class references should be imported for the given method, or
   * null for none.
   */
  @Nullable
  protected abstract PhpDocComment createChildPhpDocComment(@NotNull Method method);

  /**
   * Finds the class in the file again by name and returns those of its own methods whose names
   * were generated. Returns null for a non-PHP file or when no class matches. Since existing own
   * names were removed from the candidates, matches are the inserted methods.
   */
  @Nullable
  private static List<PsiElement> collectInsertedMethods(@NotNull PsiFile file, @NotNull CharSequence className, @NotNull Set<CharSequence> methodNames) {
    if (!(file instanceof PhpFile)) {
      return null;
    }

    PhpClass clazz = PhpPsiUtil.findClass((PhpFile) file, element -> PhpLangUtil.equalsClassNames(((PhpClass)element).getNameCS(), className));
    if (clazz == null) {
      return null;
    }

    List<PsiElement> insertedMethods = new ArrayList<>();
    for (Method method : clazz.getOwnMethods()) {
      if (methodNames.contains(method.getNameCS())) {
        insertedMethods.add(method);
      }
    }
    return insertedMethods;
  }

  /**
   * Returns a sorted copy. Elements in the same file compare by text offset, otherwise by file
   * name. For example, A.php at offset 120 precedes A.php at 300, and both precede anything in
   * B.php.
   */
  private static Collection<PhpNamedElementNode> fixOrderToBeAsOriginalFiles(Collection<PhpNamedElementNode> selected) {
    selected = new ArrayList<>(selected);
    Collections.sort((List<PhpNamedElementNode>) selected, (o1, o2) -> {
      PsiElement psiElement = o1.getPsiElement();
      PsiElement psiElement2 = o2.getPsiElement();
      PsiFile containingFile = psiElement.getContainingFile();
      PsiFile containingFile2 = psiElement2.getContainingFile();
      if (containingFile == containingFile2) {
        return psiElement.getTextOffset() - psiElement2.getTextOffset();
      }
      return containingFile.getName().compareTo(containingFile2.getName());
    });
    return selected;
  }

  protected abstract String getNoCandidatesHintMessage();

  /**
   * The base filter excludes methods declared only in doc comments, methods methodCanHaveOverride
   * rejects and final methods.
   */
  protected boolean canOverrideOrImplement(PhpClass baseClass, Method method) {
    return !(method instanceof PhpDocMethod) &&
           PhpClassHierarchyUtils.methodCanHaveOverride(method) &&
           !method.getModifier().isFinal();
  }

  protected abstract String getDialogTitle();

  @Override
  public boolean startInWriteAction() {
    return false;
  }

  /**
   * Takes effect for all later headless invocations; null restores the defaults.
   */
  public static void setCustomizer(@Nullable Customizer customizer) {
    ourCustomizer = customizer;
  }

  /**
   * Member chooser with an extra doc option form whose choice is kept in project-independent
   * application properties between uses.
   */
  private static class MyMemberChooser extends MemberChooser<PhpNamedElementNode> {
    private static final String PHP_DOC_PROPERTY = "php.override.implement.member.chooser.php.doc";

    private final Project myProject;
    private final PhpAddDocOptionsForm myOptionsForm;

    public MyMemberChooser(PhpNamedElementNode[] elements, @NotNull Project project, @NotNull String title) {
      super(false, true, project, false, null, null);
      myProject = project;
      setTitle(title);
      setCopyJavadocVisible(false);
      myOptionsForm = new PhpAddDocOptionsForm();
      // The form must be registered as an option control before init() builds the dialog.
      myOptionControls = new JComponent[] {myOptionsForm.getTopPanel()};
      resetElements(elements);
      init();
      // The saved option is loaded after init(); it is the enum name written on OK.
      myOptionsForm.init(PropertiesComponent.getInstance(myProject).getValue(PHP_DOC_PROPERTY));
    }

    @Override
    public void dispose() {
      super.dispose();
      Disposer.dispose(myOptionsForm);
    }

    public PhpDocCreationOption getDocOption() {
      return myOptionsForm.getDocOption();
    }

    @Override
    protected void doOKAction(){
      super.doOKAction();
      // The option is saved only on OK, so a cancelled dialog keeps the previous choice.
      PropertiesComponent.getInstance(myProject).setValue(PHP_DOC_PROPERTY, myOptionsForm.getDocOption().name());
    }
  }


  /**
   * The default customizer accepts every candidate and copies documentation only for abstract
   * methods, matching the headless behaviour without a customizer.
   */
  public static class Customizer {
    public PhpDocCreationOption getDocCreationOption() {
      return PhpDocCreationOption.COPY_IF_ABSTRACT;
    }

    public boolean shouldOverrideOrImplement(@NotNull Method m) {
      return true;
    }
  }
}

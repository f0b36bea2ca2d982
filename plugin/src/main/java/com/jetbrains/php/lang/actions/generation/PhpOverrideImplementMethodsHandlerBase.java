/*
 * Implements the override/implement action for the PHP class at the caret. invoke gathers
 * inherited method candidates from the class hierarchy and the object class, drops those the class
 * already declares, and picks the ones to generate. The picking uses MyMemberChooser in the UI, or
 * the static Customizer or fixed defaults when headless. It then builds the method text, chooses
 * an insertion anchor from the caret position, inserts and reformats inside a write action, and
 * imports the class references gathered from the chosen methods. Subclasses supply the hint
 * message, the dialog title and the doc comment fed to the import resolver, and may narrow
 * canOverrideOrImplement.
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
   * Static, so one customizer set through setCustomizer applies to every handler instance; it is
   * read only in headless mode.
   */
  @Nullable
  private static Customizer ourCustomizer;

  /**
   * Identifies the element enclosing the caret as a class member: a method, a field declaration
   * group or a constant group. The element after it becomes the insertion anchor.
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
    // Interfaces are rejected, so the action is offered only inside a non-interface class.
    return phpClass != null && !phpClass.isInterface();
  }

  public void invoke(@NotNull final Project project, @NotNull final Editor editor, @NotNull final PsiFile file) {
    FeatureUsageTracker.getInstance().triggerFeatureUsed("codeassists.overrideimplement");

    // Captured before any edits; it drives the anchor choice further below.
    PsiElement at = file.findElementAt(editor.getCaretModel().getOffset());
    final PhpClass me = PhpCodeEditUtil.findClassAtCaret(editor, file);
    if (me == null) return;

    // Keyed by name, so each name has at most one candidate, the first one the hierarchy walk
    // reports. The TreeMap also orders candidates alphabetically for the chooser and for headless
    // insertion.
    final TreeMap<String, Method> methodsToOverride = new TreeMap<>();
    final List<Method> ownMethods = new ArrayList<>();

    PhpClassHierarchyUtils.processMethods(me, me, new PhpClassHierarchyUtils.HierarchyMethodProcessor() {
      public boolean process(Method method, PhpClass baseClass, PhpClass subClass) {
        // Methods whose base class is the class itself are the class's own declarations. They are
        // kept aside so they can remove same-named candidates afterwards.
        if (baseClass != subClass) {
          String name = method.getName();
          if (!methodsToOverride.containsKey(name)) {
            if (canOverrideOrImplement(subClass, method)) {
              methodsToOverride.put(name, method);
            }
          }
        }
        else {
          ownMethods.add(method);
        }
        return true;
      }
    }, false);

    // Object class methods are added without the canOverrideOrImplement check, and only when no
    // hierarchy candidate already uses that name.
    PhpClass objectClass = PhpClassHierarchyUtils.getObject(project);
    if (objectClass != null) {
      for (Method method : objectClass.getMethods()) {
        if (!methodsToOverride.containsKey(method.getName())) {
          methodsToOverride.put(method.getName(), method);
        }
      }
    }

    // Runs after the object class merge, so a declared method also suppresses a same-named object
    // class method. For example, declaring __construct removes any inherited __construct
    // candidate.
    for (Method m : ownMethods) {
      methodsToOverride.remove(m.getName());
    }

    if (methodsToOverride.isEmpty()) {
      // The hint needs an editor UI, so headless runs just return.
      if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
        HintManager.getInstance().showErrorHint(editor, getNoCandidatesHintMessage());
      }
      return;
    }

    Collection<PhpNamedElementNode> selectedElements = new ArrayList<>();
    final PhpDocCreationOption docOption;
    if (!ApplicationManager.getApplication().isHeadlessEnvironment()) {
      for (Method m : methodsToOverride.values()) {
        selectedElements.add(new PhpNamedElementNode(m));
      }

      final MyMemberChooser chooser = new MyMemberChooser(selectedElements.toArray(new PhpNamedElementNode[selectedElements.size()]),
                                                          project, getDialogTitle());
      chooser.show();
      // Cancelling the dialog leaves the file untouched.
      if (chooser.getExitCode() != DialogWrapper.OK_EXIT_CODE) return;
      docOption = chooser.getDocOption();

      final Collection<PhpNamedElementNode> selected = chooser.getSelectedElements();
      // The chooser's selection is re-sorted into source order (by file name, then offset) instead
      // of alphabetical order, and a null selection becomes an empty list.
      selectedElements = selected == null ? Collections.<PhpNamedElementNode>emptyList() : fixOrderToBeAsOriginalFiles(selected);
    }
    else if (ourCustomizer != null) {
      docOption = ourCustomizer.getDocCreationOption();
      for (Method m : methodsToOverride.values()) {
        if (ourCustomizer.shouldOverrideOrImplement(m)) {
          selectedElements.add(new PhpNamedElementNode(m));
        }
      }
    }
    else {
      // Headless with no customizer: every candidate is generated using COPY_IF_ABSTRACT.
      docOption = PhpDocCreationOption.COPY_IF_ABSTRACT;
      for (Method m : methodsToOverride.values()) {
        selectedElements.add(new PhpNamedElementNode(m));
      }
    }

    // Names are recorded so that collectInsertedMethods can find the new methods in the re-parsed
    // PSI after insertion.
    final Set<CharSequence> methodNames = new THashSet<>();
    final PhpClassReferenceResolver resolver = new PhpClassReferenceResolver();
    final StringBuilder text = new StringBuilder();

    for (PhpNamedElementNode n : selectedElements) {
      Method m = (Method)n.getPsiElement();
      final Parameter[] parameters = m.getParameters();
      for (final Parameter parameter : parameters) {
        // The resolver gathers the class references from parameters, the subclass-provided doc
        // comment and the return type, to import them once the text is in place.
        resolver.processElement(parameter, false);
      }

      PhpDocComment comment = this.createChildPhpDocComment(m);
      if (comment != null) {
        resolver.processElement(comment);
      }
      PsiElement returnType = m.getReturnType();
      if (returnType != null) {
        resolver.processElement(returnType);
      }

      methodNames.add(m.getName());

      // Each generated method after the first is separated from the previous one by a newline.
      if (text.length() > 0) text.append("\n");
      text.append(PhpCodeUtil.createOverridingMethodText(me, m, docOption));
    }

    PsiElement child = null;

    // First anchor choice: the sibling after the member enclosing the caret, skipping one
    // whitespace element, so the new methods land just after that member.
    PsiElement member = at == null ? null : PhpPsiUtil.getParentByCondition(at, false, CLASS_MEMBER);
    if (member != null) {
      child = member.getNextSibling();
      if (child instanceof PsiWhiteSpace) {
        child = child.getNextSibling();
      }
    }

    // Second anchor choice, which takes precedence: the caret is on whitespace directly inside the
    // class. The spot is accepted if a field, a method or the closing brace follows before any
    // opening brace, and then insertion starts at that whitespace.
    if (at instanceof PsiWhiteSpace && at.getParent() == me) {
      boolean okplace = false;

      for (PsiElement e = at.getNextSibling(); e != null; e = e.getNextSibling()) {
        if (e instanceof Field || e instanceof Method) {
          okplace = true;
          break;
        }
        else {
          final IElementType type = e.getNode().getElementType();
          // Reaching an opening brace first means the whitespace lies before the class body, so
          // the spot is rejected.
          if (type == PhpTokenTypes.chLBRACE) {
            break;
          }
          else if (type == PhpTokenTypes.chRBRACE) {
            okplace = true;
            break;
          }
        }
      }

      if (okplace) {
        child = at;
      }
    }

    // Fallback: the class's last child, with a trailing newline so the inserted text does not run
    // into it.
    if (child == null) {
      child = me.getLastChild();
      text.append("\n");
    }

    if (child != null) {
      ASTNode childNode = child.getNode();
      assert childNode != null;
      ASTNode prevNode = childNode.getTreePrev();
      // Insert before a doc comment that belongs to the anchor element
      if (prevNode != null) {
        // A line comment just before the anchor gets a leading newline, so the inserted text does
        // not continue on the comment's line.
        if (prevNode.getElementType() == PhpTokenTypes.LINE_COMMENT) {
          text.insert(0, '\n');
        }
        else if (prevNode.getElementType() == PhpDocElementTypes.DOC_COMMENT) {
          // The anchor moves to before a preceding doc comment, so that comment stays attached to
          // the element it documents.
          child = prevNode.getPsi();
        }
      }
    }

    assert child != null;
    final int textOffset = child.getTextRange().getStartOffset();
    // Greedy to the right, the zero-length marker grows to cover the text inserted at its
    // position, which gives the range to reformat.
    final RangeMarker rangeMarker = editor.getDocument().createRangeMarker(textOffset, textOffset);
    rangeMarker.setGreedyToRight(true);

    // insertStringAtCaret inserts at the caret, so the caret must sit on the anchor offset first.
    editor.getCaretModel().moveToOffset(textOffset);

    ApplicationManager.getApplication().runWriteAction(new Runnable() {
      @Override
      public void run() {
        // The scope for use statements is found before the insertion changes the file.
        PhpPsiElement scopeHolder = PhpCodeInsightUtil.findScopeForUseOperator(me);

        EditorModificationUtil.insertStringAtCaret(editor, text.toString());
        // The document is committed so that the reformat and the method lookup below see PSI that
        // includes the inserted text.
        PsiDocumentManager.getInstance(project).commitDocument(editor.getDocument());
        // The end offset plus one extends the reformat by one character past the inserted range.
        CodeStyleManager.getInstance(project).reformatText(file, rangeMarker.getStartOffset(), rangeMarker.getEndOffset() + 1);
        // Looks the class up again by name in the committed file and keeps the own methods whose
        // names were generated. If that yields null, no imports are added.
        final List<PsiElement> insertedMethods = collectInsertedMethods(file, me.getNameCS(), methodNames);
        if (insertedMethods != null && scopeHolder != null) {
          resolver.importReferences(scopeHolder, insertedMethods);
        }
      }
    });
  }

  /**
   * The returned comment only feeds class references to the resolver; null means the method's doc
   * comment contributes no imports.
   */
  @Nullable
  protected abstract PhpDocComment createChildPhpDocComment(@NotNull Method method);

  @Nullable
  private static List<PsiElement> collectInsertedMethods(@NotNull PsiFile file,
                                                         @NotNull final CharSequence className,
                                                         @NotNull Set<CharSequence> methodNames) {
    // Only PHP files can hold the class, so other files return null and the caller skips
    // importing.
    if (!(file instanceof PhpFile)) {
      return null;
    }
    final PhpClass clazz = PhpPsiUtil.findClass((PhpFile)file, new Condition<PhpClass>() {
      @Override
      public boolean value(PhpClass aClass) {
        return PhpLangUtil.equalsClassNames(aClass.getNameCS(), className);
      }
    });
    if (clazz == null) {
      return null;
    }
    final List<PsiElement> insertedMethods = new ArrayList<>();
    // Matching is by name only, but the names that were generated were all absent from the class
    // beforehand, so the hits are the new methods.
    for (Method method : clazz.getOwnMethods()) {
      if (methodNames.contains(method.getName())) {
        insertedMethods.add(method);
      }
    }
    return insertedMethods;
  }

  /**
   * Sorts a copy, which makes the cast to List valid. Elements in the same file are ordered by
   * text offset, otherwise by file name. For example, offsets 120 and 40 in the same file give 40
   * first, and A.php comes before B.php.
   */
  private static Collection<PhpNamedElementNode> fixOrderToBeAsOriginalFiles(Collection<PhpNamedElementNode> selected) {
    selected = new ArrayList<>(selected);
    Collections.sort((List<PhpNamedElementNode>)selected, new Comparator<PhpNamedElementNode>() {
      @Override
      public int compare(PhpNamedElementNode o1, PhpNamedElementNode o2) {
        PsiElement psiElement = o1.getPsiElement();
        PsiElement otherElement = o2.getPsiElement();

        PsiFile containingFile = psiElement.getContainingFile();
        PsiFile otherFile = otherElement.getContainingFile();

        if (containingFile == otherFile)
          return psiElement.getTextOffset() - otherElement.getTextOffset();

        return containingFile.getName().compareTo(otherFile.getName());
      }
    });
    return selected;
  }

  protected abstract String getNoCandidatesHintMessage();

  /**
   * Accepts a method only if it is not a PhpDocMethod, the hierarchy util allows an override, and
   * it is not final.
   */
  protected boolean canOverrideOrImplement(PhpClass baseClass, Method method) {
    if (!(method instanceof PhpDocMethod)) {
      if (PhpClassHierarchyUtils.methodCanHaveOverride(method) &&
          !method.getModifier().isFinal()) {
        return true;
      }
    }
    return false;
  }

  protected abstract String getDialogTitle();

  /**
   * Kept outside a write action because invoke shows a modal dialog and opens its own write action
   * for the edit.
   */
  public boolean startInWriteAction() {
    return false;
  }

  private static class MyMemberChooser extends MemberChooser<PhpNamedElementNode> {

    /**
     * Per-project key storing the enum name of the last doc option confirmed with OK.
     */
    private static final String PHP_DOC_PROPERTY = "php.override.implement.member.chooser.php.doc";
    private final Project myProject;
    private final PhpAddDocOptionsForm myOptionsForm;

    public MyMemberChooser(final PhpNamedElementNode[] elements, @NotNull final Project project, @NotNull String title) {
      super(false, true, project, false, null, null);

      myProject = project;
      setTitle(title);
      setCopyJavadocVisible(false);
      myOptionsForm = new PhpAddDocOptionsForm();
      // The options panel is set before init() because init builds the dialog contents, including
      // the option controls.
      myOptionControls = new JComponent[]{myOptionsForm.getTopPanel()};
      resetElements(elements);
      init();
      // Restores the saved option; on first use the stored value is null, so the form starts
      // unchecked with NONE.
      myOptionsForm.init(PropertiesComponent.getInstance(myProject).getValue(PHP_DOC_PROPERTY));
    }

    @Override
    public void dispose() {
      super.dispose();
      // The options form is disposed together with the dialog.
      Disposer.dispose(myOptionsForm);
    }

    public PhpDocCreationOption getDocOption() {
      return myOptionsForm.getDocOption();
    }

    @Override
    protected void doOKAction() {
      super.doOKAction();
      // Stored only on OK, as a name such as "INHERIT" that the form's init restores next time;
      // cancelling keeps the previous value.
      PropertiesComponent.getInstance(myProject).setValue(PHP_DOC_PROPERTY, myOptionsForm.getDocOption().name());
    }
  }

  /**
   * The defaults reproduce the no-customizer headless behaviour: every candidate is selected, with
   * COPY_IF_ABSTRACT.
   */
  public static class Customizer {
    public PhpDocCreationOption getDocCreationOption() {
      return PhpDocCreationOption.COPY_IF_ABSTRACT;
    }

    public boolean shouldOverrideOrImplement(@NotNull Method m) {
      return true;
    }
  }

  /**
   * Passing null restores the fixed headless defaults used in invoke.
   */
  public static void setCustomizer(@Nullable Customizer customizer) {
    ourCustomizer = customizer;
  }
}

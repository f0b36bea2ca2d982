/*
 * Builds PHP code-completion items, either from a named PSI element kept behind a smart pointer,
 * or from a bare name with an index key, icon and type for keywords and variables. The element
 * constructor fills the icon, lookup string, FQN and availability from the element. renderElement
 * gives a quick view from the cached type, and getExpensiveRenderer re-reads the element to add
 * parameters and a namespace suffix. handleInsert hands insertion to the attached handler and may
 * append `->` when the item was chosen with '.'. Items compare by FQN, a kind key derived lazily
 * from the element, and whether they are a `::class` item.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.AutoPopupController;
import com.intellij.codeInsight.completion.InsertHandler;
import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.lookup.LookupElementRenderer;
import com.intellij.codeInsight.template.Template;
import com.intellij.codeInsight.template.TemplateManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.editor.EditorModificationUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.ClassConditionKey;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiInvalidElementAccessException;
import com.intellij.psi.SmartPointerManager;
import com.intellij.psi.SmartPsiElementPointer;
import com.intellij.psi.stubs.StubIndexKey;
import com.intellij.ui.JBColor;
import com.intellij.util.containers.ContainerUtil;
import com.intellij.util.indexing.ID;
import com.jetbrains.php.PhpIcons;
import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.completion.insert.PhpReferenceInsertHandler;
import com.jetbrains.php.completion.insert.PhpVariableInsertHandler;
import com.jetbrains.php.completion.smartEnter.PhpSmartKeysConfiguration;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocVariable;
import com.jetbrains.php.lang.inspections.PhpElementIsNotAvailableInCurrentPhpVersionInspection;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUse;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.ConstantImpl;
import com.jetbrains.php.lang.psi.elements.impl.PhpUseImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpClassIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpConstantIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFieldIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpFunctionIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpMethodIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpNamespaceIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpUseReferenceNameIndex;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpVariableIndex;

import java.util.Objects;

import javax.swing.Icon;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLookupElement extends LookupElement {
  private static final Logger LOG = Logger.getInstance(PhpLookupElement.class);
  /**
   * Condition key that matches lookup elements of this class.
   */
  static ClassConditionKey<PhpLookupElement> KEY = ClassConditionKey.create(PhpLookupElement.class);
  @Nullable
  public InsertHandler handler;
  @NotNull
  public String lookupString = "";
  /**
   * Index key standing for the element kind; null for element-backed items until getId derives and
   * caches it.
   */
  private ID myId;
  /**
   * Holds the fully qualified name for classes, namespaces, functions, constants, class constants
   * and enum cases; for other kinds it holds the plain lookup string. It feeds equality and the
   * namespace suffix.
   */
  protected String myFQN;
  @NotNull
  private final Project myProject;
  @NotNull
  public String tailText = "";
  /** The type text a caller sets for the item; rendering shows the element's own type. */
  public String typeText = "";
  /**
   * Once doRender sets it for a built-in constant, it stays set for every later render.
   */
  public boolean bold = false;
  protected Icon icon;
  @Nullable
  private final SmartPsiElementPointer<PhpNamedElement> myNamedElementPointer;
  /**
   * Cached by getPhpType. renderElement passes this field directly, so the quick render shows no
   * type until something has filled it.
   */
  private PhpType myPhpType;
  /**
   * Marker keys for kinds with no index key used here. Class constants and enum cases share
   * CLASS_CONSTANT_FAKE_KEY.
   */
  private static final ID PARAM_FAKE_KEY = ID.create("PARAM_FAKE_KEY");
  private static final ID CLASS_CONSTANT_FAKE_KEY = ID.create("CLASS_CONSTANT_FAKE_KEY");
  /**
   * Only stored and returned here.
   */
  private boolean myShouldUseClassAlias;
  /**
   * When false, doRender draws the item text in red.
   */
  private boolean myIsApplicable = true;
  /**
   * Marks `::class` items so they differ from the plain class item, which has the same FQN and
   * key.
   */
  protected boolean myIsClassElement;

  @Deprecated
  public PhpLookupElement(@NotNull String name, @NotNull StubIndexKey indexKey, @NotNull Icon ico, PhpType phpType, @NotNull Project project, InsertHandler handler) {
    lookupString = name;
    myFQN = name;
    icon = ico;
    myId = indexKey;
    myPhpType = phpType;
    myProject = project;
    this.handler = handler;
    myNamedElementPointer = null;
  }

  @Deprecated(forRemoval = true)
  public PhpLookupElement(@NotNull String name, @NotNull StubIndexKey indexKey, @NotNull Project project, InsertHandler handler) {
    this(name, indexKey, project, handler, null);
  }

  /**
   * The element, if given, is only pointed to. updatePresentation is not called, so the lookup
   * string stays `name` and the icon stays unset.
   */
  private PhpLookupElement(@NotNull String name, @NotNull StubIndexKey indexKey, @NotNull Project project, InsertHandler handler, @Nullable PhpNamedElement element) {
    lookupString = name;
    myFQN = name;
    myId = indexKey;
    myProject = project;
    this.handler = handler;
    myNamedElementPointer = element != null ? SmartPointerManager.getInstance(myProject).createSmartPsiElementPointer(element) : null;
  }

  public PhpLookupElement(@NotNull PhpNamedElement namedElement) {
    myProject = namedElement.getProject();
    // The pointer must exist before updatePresentation, because that method reads the element back
    // through it.
    myNamedElementPointer = SmartPointerManager.getInstance(myProject).createSmartPsiElementPointer(namedElement);
    updatePresentation();
    // For a method, field or variable, the FQN becomes just its name, e.g. "getFoo".
    if (namedElement instanceof PhpClass || namedElement instanceof PhpNamespace || namedElement instanceof Function ||
        (namedElement instanceof Field && ((Field)namedElement).isConstant()) ||
        (namedElement instanceof Constant) || (namedElement instanceof PhpEnumCase)) {
      myFQN = namedElement.getFQN();
    }
    else {
      myFQN = lookupString;
    }
    // Availability is checked once, at construction.
    myIsApplicable = PhpElementIsNotAvailableInCurrentPhpVersionInspection.isAvailableInCurrentPhpVersion(namedElement);
  }

  private void updatePresentation() {
    PhpNamedElement myNamedElement = getNamedElement();
    assert myNamedElement != null;
    try {
      updatePresentation(myNamedElement);
    }
    catch (PsiInvalidElementAccessException e) {
      // Rethrows with the element and lookup string in the message, to help diagnose an element
      // that became invalid.
      throw new RuntimeException("myNamedElement = " + myNamedElement + " '" + lookupString, e);
    }
  }

  /**
   * Subclasses override this to change the icon or name; the `::class` item forces a constant icon
   * here.
   */
  protected void updatePresentation(PhpNamedElement myNamedElement) {
    icon = myNamedElement.getIcon();
    lookupString = myNamedElement.getName();
  }

  @NotNull
  @Override
  public Object getObject() {
    PhpNamedElement myNamedElement = getNamedElement();
    // Returns "" when the element is gone, because this method is declared @NotNull.
    return myNamedElement == null ? "" : myNamedElement;
  }

  @NotNull
  @Override
  public String getLookupString() {
    return this.lookupString;
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context) {
    if (handler != null) {
      // Decides about the arrow before the handler runs, while the document still matches the
      // item. The "params" template is also checked beforehand, so it refers to a template that
      // was already active.
      boolean shouldInsertArrow = context.getCompletionChar() == '.' && canInsertArrow(context);
      Template template = TemplateManager.getInstance(myProject).getActiveTemplate(context.getEditor());
      boolean smartParametersTemplateActive = template != null && "params".equals(template.getKey());
      // Dropping the completion character keeps the typed '.' out of the text when `->` will
      // follow or the parameters template owns the input.
      if (smartParametersTemplateActive || shouldInsertArrow) {
        context.setAddCompletionChar(false);
      }

      handler.handleInsert(context, this);

      // Example: choosing a method that has no parameters by typing '.' drops the dot and adds
      // `->` after the inserted call, then reopens completion for the member that follows.
      if (!smartParametersTemplateActive && shouldInsertArrow) {
        insertArrowAtTailOffset(context);
        AutoPopupController.getInstance(context.getProject()).scheduleAutoPopup(context.getEditor());
      }
    }
  }

  public void setShouldUseClassAlias(final boolean value) {
    myShouldUseClassAlias = value;
  }

  public boolean shouldUseClassAlias() {
    return myShouldUseClassAlias;
  }

  public boolean isApplicable() {
    return myIsApplicable;
  }

  public void setNotApplicable() {
    myIsApplicable = false;
  }

  /**
   * Allows the arrow only with a single caret, outside use statements and string literals, for
   * names other than self, parent and static, and when the type is not purely primitive or array.
   * A function qualifies only if smart parameter completion will not handle it. A class qualifies
   * only inside `new` with a constructor that will not be handled. Any other element qualifies.
   */
  private boolean canInsertArrow(@NotNull InsertionContext context) {
    final PsiElement element = context.getFile().findElementAt(context.getStartOffset());
    if (element != null &&
        context.getEditor().getCaretModel().getCaretCount() == 1 &&
        PhpUseImpl.getUseList(element) == null &&
        PhpPsiUtil.getParentOfClass(element, false, StringLiteralExpression.class) == null &&
        !"self".equals(lookupString) &&
        !"parent".equals(lookupString) &&
        !"static".equals(lookupString) &&
        !hasPrimitiveOrArrayType(element)) {
      final PsiElement targetElement = getPsiElement();
      if (targetElement instanceof Function) {
        return !shouldHandleParameters((Function)targetElement);
      }
      else if (targetElement instanceof PhpClass) {
        final ClassReference classReference = PhpPsiUtil.getParentOfClass(element, false, ClassReference.class);
        return classReference != null &&
               PhpCompletionUtil.getUsageContext(classReference).isInNew() &&
               !shouldHandleParameters(((PhpClass)targetElement).getConstructor());
      }
      return true;
    }
    return false;
  }

  private boolean hasPrimitiveOrArrayType(@NotNull PsiElement elementAt) {
    PhpNamedElement namedElement = getNamedElement();
    // Items without an element, such as keywords, fall back to the parent of the PSI at the caret.
    // Unknown type parts are filtered out before the check.
    final PsiElement typedElement = namedElement != null ? namedElement : elementAt.getParent();
    final PhpType type = typedElement instanceof PhpTypedElement ? ((PhpTypedElement)typedElement).getGlobalType().filterUnknown() : null;
    return isNotExtendablePrimitiveOrArrayType(type);
  }

  @NotNull
  public PhpLookupElement createClassElement() {
    final PhpNamedElement element = getNamedElement();
    if (element == null) return this;
    final PhpLookupElement result = new PhpLookupElement(element) {
      @NotNull
      @Override
      public String getLookupString() {
        // Lookup text is "Foo" + "class" = "Fooclass", so typing either part of the name matches
        // it.
        return super.getLookupString() + "class";
      }

      @Override
      public void handleInsert(@NotNull InsertionContext context) {
        // After insertion the document holds "Fooclass". Inserting "::" five characters before the
        // tail gives "Foo::class". The commit makes the PSI match the text before the reference
        // handler runs.
        context.getDocument().insertString(context.getTailOffset() - "class".length(), "::");
        PsiDocumentManager.getInstance(context.getProject()).commitDocument(context.getDocument());

        super.handleInsert(context);
      }

      @Override
      protected void doRender(final LookupElementPresentation presentation, @Nullable PhpType myPhpType, boolean deprecated) {
        super.doRender(presentation, myPhpType, deprecated);
        // For a class, doRender sets the item text to the class name, so the result reads
        // "Foo::class".
        presentation.setItemText(presentation.getItemText() + "::class");
      }

      @Override
      protected void updatePresentation(PhpNamedElement myNamedElement) {
        super.updatePresentation(myNamedElement);
        icon = PhpIcons.CONSTANT;
      }
    };
    // Set after construction, so getId still derives the class key from the element;
    // getLookupElementType checks this flag first.
    result.myIsClassElement = true;
    result.handler = PhpReferenceInsertHandler.getInstance();
    return result;
  }

  private static boolean isNotExtendablePrimitiveOrArrayType(@Nullable PhpType type) {
    // False for a null or empty type, which allows the arrow. True only when every component is a
    // non-extendable primitive, an array or a plural type. Example: int|string is true, while
    // int|Foo is false.
    return type != null && !type.isEmpty() &&
           ContainerUtil.and(type.getTypes(), t -> PhpType.isNotExtendablePrimitiveType(t) || PhpType.isArray(t) || PhpType.isPluralType(t));
  }

  private static boolean shouldHandleParameters(@Nullable Function function) {
    // A null function, such as a class without a constructor, gives false and so allows the arrow.
    return function != null && function.getParameters().length > 0 && PhpSmartKeysConfiguration.getInstance().isSmartFunctionParametersCompletion();
  }

  private static void insertArrowAtTailOffset(@NotNull InsertionContext context) {
    final Editor editor = context.getEditor();
    final ClassReference classReference =
      PhpPsiUtil.getParentOfClass(context.getFile().findElementAt(context.getStartOffset()), ClassReference.class);
    // Outside a class reference, or where the language level supports `new Foo()->`, the caret
    // simply moves to the tail. Otherwise the expression is wrapped in parentheses first.
    if (classReference == null || PhpLanguageFeature.NEW_WITHOUT_PARENTHESES.isSupported(context.getProject())) {
      editor.getCaretModel().moveToOffset(context.getTailOffset());
    }
    else {
      wrapConstructorInParens(editor, classReference);
    }
    // The shift of 2 leaves the caret after "->".
    EditorModificationUtil.insertStringAtCaret(editor, "->", true, 2);
  }

  private static void wrapConstructorInParens(@NotNull Editor editor, @NotNull ClassReference classReference) {
    // Selects the whole parent of the class reference, so the insertion replaces it with the same
    // text in parentheses, e.g. `new Foo()` becomes `(new Foo())`.
    final PsiElement constructor = classReference.getParent();
    editor.getSelectionModel()
      .setSelection(constructor.getTextRange().getStartOffset(), constructor.getTextRange().getEndOffset());
    EditorModificationUtil.insertStringAtCaret(editor, "(" + constructor.getText() + ")", true);
  }

  @Override
  public void renderElement(@NotNull LookupElementPresentation presentation) {
    // The quick render passes the cached type field rather than calling getPhpType, and never
    // strikes the item out.
    doRender(presentation, myPhpType, false);
  }

  @Nullable
  public LookupElementRenderer<? extends LookupElement> getExpensiveRenderer() {
    // Captures the element when the renderer is created; returns null when there is no element,
    // leaving only the quick render.
    final PhpNamedElement named = getNamedElement();
    if (named != null) {
      return new LookupElementRenderer<LookupElement>() {
        @Override
        public void renderElement(LookupElement element,
                                  LookupElementPresentation presentation) {
          doRender(presentation, named);

          // Rebuilds tailText from the parameter list. For functions that are not methods, it
          // appends the namespace suffix, e.g. "($a, $b) [Foo\Bar]".
          if (getNamedElement() instanceof Function function) {
            final StringBuilder builder = new StringBuilder();
            PhpPresentationUtil.formatParameters(builder, function.getParameters());
            if (!(function instanceof Method)) {
              builder.append(getNamespaceName(myFQN, function));
            }
            tailText = builder.toString();
            if (!tailText.isEmpty()) {
              presentation.setTailText(tailText, true);
            }
          }
        }
      };
    }
    return null;
  }

  protected void doRender(LookupElementPresentation presentation, PhpNamedElement named) {
    // Strikes out only deprecated elements that are available in the current PHP version;
    // unavailable ones are shown in red instead.
    doRender(presentation, getPhpType(), named.isDeprecated() && PhpElementIsNotAvailableInCurrentPhpVersionInspection.isAvailableInCurrentPhpVersion(named));
  }

  protected void doRender(LookupElementPresentation presentation, @Nullable PhpType myPhpType, boolean deprecated) {
    if (myPhpType != null) {
      // Drops the helper prefix from each type name, so `\___PHPSTORM_HELPERS\object` is shown as
      // `\object`.
      myPhpType = myPhpType.map(e -> StringUtil.trimStart(e, "\\___PHPSTORM_HELPERS"));
    }
    presentation.setItemText(getLookupString());
    PhpNamedElement myNamedElement = getNamedElement();
    @NotNull String typeText = "";
    if (myNamedElement != null) {
      if (deprecated) {
        presentation.setStrikeout(true);
      }
      if (myNamedElement instanceof PhpClass) {
        typeText = "";
        // Classes show no type. Their tail is the namespace, and the item text is the class name,
        // which replaces the lookup string.
        tailText = getNamespaceName(myFQN, myNamedElement);
        presentation.setItemText(myNamedElement.getName());
      }
      else {
        typeText = myPhpType != null ? myPhpType.toStringRelativized("\\") : "";

        if (myNamedElement instanceof Constant) {
          // Example: a constant with value 3 in namespace \A gives the tail " = 3 [A]".
          StringBuilder builder = new StringBuilder();
          final String value = ((Constant)myNamedElement).getValuePresentation();
          if (value != null) {
            builder.append(" = ").append(value);
          }
          builder.append(getNamespaceName(myFQN, myNamedElement));
          tailText = builder.toString();
        }
        else if (myNamedElement instanceof Field) {
          final String value = ((Field)myNamedElement).getDefaultValuePresentation();
          if (value != null) {
            tailText = " = " + value;
          }
          if (myPhpType != null) {
            typeText = myPhpType.toStringRelativized("\\");
          }
        }
        else if (myNamedElement instanceof PhpEnumCase) {
          PhpEnumCase.PhpDefaultValueDescriptor descriptor = ((PhpEnumCase)myNamedElement).getDefaultValueDescriptor();
          if (descriptor != null) {
            tailText = " = " + descriptor.getValue();
          }
        }
      }
    }

    // Built-in constants are only made bold; the tail, type and icon are skipped for them.
    if (myNamedElement instanceof Constant && PhpLangUtil.isBuiltInConstant(myNamedElement.getName())) {
      bold = true;
    }
    else {
      // Items without an element reach here with an empty type text, so they show the type they
      // were given.
      if (typeText.isEmpty() && myPhpType != null) {
        typeText = myPhpType.toStringRelativized("\\");
      }

      if (!tailText.isEmpty()) {
        presentation.setTailText(tailText, true);
      }

      if (!StringUtil.isEmpty(typeText) && !(myNamedElement instanceof PhpClass)) {
        presentation.setTypeText(typeText);
      }
      presentation.setIcon(icon);
    }

    if (bold) {
      presentation.setItemTextBold(true);
    }

    if (!myIsApplicable) {
      presentation.setItemTextForeground(JBColor.RED);
    }
  }

  /**
   * Strips the first and last character, so a namespace written with leading and trailing
   * separators, such as `\A\B\`, gives " [A\B]". A value of two characters or fewer gives "". The
   * element's own namespace is used only when there is no FQN.
   */
  private static String getNamespaceName(@Nullable String fqn, @NotNull PhpNamedElement namedElement) {
    String namespaceName = fqn != null ? PhpLangUtil.getParentNamespaceFQN(fqn) : namedElement.getNamespaceName();
    return namespaceName.length() > 2 ? " [" + namespaceName.substring(1, namespaceName.length() - 1) + "]" : "";
  }

  @Nullable
  public PhpNamedElement getNamedElement() {
    // Null when the item has no pointer or the pointed-to element is gone.
    return myNamedElementPointer != null ? myNamedElementPointer.getElement() : null;
  }

  @Nullable
  public PhpType getPhpType() {
    // Resolves the global type once and caches it; later calls return the cached value even if the
    // element changes.
    if (myPhpType == null) {
      PhpNamedElement namedElement = getNamedElement();
      if (namedElement != null) {
        myPhpType = namedElement.getGlobalType();
      }
    }
    return myPhpType;
  }

  @NotNull
  public Project getProject() {
    return myProject;
  }

  @Override
  public boolean equals(Object o) {
    if (this == o) return true;

    if (o instanceof PhpLookupElement) {
      PhpLookupElement that = (PhpLookupElement)o;
      // Example: a class item and its `::class` item share the FQN and class key, and differ only
      // by the flag. Two methods with the same name from different classes compare equal, because
      // their FQN is just the name.
      return myFQN.equals(that.myFQN) &&
             getId() == that.getId() &&
             myIsClassElement == that.myIsClassElement;
    }

    return false;
  }

  @Override
  public int hashCode() {
    return Objects.hash(myFQN, getId(), myIsClassElement);
  }

  /**
   * Caches the key on first use. When no key was given, the element must still exist and be one of
   * the listed kinds, or the assertions fail.
   */
  private ID getId() {
    if (myId != null) {
      return myId;
    }

    PhpNamedElement myNamedElement = getNamedElement();
    if (myNamedElement instanceof Method) {
      myId = PhpMethodIndex.KEY;
    }
    else if (myNamedElement instanceof Function) {
      myId = PhpFunctionIndex.KEY;
    }
    else if (myNamedElement instanceof Variable || myNamedElement instanceof PhpDocVariable) {
      myId = PhpVariableIndex.KEY;
    }
    else if (myNamedElement instanceof Field) {
      if (((Field)myNamedElement).isConstant()) {
        myId = CLASS_CONSTANT_FAKE_KEY;
      }
      else {
        myId = PhpFieldIndex.KEY;
      }
    }
    else if (myNamedElement instanceof Constant) {
      myId = PhpConstantIndex.KEY;
    }
    else if (myNamedElement instanceof PhpClass) {
      myId = PhpClassIndex.KEY;
    }
    else if (myNamedElement instanceof Parameter) {
      myId = PARAM_FAKE_KEY;
    }
    else if (myNamedElement instanceof PhpUse) {
      myId = PhpUseReferenceNameIndex.KEY;
    }
    else if (myNamedElement instanceof PhpNamespace) {
      myId = PhpNamespaceIndex.KEY;
    }
    else if (myNamedElement instanceof PhpEnumCase) {
      myId = CLASS_CONSTANT_FAKE_KEY;
    }
    assert myNamedElement != null;
    assert myId != null : myNamedElement.getClass().getName();
    return myId;
  }

  @NotNull
  PhpLookupElementType getLookupElementType() {
    // Checked first because a `::class` item's key is the class key, which would otherwise map to
    // CLASS.
    if (myIsClassElement) {
      return PhpLookupElementType.CLASS_CONSTANT;
    }

    ID id = getId();
    if (id == PhpMethodIndex.KEY) {
      return PhpLookupElementType.METHOD;
    }
    if (id == PhpFunctionIndex.KEY) {
      return PhpLookupElementType.FUNCTION;
    }
    if (id == PhpVariableIndex.KEY) {
      return PhpLookupElementType.VARIABLE;
    }
    if (id == CLASS_CONSTANT_FAKE_KEY) {
      return PhpLookupElementType.CLASS_CONSTANT;
    }
    if (id == PhpFieldIndex.KEY) {
      return PhpLookupElementType.FIELD;
    }
    if (id == PhpConstantIndex.KEY) {
      return PhpLookupElementType.CONSTANT;
    }
    if (id == PhpClassIndex.KEY) {
      return PhpLookupElementType.CLASS;
    }
    if (id == PARAM_FAKE_KEY) {
      return PhpLookupElementType.PARAMETER;
    }
    if (id == PhpUseReferenceNameIndex.KEY) {
      return PhpLookupElementType.USE;
    }
    if (id == PhpNamespaceIndex.KEY) {
      return PhpLookupElementType.NAMESPACE;
    }
    // Keys not listed above, such as a key passed to the keyword factory, map to PHP_OTHER.
    return PhpLookupElementType.PHP_OTHER;
  }

  public static PhpLookupElement createVariableElement(@NotNull Project project, @NotNull String name) {
    // Attaches the first indexed variable with that name, if there is one, without refreshing the
    // presentation. The lookup string and FQN therefore stay the given name.
    return new PhpLookupElement(name, PhpVariableIndex.KEY, project, PhpVariableInsertHandler.getInstance(),
                                ContainerUtil.getFirstItem(PhpIndex.getInstance(project).getVariablesByName(name))) {
      @Override
      protected void doRender(final LookupElementPresentation presentation, @Nullable PhpType myPhpType, boolean deprecated) {
        super.doRender(presentation, myPhpType, deprecated);
        // Runs after the base render, so the variable icon always replaces the stored one.
        presentation.setIcon(PhpIcons.VARIABLE);
      }
    };
  }

  public static PhpLookupElement createKeywordLookupElement(@NotNull String keyword,
                                                            @NotNull StubIndexKey indexKey,
                                                            @NotNull Icon ico,
                                                            PhpType phpType,
                                                            @NotNull Project project, InsertHandler handler) {
    // Keyword items carry no element: the icon and type come from the arguments, and equality uses
    // the keyword and the given key.
    return new PhpLookupElement(keyword, indexKey, ico, phpType, project, handler);
  }
}

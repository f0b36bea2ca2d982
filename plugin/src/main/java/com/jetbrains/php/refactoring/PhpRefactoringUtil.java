/*
 * Static helpers shared by the PHP refactorings: copying methods and fields into another class,
 * deciding whether a PSI element can be extracted or assigned, finding anchors and caret
 * references in the editor, and adding constructor field initialisation. Most helpers stand alone.
 * The two typed overloads of initializeFieldsByParameters funnel into the String form, and
 * getVariableIdentifierRange feeds adjustCaretOffsetToIdentifierRange. addFields, wrapWithBraces
 * and the field initialisation build new PSI by parsing text snippets through
 * PhpPsiElementFactory. Methods that insert or replace PSI edit the document in place, so they
 * must run where PSI writes are allowed.
 */
package com.jetbrains.php.refactoring;

import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.intellij.lang.ASTNode;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.util.TextRange;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocumentManager;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpCodeEditUtil;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.intellij.openapi.project.Project;
import com.jetbrains.php.lang.psi.elements.ArrayHashElement;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.AssignmentExpression;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.GroupStatement;
import com.jetbrains.php.lang.psi.elements.If;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.inspections.quickfix.type.PhpChangeFieldTypeToMatchSuperQuickFix;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.refactoring.introduce.PhpIntroduceContext;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpRefactoringUtil {
  private PhpRefactoringUtil() {
  }

  /**
   * Copies the methods, each with its doc comment, into the target class. With privateToProtected
   * the copies are made protected (the originals are private), so subclasses can still reach them.
   */
  public static void addMethods(@NotNull PhpClass target, @NotNull List<Method> methods, boolean privateToProtected) {
    for (Method method : methods) {
      // The copy is inserted instead of the method itself, so the source class keeps its method.
      PsiElement copy = method.copy();
      if (privateToProtected) {
        // The whole modifier list is rebuilt rather than edited: the new list is protected but
        // keeps the method's abstract and static flags, whatever its access was.
        PsiElement modifierList = PhpPsiUtil.getChildByCondition(copy, com.jetbrains.php.lang.psi.elements.PhpModifierList.class::isInstance);
        if (modifierList != null) {
          PhpModifier modifier = method.getModifier();
          modifierList.replace(PhpPsiElementFactory.createModifierList(target.getProject(), PhpModifier.instance(
            PhpModifier.Access.PROTECTED, modifier.getAbstractness(), modifier.getState())));
        }
      }
      // The source method's doc comment is passed along, so the inserted member carries it too.
      PhpCodeEditUtil.insertClassMemberWithPhpDoc(target, copy, method.getDocComment());
    }
  }

  /**
   * Adds to the target class one declaration per field (or class constant), written with the
   * modifiers of the declaration the field stands in; privateToProtected turns "private" into
   * "protected".
   */
  public static void addFields(@NotNull PhpClass target, @NotNull List<Field> fields, boolean privateToProtected) {
    for (Field field : fields) {
      // A Field sits inside a declaration list such as "private static $a = 1, $b;"; a field whose
      // list is missing or has no AST node is skipped.
      PsiElement list = field.getParent();
      if (list == null || list.getNode() == null) continue;
      PsiElement firstField = PhpPsiUtil.getChildByCondition(list, Field.class::isInstance);
      // The prefix is the list text before its first field, measured from the list start; for the
      // list above it is "private static " whichever field is copied, and it falls back to the
      // copied field's own start if the list has no Field child.
      int prefixEnd = (firstField != null ? firstField : field).getTextRange().getStartOffset();
      String prefix = list.getText().substring(0, prefixEnd - list.getTextRange().getStartOffset());
      if (privateToProtected) {
        prefix = prefix.replace("private", "protected");
      }
      // The snippet is parsed as a throwaway class, and the element of the list's own type (field
      // or constant list) is taken from it, so copying $b from the example yields "private static
      // $b;".
      PsiElement declaration = PhpPsiElementFactory.createPhpPsiFromText(target.getProject(), list.getNode().getElementType(),
                                                                       "class A {\n" + prefix + field.getText() + ";\n}");
      PhpCodeEditUtil.insertClassMemberWithPhpDoc(target, declaration, field.getDocComment());
    }
  }

  /**
   * An element counts as an expression when it is a PhpExpression or a closure; variables being
   * declared and array index nodes are left out.
   */
  public static boolean isExpression(@NotNull PsiElement element) {
    if (!(element instanceof PhpExpression)) {
      if (element instanceof Function) {
        return ((Function)element).isClosure();
      }
      return false;
    }

    // variable declarations are not treated as expressions
    if ((element instanceof Variable) && ((Variable)element).isDeclaration()) {
      return false;
    }

    if (element instanceof ArrayIndex) {
      return false;
    }

    return true;
  }

  public static boolean isExtractableExpression(PhpExpression expression) {
    // Rejects only the one type listed in NON_EXTRACTABLE_EXPRESSION_TYPES, a hash array element
    // (a key => value entry).
    return !PhpPsiUtil.isOfType(expression, NON_EXTRACTABLE_EXPRESSION_TYPES[0]);
  }

  public static boolean canBeAssignmentValue(@NotNull PsiElement element) {
    if (!isExpression(element)) {
      return false;
    }

    // A ClassReference is accepted unless PhpLangUtil reports it as a self reference; anything
    // else follows isExpression.
    if (element instanceof ClassReference classReference) {
      return !PhpLangUtil.isSelfReference(classReference);
    }

    return true;
  }

  /**
   * True only for a non-physical introduce context whose physical element is a plain STRING
   * literal starting with a double quote, since only double-quoted PHP strings interpolate an
   * embedded variable such as "$x".
   */
  public static boolean isEmbedVariableAllowed(@NotNull PhpIntroduceContext introduceContext) {
    PsiElement physicalElement = introduceContext.getPhysicalElement();
    if (!introduceContext.isPhysical() &&
        physicalElement instanceof StringLiteralExpression &&
        PhpElementTypes.STRING.equals(physicalElement.getNode().getElementType())) {
      return physicalElement.getText().charAt(0) == '"';
    }
    return false;
  }

  /**
   * Passes only single PhpExpressions whose type PhpType classes as scalar; a key => value array
   * entry is refused even though it is an expression.
   */
  public static boolean isScalarExpressions(@NotNull PsiElement expression) {
    if (!(expression instanceof PhpExpression)) {
      return false;
    }
    // handle only single expressions
    if (expression instanceof ArrayHashElement) {
      return false;
    }
    return PhpType.isScalar(((PhpExpression)expression).getType(), expression.getProject());
  }

  public static boolean isReferenceFreeExpression(@NotNull PsiElement expression) {
    // The one-element array lets the anonymous visitor write the result back.
    final boolean[] result = {true};
    expression.accept(new PhpElementVisitor() {
      @Override
      public void visitElement(PsiElement element) {
        // Constant and class constant references are allowed; any other PhpReference marks the
        // expression as depending on references.
        if (element instanceof PhpReference && !(element instanceof ConstantReference) && !(element instanceof ClassConstantReference)) {
          result[0] = false;
        }
        // Once a reference is found the walk stops descending, so the rest of the tree is not
        // visited.
        if (result[0]) {
          element.acceptChildren(this);
        }
      }
    });
    return result[0];
  }

  /**
   * True when any Variable appears in the expression, searching depth first and stopping once one
   * is found.
   */
  public static boolean containsLocalVariables(@NotNull PsiElement expression) {
    final boolean[] result = {false};
    expression.accept(new PhpElementVisitor() {
      @Override
      public void visitPhpVariable(Variable variable) {
        result[0] = true;
      }

      @Override
      public void visitPhpFieldReference(FieldReference fieldReference) {
        // not go deeper
      }

      @Override
      public void visitElement(PsiElement element) {
        if (!result[0]) {
          element.acceptChildren(this);
        }
      }
    });
    return result[0];
  }

  public static PhpType getCompletedType(@NotNull PhpTypedElement typedElement, Project project) {
    // Completes the element's type with PhpType.global for the project; the assert relies on that
    // never returning null.
    final PhpType type = typedElement.getType().global(project);
    assert type != null;
    return type;
  }

  public static String[] getPrefixesByReference(PhpReference reference) {
    if (reference instanceof MethodReference) {
      return PhpLangUtil.METHOD_PREFIXES;
    }
    if (reference instanceof FieldReference) {
      return PhpLangUtil.FIELD_PREFIXES;
    }
    return ArrayUtil.EMPTY_STRING_ARRAY;
  }

  public static boolean isFunction(@NotNull PsiElement element) {
    // Plain functions and closures pass; methods are Functions too and are excluded first.
    return !(element instanceof Method) && (element instanceof Function);
  }

  public static boolean isConstructor(@NotNull Method method) {
    final PhpClass containingClass = method.getContainingClass();
    if (containingClass == null) return false;
    final Method constructor = containingClass.getConstructor();
    if (constructor == null) return false;
    // Compared by identity, so only the very element the class reports as its constructor matches;
    // a class without a constructor gives false.
    return method == constructor;
  }

  /**
   * Element types of class-constant and field declaration lists, used as the fallback anchor.
   */
  private static final TokenSet CONSTANT_OF_FIELD_SET = TokenSet.create(PhpElementTypes.CLASS_CONSTANTS, PhpElementTypes.CLASS_FIELDS);

  @NotNull
  public static PsiElement findFieldDeclarationAnchor(@NotNull PhpClass clazz) {
    // Prefers the first method as the anchor, then the first constant or field list;
    // ObjectUtils.notNull rejects a class with neither rather than returning null.
    PsiElement anchor = PhpPsiUtil.getChildByCondition(clazz, Method.class::isInstance);
    if (anchor == null) {
      anchor = PhpPsiUtil.getChildOfType(clazz, CONSTANT_OF_FIELD_SET);
    }
    return ObjectUtils.notNull(anchor);
  }

  /**
   * The declared type text for a new field of the type in the class; null where the type is unknown, can't be
   * declared, or the language level has no typed properties.
   */
  public static @Nullable String createFieldTypeDeclaration(@NotNull Project project, @Nullable PhpType type, @NotNull PhpClass klass) {
    // Any of the three checks failing gives null before a type string is built; the type is
    // globalized first, so the string comes from its completed form.
    if (type == null || type.isEmpty() || !PhpLanguageFeature.TYPED_PROPERTIES.isSupported(project)) return null;
    return PhpChangeFieldTypeToMatchSuperQuickFix.getDeclaredTypeString(project, type.global(project), klass);
  }

  @NotNull
  public static String getParameterTypeDeclarationString(final Parameter parameter) {
    // the type declaration, not a promoted field's modifier or an attribute that stands first
    final PsiElement typeElement = parameter.getTypeDeclaration();
    if (typeElement == null) return "";
    String firstChildText = typeElement.getText();
    // a nullable type marker is a separate element, join it with the type that follows
    firstChildText = "?".equals(firstChildText) ? firstChildText + typeElement.getNextSibling().getText() : firstChildText;
    // Text that starts with $ or & or equals ... is the name, the by-reference marker or the
    // variadic marker rather than a type, so it yields ""; "?int" stays "?int" and " array "
    // becomes "array".
    final String declaration = StringUtil.isEmpty(firstChildText) ||
                               firstChildText.startsWith("$") ||
                               firstChildText.startsWith("&") ||
                               firstChildText.equals("...") ? "" : firstChildText.trim();
    return declaration;
  }

  /** As below, with private fields. */
  public static void initializeFieldsByParameters(@NotNull PhpClass clazz, @NotNull Collection<Parameter> parameters) {
    initializeFieldsByParameters(clazz, parameters, "private");
  }

  /**
   * Puts the statement in braces where it stands, for example as the body of an if, and returns
   * the statement inside the new braces.
   */
  public static @NotNull Statement wrapWithBraces(@NotNull Project project, @NotNull Statement statement) {
    // The statement's text is parsed inside "if (true) {...}" and the braced body replaces the
    // statement; "return 1;" as the unbraced body of an if becomes "{return 1;}", and the returned
    // statement is the new copy inside the braces, not the argument.
    If holder = PhpPsiElementFactory.createPhpPsiFromText(project, If.class, "if (true) {" + statement.getText() + "}");
    PsiElement group = statement.replace(holder.getStatement());
    return (Statement)((GroupStatement)group).getStatements()[0];
  }

  /** As below, with the visibility written in lower case ("private", "protected", "public"). */
  public static void initializeFieldsByParameters(@NotNull PhpClass clazz,
                                                  @NotNull Collection<Parameter> parameters,
                                                  @NotNull PhpModifier.Access visibility) {
    // Locale.ROOT keeps the lower-casing independent of the default locale, so PRIVATE becomes
    // "private" on any machine.
    initializeFieldsByParameters(clazz, parameters, visibility.name().toLowerCase(java.util.Locale.ROOT));
  }

  /**
   * Adds a field with the given visibility for each parameter whose name the class does not
   * already use, then appends "$this->name = $name;" for every parameter, in collection order, to
   * the end of the constructor body, and finally gives the new fields with a known parameter type
   * a generated doc comment. Nothing happens for an empty collection or when the constructor has
   * no braced body.
   */
  public static void initializeFieldsByParameters(@NotNull PhpClass clazz,
                                                  @NotNull Collection<Parameter> parameters,
                                                  @NotNull String visibilityModifier) {
    if (parameters.isEmpty()) return;
    final Method constructor = clazz.getConstructor();
    final PsiElement groupStatement = PhpPsiUtil.getChildByCondition(constructor, GroupStatement.INSTANCEOF);
    if (groupStatement != null) {
      // Names already in use are the class's own fields plus inherited ones that are not private;
      // a parent's private field does not block a new field of the same name.
      final Set<String> fieldNames = new THashSet<>();
      final Collection<Field> fields = clazz.getFields();
      for (Field field : fields) {
        if (field.getModifier().isPrivate() && field.getContainingClass() != clazz) continue;
        fieldNames.add(field.getName());
      }
      List<PsiElement> typedFields = new ArrayList<>();
      for (Parameter parameter : parameters) {
        final String parameterName = parameter.getName();
        if (!fieldNames.contains(parameterName)) {
          // The field text is parsed inside a dummy class, e.g. "class A { protected $id;}" for a
          // parameter id, and its CLASS_FIELDS list is what gets inserted.
          PhpPsiElement field = PhpPsiElementFactory.createPhpPsiFromText(
            clazz.getProject(),
            PhpElementTypes.CLASS_FIELDS,
            "class A { " + visibilityModifier + " $" + parameterName + ";}"
          );
          PsiElement newField = PhpCodeEditUtil.insertClassMember(clazz, field);
          PhpType type = parameter.getType().global(clazz.getProject());
          // Only a parameter type with no unknown part and not empty earns a doc comment later.
          if (!type.hasUnknown() && !type.isEmpty()) {
            typedFields.add(newField);
          }
        }
        final AssignmentExpression assignmentExpression = PhpPsiElementFactory
          .createPhpPsiFromText(clazz.getProject(), AssignmentExpression.class, "$this->" + parameterName + " = $" + parameterName + ";");
        // addRangeBefore copies the assignment through its trailing semicolon, and the body's last
        // child, its closing brace, is the anchor, so each new line lands after the existing code.
        PsiElement semicolon = assignmentExpression.getNextSibling();
        assert semicolon != null;
        groupStatement.addRangeBefore(assignmentExpression, semicolon, groupStatement.getLastChild());
      }
      // Doc comments are generated only after all fields and assignments exist, one per remembered
      // field, and placed directly before it in its parent.
      for (PsiElement field : typedFields) {
        final PhpDocComment comment = PhpDocCommentGenerator.constructDocComment(clazz.getProject(), field, false);
        assert comment != null;
        field.getParent().addBefore(comment, field);
      }
    }
  }

  public static boolean isElementConstructor(@Nullable PsiElement element) {
    // Asks the method for its own type with getMethodType(false) instead of comparing it with the
    // class's constructor as isConstructor does.
    return (element instanceof Method && ((Method)element).getMethodType(false) == Method.MethodType.CONSTRUCTOR);
  }

  /**
   * Holds a single entry; isExtractableExpression reads only index 0.
   */
  private static final IElementType[] NON_EXTRACTABLE_EXPRESSION_TYPES = {
    PhpElementTypes.HASH_ARRAY_ELEMENT,
  };

  @NotNull
  public static TextRange getVariableIdentifierRange(@NotNull TextRange range, @NotNull PsiElement element) {
    // Turns a range inside the element into the range of the bare identifier. For a named element
    // with a name node, the range is replaced by that node's range relative to the element start;
    // then a leading $ is dropped, so for "$foo" a range of 0..4 becomes 1..4.
    if (element instanceof PhpNamedElement) {
      ASTNode nameNode = ((PhpNamedElement)element).getNameNode();
      if (nameNode != null) {
        int offset = element.getTextRange().getStartOffset();
        TextRange nodeRange = nameNode.getTextRange();
        assert nodeRange.getStartOffset() >= offset;
        range = new TextRange(nodeRange.getStartOffset() - offset, nodeRange.getEndOffset() - offset);
      }
    }
    // The length check keeps charAt inside the text when the range starts at or past the element's
    // end.
    if (element.getTextLength() > range.getStartOffset() &&
        element.getText().charAt(range.getStartOffset()) == '$') {
      return new TextRange(range.getStartOffset() + 1, range.getEndOffset());
    }
    return range;
  }

  @Nullable
  public static PsiReference getReferenceAtCaret(@NotNull PsiElement scope, @NotNull Editor editor) {
    // Looks in the file of the editor's document when there is one, else in the scope's file. A
    // reference at the caret wins; otherwise one just left of the caret is taken when the caret
    // sits at its end. Example: a reference covering 10..13 and a caret at 13 finds nothing at 13,
    // but the reference at 12 covers 10..13, and containsOffset includes the end, so it is
    // returned.
    final int offset = editor.getCaretModel().getOffset();
    final PsiFile editorFile = PsiDocumentManager.getInstance(scope.getProject()).getPsiFile(editor.getDocument());
    final PsiFile file = editorFile != null ? editorFile : scope.getContainingFile();
    final PsiReference reference = file.findReferenceAt(offset);
    // At offset 0 there is no left neighbour to try.
    if (reference != null || offset == 0) {
      return reference;
    }
    else {
      final PsiReference leftReference = file.findReferenceAt(offset - 1);
      if (leftReference != null) {
        final TextRange textRange = leftReference.getRangeInElement();
        final int startOffset = leftReference.getElement().getTextRange().getStartOffset();
        if (textRange.shiftRight(startOffset).containsOffset(offset)) {
          return leftReference;
        }
      }
    }
    return null;
  }

  public static void adjustCaretOffsetToIdentifierRange(@NotNull Editor editor, @NotNull PsiElement element, @NotNull TextRange range) {
    // Selects the identifier range, shifted to document offsets; the caret moves to its start only
    // when it lies outside, so a caret already inside the name stays put.
    final TextRange identifierRange = getVariableIdentifierRange(range, element);
    final TextRange absoluteRange = identifierRange.shiftRight(element.getTextRange().getStartOffset());
    int offset = editor.getCaretModel().getOffset();
    if (!absoluteRange.containsOffset(offset)) {
      editor.getCaretModel().moveToOffset(absoluteRange.getStartOffset());
    }
    editor.getSelectionModel().setSelection(absoluteRange.getStartOffset(), absoluteRange.getEndOffset());
  }

  @Nullable
  public static Method findOwnMethodByName(@NotNull PhpClass phpClass, @NotNull String methodName) {
    // Searches only the class's own methods and returns the first whose name
    // PhpLangUtil.equalsMethodNames matches, or null.
    Method[] methods = phpClass.getOwnMethods();
    for (Method method : methods) {
      if (method != phpClass && PhpLangUtil.equalsMethodNames(methodName, method.getName())) {
        return method;
      }
    }
    return null;
  }

  @NotNull
  public static PsiElement getFirstNotFieldChild(@NotNull PhpClass clazz) {
    // Starts from the third PSI child of the class, walks over a run of constant and field
    // declaration lists, and returns the first element after the run; if the run reaches the end,
    // its last list is returned instead. The asserts mark a missing third child and a class with
    // nothing to return as unexpected.
    final PhpPsiElement children = clazz.getFirstPsiChild().getNextPsiSibling().getNextPsiSibling();
    assert children != null;

    PhpPsiElement temp = null;
    PhpPsiElement element = children;

    // skip leading constant and field declarations
    while (element != null && (PhpElementTypes.CLASS_CONSTANTS == element.getNode().getElementType()
        || PhpElementTypes.CLASS_FIELDS == element.getNode().getElementType())) {
      temp = element;
      element = element.getNextPsiSibling();
    }

    if (element != null) {
      return element;
    }
    if (temp != null) {
      return temp;
    }

    assert false;

    return null;
  }

  public static boolean isStatic(@NotNull PsiElement element) {
    // Methods and fields answer from their own static flag; any other element counts as
    // non-static.
    if (element instanceof Method) {
      return ((Method) element).isStatic();
    }
    if (element instanceof Field) {
      return ((Field) element).getModifier().isStatic();
    }
    return false;
  }
}

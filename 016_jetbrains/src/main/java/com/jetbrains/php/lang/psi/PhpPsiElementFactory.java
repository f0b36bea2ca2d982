/*
 * Builds PHP PSI elements by wrapping caller text in a small PHP template, parsing it into a
 * throwaway file and pulling out the wanted node. Nearly every public factory adds a template such
 * as a class, function or statement, then hands off to one of the lookup helpers, which search by
 * Java class, by element type, by token set or by a fixed child path. createDummyFile prepends the
 * PHP open tag, so the other helpers pass only the body. The lookups differ in which match they
 * keep: some stop descending at a match and others keep the last one found, and some assert while
 * others may return null.
 */
package com.jetbrains.php.lang.psi;

import com.intellij.lang.ASTNode;
import com.intellij.lang.Language;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Ref;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiFileFactory;
import com.intellij.psi.PsiWhiteSpace;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.tree.TokenSet;
import com.intellij.psi.util.PsiTreeUtil;
import com.jetbrains.php.lang.PhpFileType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocRef;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocParamTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.elements.ClassConstantReference;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpFieldType;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpParameterType;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.util.PhpContractUtil;

import java.util.Collection;
import java.util.List;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpPsiElementFactory {

  /**
   * Used only for assertTrue checks on caller arguments, which report through the IDE log instead
   * of throwing like the Java asserts.
   */
  private static final Logger LOG = Logger.getInstance(PhpPsiElementFactory.class);
  /**
   * Prefix for assertion messages; each failing lookup appends the full text of the dummy file so
   * the template that failed to parse is visible.
   */
  private static final String CANNOT_CREATE_ELEMENT_FROM_TEXT = "cannot create element from text:\n"; //NON-NLS

  /**
   * Only static factories live here, so instances are never needed.
   */
  private PhpPsiElementFactory() {
  }

  /**
   * The list is parsed as the parents of a throwaway interface, so it may hold several
   * comma-separated names.
   */
  public static PsiElement createExtendsList(final Project project, final String fqnList) {
    return createPhpPsiFromText(project, ExtendsList.class, "interface A extends " + fqnList + " {}");
  }

  /**
   * Same template idea as createExtendsList, but using a class so the implements clause is legal.
   */
  public static PsiElement createImplementsList(final Project project, final String fqnList) {
    return createPhpPsiFromText(project, ImplementsList.class, "class A implements " + fqnList + " {}");
  }

  public static @NotNull Method createClassEmptyConstructor(@NotNull Project project) {
    return createMethod(project, "public function __construct(){ }");
  }

  /**
   * The name is parsed as the operand of echo; the nullable class lookup is checked by an assert,
   * so with assertions off a failed parse returns null despite the annotation.
   */
  public static @NotNull ConstantReference createConstantReference(final Project project, final @NotNull String constantName) {
    ConstantReference element = createFromText(project, ConstantReference.class, "echo " + constantName + ";"); //NON-NLS
    assert element != null : "createConstantReference failed for '" + constantName + "'"; //NON-NLS
    return element;
  }

  /**
   * self:: is only valid inside a class, so the reference is placed in a method body of a
   * throwaway class A.
   */
  public static @NotNull ClassConstantReference createClassConstantReferenceUsingSelf(final Project project, final @NotNull String constantName) {
    @NonNls String
      text = "class A{\npublic function f(){\n" + "self::" + constantName +
             ";\n}\n}";
    ClassConstantReference element = createFromText(project, ClassConstantReference.class, text);
    assert element != null : "createClassConstantReferenceUsingSelf failed for '" + constantName + "'"; //NON-NLS
    return element;
  }

  /**
   * The dollar sign is added here, so fieldName must not carry one; e.g. "x" yields self::$x.
   */
  public static @NotNull FieldReference createFieldReferenceUsingSelf(final Project project, final @NotNull String fieldName) {
    @NonNls String text = "class A{\npublic function f(){\n" + "self::$" +
                        fieldName + "\n}}";
    FieldReference element = createFromText(project, FieldReference.class, text);
    assert element != null : "createFieldReferenceUsingSelf failed for '" + fieldName + "'"; //NON-NLS
    return element;
  }

  /**
   * Produces $this->name inside a method, where $this is valid; fieldName is used as given.
   */
  public static @NotNull FieldReference createFieldReferenceUsingThis(final Project project, final @NotNull String fieldName) {
    @NonNls String text = "class A{\npublic function f(){\n" + "$this->" +
                        fieldName + "\n}}";
    FieldReference element = createFromText(project, FieldReference.class, text);
    assert element != null : "createFieldReferenceUsingThis failed for '" + fieldName + "'"; //NON-NLS
    return element;
  }

  /**
   * isDynamic picks the form: objectParam "o" and fieldName "f" give $o->f, while false gives o::f
   * with no dollar added, so a static field name must already carry its own.
   */
  public static @NotNull FieldReference createFieldReference(final Project project, final @NotNull String objectParam, final @NotNull String fieldName, boolean isDynamic) {
    @NonNls String text = "class A{\npublic function f(){\n" + (isDynamic ? "$"
                                                                         + objectParam + "->" : ( objectParam + "::" )) +
                        fieldName + "\n}}";
    FieldReference element = createFromText(project, FieldReference.class, text);
    assert element != null : "createFieldReferenceUsingThis failed for '" + fieldName + "'"; //NON-NLS
    return element;
  }

  public static @NotNull Parameter createParameter(final Project project, final @NotNull String parameterName) {
    return createComplexParameter(project, "$" + parameterName);
  }

  /**
   * parameterText may hold a type, default value or modifiers, since it is pasted verbatim inside
   * the parentheses of function foo.
   */
  public static @NotNull Parameter createComplexParameter(final Project project, final @NotNull String parameterText) {
    @NonNls String builder = "function foo(" +
                           parameterText +
                           "){}";
    return createPhpPsiFromText(project, Parameter.class, builder);
  }

  /**
   * The assertion rejects a leading dollar because both branches add their own syntax around the
   * name.
   */
  public static @NotNull Variable createVariable(final @NotNull Project project, final @NotNull String variableName, final boolean dollarPrefix) {
    LOG.assertTrue(!variableName.startsWith("$")); //NON-NLS
    String text;
    if (dollarPrefix) {
      text = "$" + variableName + ";"; //NON-NLS
    }
    else {
      // Without the dollar prefix the name is written as a "${name}" interpolation inside a
      // double-quoted string, so the Variable found is one without the leading dollar.
      text = "\"${" + variableName + "}\";"; //NON-NLS
    }
    return createPhpPsiFromText(project, Variable.class, text);
  }


  /**
   * The open tag and newline are prepended here, so callers pass only the PHP body; the
   * modification stamp is the current time and the last argument turns off PSI events for the
   * file.
   */
  private static @NotNull PsiFile createDummyFile(final Project project, final String fileText) {
    return PsiFileFactory.getInstance(project).createFileFromText(
      "DUMMY__." + PhpFileType.INSTANCE.getDefaultExtension(), PhpFileType.INSTANCE,
      "<?php\n" + fileText, System.currentTimeMillis(), false
    );
  }

  /**
   * Path {0,2} descends to the file's first child, then to that child's first child and moves two
   * siblings forward, returning the third child of that node.
   */
  public static @NotNull Statement createStatement(final @NotNull Project project, final @NotNull String statementText) {
    return createFromText(project, Statement.class, statementText, new int[]{0, 2});
  }

  public static @NotNull ClassReference createClassReference(final @NotNull Project project, final @NotNull String qualifiedName) {
    // The name is parsed as the return type of a body-less function, where it becomes a class
    // reference.
    return createPhpPsiFromText(project, ClassReference.class, "function f() : " + qualifiedName); //NON-NLS
  }

  public static @NotNull PhpPsiElement createClassReferenceGroup(final String type, Project project) {
    // The type is put in parentheses after int| so that the parser builds a class-reference group
    // for it inside a union return type.
    return createPhpPsiFromText(project, PhpElementTypes.CLASS_REFERENCES_GROUP, "function f(): int|(" + type + ")"); //NON-NLS
  }

  public static @NotNull PhpReturnType createReturnType(final @NotNull Project project, final @NotNull String returnType) {
    return createPhpPsiFromText(project, PhpReturnType.class, "function f() : " + returnType); //NON-NLS
  }

  public static @NotNull PhpParameterType createParameterType(final @NotNull Project project, final @NotNull String type) {
    return createPhpPsiFromText(project, PhpParameterType.class, "function f(" + type + " $a) {}"); //NON-NLS
  }

  public static PhpFieldType createFieldType(final @NotNull Project project, final @NotNull String fieldType) {
    // The type is placed before a private property $a of a throwaway class.
    return createPhpPsiFromText(project, PhpFieldType.class, String.format("class A { private %s $a; }", fieldType));
  }

  /**
   * A null argument gives a bare "return;", otherwise "return <argument>;".
   */
  public static @NotNull PhpReturn createReturnStatement(final @NotNull Project project, @Nullable final String argument) {
    final StringBuilder statementTextBuilder = new StringBuilder();
    statementTextBuilder.append("return");

    if (argument != null) {
      statementTextBuilder.append(" ").append(argument);
    }

    statementTextBuilder.append(";");
    return createPhpPsiFromText(project, PhpReturn.class, statementTextBuilder.toString());
  }

  public static @NotNull Function createFunction(final @NotNull Project project, final @NotNull String text) {
    return createPhpPsiFromText(project, Function.class, text);
  }

  public static @NotNull FunctionReference createFunctionReference(final @NotNull Project project, final @NotNull String text) {
    // A semicolon is appended, so text should be a call expression without one.
    return createPhpPsiFromText(project, FunctionReference.class, text + ";"); //NON-NLS
  }
  
  public static @NotNull Method createMethod(final @NotNull Project project, final @NotNull String text) {
    // Methods only parse inside a class, so the text is wrapped in class A.
    @NonNls String dummyFileTextBuilder = "class A{" + text + "}";
    return createPhpPsiFromText(project, Method.class, dummyFileTextBuilder);
  }

  public static @NotNull PhpPsiElement createClassField(final @NotNull Project project, final @NotNull PhpModifier modifier, final @NotNull String name, @Nullable String defaultValue, @Nullable String declaredType) {
    return createClassField(project, modifier, false, name, defaultValue, declaredType);
  }

  /**
   * Parts are joined with single spaces after dropping empty ones, so absent readonly or type adds
   * no extra blanks; e.g. a modifier whose text is private, name "x", default "1" and no type give
   * "class A{ private $x = 1;}". A missing dollar is added to the name.
   */
  public static @NotNull PhpPsiElement createClassField(final @NotNull Project project, final @NotNull PhpModifier modifier, boolean isReadonly, final @NotNull String name, @Nullable String defaultValue, @Nullable String declaredType) {
    final String initializer = defaultValue != null ? " = " + defaultValue : ""; //NON-NLS
    final String formattedTypeString = declaredType != null ? declaredType : "";
    final String fieldName = name.startsWith("$") ? name : "$" + name;
    final String readonly = isReadonly ? "readonly" : "";
    final String modifiers =
      Stream.of(modifier.toString(), readonly, formattedTypeString, fieldName)
        .filter(StringUtil::isNotEmpty)
        .collect(Collectors.joining(" "));
    @NonNls String dummyFileTextBuilder = "class A{ " + modifiers + initializer + ";}";
    return createPhpPsiFromText(project, PhpElementTypes.CLASS_FIELDS, dummyFileTextBuilder);
  }

  public static @NotNull PhpPsiElement createClassConstant(final @NotNull Project project, @Nullable final PhpModifier modifier,
                                                           final @NotNull String name,
                                                           final @NotNull String defaultValue) {
    // A null modifier leaves only a leading space before const, which the parser ignores; e.g.
    // name "A" and value "1" give "class A{  const A = 1;}".
    @NonNls String dummyFileTextBuilder = "class A{ " + (modifier != null ? modifier.toString() : "") +
                                        " const " + name + " = " + defaultValue + ";}";
    return createPhpPsiFromText(project, PhpElementTypes.CLASS_CONSTANTS, dummyFileTextBuilder);
  }

  public static @NotNull PhpModifierList createModifierList(Project project, final PhpModifier modifier) {
    // The modifier's text is placed before a method, and the class lookup keeps the last outermost
    // PhpModifierList it meets.
    return createPhpPsiFromText(project, PhpModifierList.class, "class A {\n" + modifier + " function f() {}}"); //NON-NLS
  }

  public static @NotNull ParameterList createParameterList(final @NotNull Project project, final @NotNull String text) {
    // No body is needed for the template; the parameters become the function's parameter list.
    return createPhpPsiFromText(project, ParameterList.class, "function f(" + text + ")");
  }

  public static @NotNull ParameterList createArgumentList(final @NotNull Project project, final @NotNull String text) {
    // A call f(...) is parsed, and its arguments come back as a ParameterList node as well.
    return createPhpPsiFromText(project, ParameterList.class, "f(" + text + ")");
  }

  public static @NotNull MethodReference createMethodReference(final @NotNull Project project, final @NotNull String text) {
    return createPhpPsiFromText(project, MethodReference.class, text + ";");
  }

  /**
   * Walks the tree depth first and records an element whose node type is in the set without
   * entering it; later matches in other branches overwrite earlier ones. Returns null when nothing
   * matches, with no assertion.
   */
  public static @Nullable PhpPsiElement createPhpPsiFromText(Project project, final TokenSet set, final @NotNull String text) {
    final PhpPsiElement[] ret = {null};
    PsiFile dummyFile = createDummyFile(project, text);
    dummyFile.accept(new PhpElementVisitor() {
      @Override
      public void visitPhpElement(final PhpPsiElement element) {
        // Elements without an AST node cannot be matched and are searched through instead.
        ASTNode node = element.getNode();
        if ((node != null) && set.contains(node.getElementType())) {
          ret[0] = element;
        }
        else {
          element.acceptChildren(this);
        }
      }

      @Override
      public void visitElement(@NotNull PsiElement element) {
        element.acceptChildren(this);
      }
    });
    return ret[0];
  }

  /**
   * Same traversal as the TokenSet variant but compares against one element type by identity, and
   * asserts a match was found.
   */
  public static @NotNull PhpPsiElement createPhpPsiFromText(final Project project, final IElementType type, final @NotNull String text) {
    final Ref<PhpPsiElement> ret = new Ref<>();
    PsiFile dummyFile = createDummyFile(project, text);
    dummyFile.accept(new PhpElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        element.acceptChildren(this);
      }

      @Override
      public void visitPhpElement(final PhpPsiElement element) {
        ASTNode node = element.getNode();
        if ((node != null) && (node.getElementType() == type)) {
          ret.set(element);
        }
        else {
          element.acceptChildren(this);
        }
      }
    });
    // With assertions disabled a failed parse returns null despite the NotNull annotation.
    assert !ret.isNull() : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText(); //NON-NLS
    return ret.get();
  }


  /**
   * Records an instance of aClass without entering it, so nested instances inside a match are
   * never returned; a match in a later sibling branch replaces an earlier one. The final assert
   * checks the type, which also catches the null of no match.
   */
  public static <T extends PhpPsiElement> @NotNull T createPhpPsiFromText(@NotNull Project project, final Class<T> aClass, final @NotNull String text) {
    final Ref<PhpPsiElement> ret = new Ref<>();
    PsiFile dummyFile = createDummyFile(project, text);
    dummyFile.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpElement(final PhpPsiElement element) {
        if (aClass.isInstance(element)) {
          ret.set(element);
        }
        else {
          element.acceptChildren(this);
        }
      }
    });
    PhpPsiElement element = ret.get();
    assert aClass.isInstance(element) : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
    return (T)element;
  }

  // Each path entry descends to the first child and then skips that many siblings.
  public static <T extends PsiElement> @NotNull T createFromText(@NotNull Project project, final Class<T> aClass, final String text, final int[] path) {
    PsiFile dummyFile = createDummyFile(project, text);
    PsiElement ret = dummyFile;
    for (int skip : path) {
      assert ret != null : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
      ret = ret.getFirstChild();
      for (int i = 0; i < skip; i++) {
        assert ret != null : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
        ret = ret.getNextSibling();
      }
    }
    assert aClass.isInstance(ret) : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
    return (T)ret;
  }

  /**
   * Records every instance it reaches and still descends, so the last match in traversal order
   * wins, which may be one nested inside an earlier match; null means none was found.
   */
  public static <T extends PsiElement> @Nullable T createFromText(@NotNull Project project, final Class<T> aClass, final String text) {
    final PsiElement[] ret = {null};
    PsiFile file = createDummyFile(project, text);
    file.accept(new PhpElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        if (aClass.isInstance(element)) {
          ret[0] = element;
        }
        element.acceptChildren(this);
      }
    });
    return (T)ret[0];
  }

  /**
   * Parses just the open tag followed by a space and takes the file's second child, which the cast
   * requires to be whitespace.
   */
  public static PsiWhiteSpace createWhiteSpace(Project project) {
    PsiFile psiFile = PsiFileFactory.getInstance(project).createFileFromText(
      "DUMMY__." + PhpFileType.INSTANCE.getDefaultExtension(),
      PhpFileType.INSTANCE, "<?php ", System.currentTimeMillis(), false
    );
    return (PsiWhiteSpace)psiFile.getChildren()[1];
  }

  /**
   * Same as createWhiteSpace but with a newline after the tag, giving a whitespace element that
   * holds a line break.
   */
  public static PsiWhiteSpace createNewLine(Project project) {
    PsiFile psiFile = PsiFileFactory.getInstance(project).createFileFromText(
      "DUMMY__." + PhpFileType.INSTANCE.getDefaultExtension(),
      PhpFileType.INSTANCE, "<?php\n", System.currentTimeMillis(), false
    );
    return (PsiWhiteSpace)psiFile.getChildren()[1];
  }

  /**
   * Does not descend into a match, so nested instances are skipped, but siblings after a match are
   * still visited and a later match there replaces the recorded one.
   */
  public static <T extends PsiElement> @Nullable T createFirstFromText(final @NotNull Project project, final Class<T> aClass, final String text) {
    final PsiElement[] ret = {null};
    PsiFile file = createDummyFile(project, text);
    file.accept(new PhpElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        if (aClass.isInstance(element)) {
          ret[0] = element;
          return;
        }
        element.acceptChildren(this);
      }
    });
    return (T)ret[0];
  }

  /**
   * Unlike createPhpPsiFromText, this also matches leaf tokens and keeps descending after a match,
   * so the last element of that type in traversal order is returned.
   */
  public static PsiElement createFromText(Project project, final IElementType elementType, final String text) {
    final PsiElement[] ret = {null};
    createDummyFile(project, text).accept(new PhpElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        ASTNode node = element.getNode();
        if ((node != null) && (node.getElementType() == elementType)) {
          ret[0] = element;
        }
        element.acceptChildren(this);
      }
    });
    return ret[0];
  }

  /**
   * TokenSet form of the element-type lookup, with the same last-match rule and a null result when
   * nothing matches.
   */
  public static PsiElement createFromText(Project project, final TokenSet elementType, final String text) {
    final PsiElement[] ret = {null};
    createDummyFile(project, text).accept(new PhpElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        ASTNode node = element.getNode();
        if ((node != null) && (elementType.contains(node.getElementType()))) {
          ret[0] = element;
        }
        element.acceptChildren(this);
      }
    });
    return ret[0];
  }

  public static PsiFile createPsiFileFromText(Project project, String text) {
    return createDummyFile(project, text);
  }

  /**
   * Builds a code fragment directly instead of parsing a dummy file; context and isPhysical are
   * passed through to the fragment.
   */
  public static @NotNull PhpExpressionCodeFragment createExpressionCodeFragment(final @NotNull Project project,
                                                                                final @NotNull CharSequence text,
                                                                                final @Nullable PsiElement context,
                                                                                final boolean isPhysical)
  {
    @NonNls String name = "fragment." + PhpFileType.INSTANCE.getDefaultExtension();
    return new PhpExpressionCodeFragmentImpl(project, name, text, context, isPhysical);
  }

  public static @NotNull PhpTypeCodeFragment createTypeCodeFragment(final @NotNull Project project,
                                                                                final @NotNull CharSequence text,
                                                                                final @Nullable PsiElement context,
                                                                                final boolean isPhysical)
  {
    @NonNls String name = "fragment." + PhpFileType.INSTANCE.getDefaultExtension();
    return new PhpTypeCodeFragment(project, name, text, context, isPhysical);
  }

  public static @NotNull PsiElement createOpConcat(@NotNull Project project) {
    // The template holds exactly one concatenation operator, so the last-match lookup returns it.
    return createFromText(project, PhpTokenTypes.opCONCAT, "'1'.'1';");
  }

  public static @NotNull PsiElement createOpConcatAsgn(@NotNull Project project) {
    return createFromText(project, PhpTokenTypes.opCONCAT_ASGN, "$a.='1';");
  }

  public static @NotNull PsiElement createArrow(final @NotNull Project project) {
    return createFromText(project, PhpTokenTypes.ARROW, "$a->b;");
  }

  public static @NotNull PsiElement createScopeResolution(@NotNull Project project) {
    return createFromText(project, PhpTokenTypes.SCOPE_RESOLUTION, "$a::b;");
  }

  public static PsiElement createQuest(@NotNull Project project) {
    // The question mark comes from a nullable return type, the simplest place where the parser
    // emits that token.
    return createFromText(project, PhpTokenTypes.opQUEST, "function f():?string"); //NON-NLS
  }

  public static PsiElement createColon(@NotNull Project project) {
    return createFromText(project, PhpTokenTypes.opCOLON, "function f():string"); //NON-NLS
  }

  public static PsiElement createPipe(@NotNull Project project) {
    // The union of two literals is only a carrier for the single bit-or token.
    return createFromText(project, PhpTokenTypes.opBIT_OR, "true|false"); //NON-NLS
  }

  public static PsiElement createBitAnd(@NotNull Project project) {
    return createFromText(project, PhpTokenTypes.opBIT_AND, "true&false"); //NON-NLS
  }

  public static @NotNull PsiElement createComma(@NotNull Project project) {
    // Two parameters produce the single comma token the lookup returns.
    return createFromText(project, PhpTokenTypes.opCOMMA, "function foo($a,$b){}"); //NON-NLS
  }

  public static @NotNull PhpUseList createUseStatement(@NotNull Project project, final @NotNull String fqn, final @Nullable String alias) {
    return createUseStatementWithKeyword(project, null, fqn, alias);
  }

  /**
   * Leading backslashes are stripped from the name; e.g. keyword "function", fqn "\Foo\bar" and
   * alias "b" give "use function Foo\bar as b;". The alias must be unqualified, as the contract
   * check requires.
   */
  public static @NotNull PhpUseList createUseStatementWithKeyword(@NotNull Project project, final @Nullable String keyword, final @NotNull String fqn, final @Nullable String alias) {
    PhpContractUtil.assertFqn(fqn);
    PhpContractUtil.assertNoQualifier(alias);

    final StringBuilder builder = new StringBuilder("<?php\nuse ");
    if (StringUtil.isNotEmpty(keyword)) {
      builder.append(keyword).append(" ");
    }
    builder.append(StringUtil.trimStart(fqn,"\\"));
    if (StringUtil.isNotEmpty(alias)) {
      builder.append(" as ").append(alias);
    }
    builder.append(";\n");
    return createFromText(project, PhpUseList.class, builder.toString());
  }

  public static @NotNull PsiElement createPhpFragmentInTemplateLanguage(final @NotNull Project project, @NotNull Language templateLanguage, @NotNull String text) {
    final PsiFile file = PsiFileFactory.getInstance(project).createFileFromText("DUMMY__", templateLanguage, text);
    return file.getFirstChild();
  }

  public static @NotNull PhpUseList createTraitClassImport(@NotNull Project project, final @NotNull String fqn) {
    // A use inside a class body imports a trait rather than a namespace, so the class wrapper is
    // what makes the resulting PhpUseList a trait import.
    String str = "<?php\n class ClassA {\nuse " + fqn + ";\n}\n";
    return createFromText(project, PhpUseList.class, str);
  }

  /**
   * Same as createGroupUseStatement without a trailing comma.
   */
  public static @NotNull PhpUseList createGroupUseStatementWithKeyword(@NotNull Project project, final @Nullable String keyword, final @NotNull String fqn, final @NotNull Collection<? extends PhpGroupUseElement> uses) {
    return createGroupUseStatement(project, keyword, fqn, uses, false);
  }

  /**
   * Builds a grouped use; e.g. fqn "\Foo\" with entries a and b aliased c gives "use Foo\{a,b as
   * c};". A keyword may be set on the whole list or on single entries, but the assertion rejects
   * both at once.
   */
  public static @NotNull PhpUseList createGroupUseStatement(@NotNull Project project, final @Nullable String keyword, final @NotNull String fqn, final @NotNull Collection<? extends PhpGroupUseElement> uses, boolean trailingComma) {
    PhpContractUtil.assertFqn(fqn);
    final StringBuilder str = new StringBuilder("<?php\n");
    str.append("use ");
    if (StringUtil.isNotEmpty(keyword)) {
      str.append(keyword).append(" ");
    }
    str.append(StringUtil.trimStart(fqn,"\\"));
    str.append('{');
    boolean first = true;
    // Commas go before every entry except the first, so an empty collection yields empty braces.
    for(PhpGroupUseElement use : uses) {
      if(!first) {
        str.append(',');
      }
      else {
        first = false;
      }
      if (StringUtil.isNotEmpty(use.keyword)) {
        LOG.assertTrue(StringUtil.isEmpty(keyword), "Either a PhpUseList or PhpUse level keyword must be provided, not both");
        str.append(use.keyword).append(" ");
      }
      str.append(use.name);
      if (StringUtil.isNotEmpty(use.alias)) {
        PhpContractUtil.assertNoQualifier(use.alias);
        str.append(" as ").append(use.alias);
      }
    }
    //Trailing comma allowed only if uses is not empty
    if (trailingComma && !uses.isEmpty()) {
      str.append(',');
    }
    str.append("};\n");
    return createFromText(project, PhpUseList.class, str.toString());
  }

  /**
   * A fixed class name is appended so the given text is parsed as the namespace part of a
   * qualified name; a trailing backslash would double the separator and an empty name would leave
   * none, so both are rejected.
   */
  public static @NotNull PhpNamespaceReference createNamespaceReference(final @NotNull Project project, final @NotNull String namespaceReference, final boolean phpDoc) {
    LOG.assertTrue(!StringUtil.endsWith(namespaceReference, "\\"));
    LOG.assertTrue(!StringUtil.isEmpty(namespaceReference));
    if (phpDoc) {
      // In the PHPDoc form the name is read from a @var type; in the code form it is read from a
      // new expression.
      final PhpNamespaceReference reference = createFromText(project, PhpNamespaceReference.class, "<?php\n/*** @var " + namespaceReference + "\\Bar */\n");
      return reference;
    }
    else {
      final PhpNamespaceReference reference = createFromText(project, PhpNamespaceReference.class, "<?php\nnew " + namespaceReference + "\\A();\n");
      return reference;
    }
  }
  
  public static @NotNull PhpDocType createPhpDocType(final @NotNull Project project, final @NotNull String qualifiedName){
    // The type is written as a @var doc tag before nothing else, which is enough for the doc
    // comment to be parsed.
    return createPhpPsiFromText(project, PhpDocType.class, "/** @var " + qualifiedName + "  */\n");
  }

  public static @NotNull Collection<PhpDocType> createPhpDocTypes(final @NotNull Project project, final @NotNull String typePresentation){
    // Only direct PhpDocType children of the tag are returned, so a union such as "A|B" gives one
    // entry per member that sits directly under the tag.
    final PhpDocParamTagImpl docTag = createPhpPsiFromText(project, PhpDocParamTagImpl.class, "/** @var " + typePresentation + "  */\n");
    List<PhpDocType> childrenOfTypeAsList = PsiTreeUtil.getChildrenOfTypeAsList(docTag, PhpDocType.class);
    return childrenOfTypeAsList;
  }
  
  public static @NotNull PhpDocRef createPhpDocRef(final @NotNull Project project, final @NotNull String name){
    // A @see tag is used because its argument is parsed as a reference.
    return createPhpPsiFromText(project, PhpDocRef.class, "/** @see " + name + "  */\n");
  }

  /**
   * The content is inserted verbatim between the chosen quotes, so it must already be escaped for
   * that quote style.
   */
  public static @NotNull StringLiteralExpression createStringLiteralExpression(@NotNull Project project, @NotNull String content, boolean singleQuote) {
    String quote = singleQuote ? "'" : "\"";
    return createPhpPsiFromText(project, StringLiteralExpression.class, quote + content + quote);
  }

  public static @NotNull PhpDocTag createPhpDocTag(Project project, String docTagContent) {
    // A function follows the doc comment so the comment has something to attach to.
    return createPhpPsiFromText(project, PhpDocTag.class, "/** " + docTagContent + "  */\nfunction a() {}");
  }

  public static PsiElement createNamedArgumentNameIdentifier(Project project, String name) {
    // The lookup keeps the last IDENTIFIER in traversal order, so the name written after f( wins
    // over f itself.
    return createFromText(project, PhpTokenTypes.IDENTIFIER, "f(" + name + ": $a);");
  }

  public static @NotNull PhpAttributesList createAttributesList(Project project, String attributeText) {
    // The attribute text goes inside #[...] on a throwaway class, so it may list several
    // attributes.
    return createPhpPsiFromText(project, PhpAttributesList.class, "#[" + attributeText + "] class a{}");
  }

  public static @NotNull PhpMatchArm createMatchArm(Project project, String conditionText, String bodyText) {
    // The arm is built inside a match on a constant a; conditionText may hold several
    // comma-separated conditions.
    return createPhpPsiFromText(project, PhpMatchArm.class, "match (a) { " + conditionText + " => " + bodyText + "};");
  }

  /**
   * A value is added only when given; e.g. name "A" and value "1" give "enum f{case A= 1;}", while
   * a null value gives a pure case "case A;".
   */
  public static @NotNull PhpEnumCase createEnumCase(final Project project, final @NotNull String enumCaseName, final @Nullable String enumCaseValue) {
    String enumCase = "case " + enumCaseName;
    if (enumCaseValue != null) {
      enumCase = enumCase + "= " + enumCaseValue;
    }
    enumCase = enumCase + ";";
    return createPhpPsiFromText(project, PhpEnumCase.class, "enum f{" + enumCase + "}");
  }
}

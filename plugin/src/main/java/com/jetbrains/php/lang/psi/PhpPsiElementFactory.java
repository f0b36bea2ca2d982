/*
 * Builds PHP PSI elements and single tokens by parsing small snippets of PHP text in a throwaway
 * file and picking the wanted node out of the tree. Each builder places the caller's string inside
 * surrounding code that gives it a valid context, then passes the text to a lookup helper. The
 * helpers find the node by class, by element type or TokenSet, or by a fixed child path. Every
 * helper except the whitespace, template-language and code-fragment builders goes through
 * createDummyFile, which prepends the PHP opening tag. The helpers differ in whether they descend
 * into a match and in whether a miss asserts or returns null. Caller strings are inserted
 * verbatim, so they must already be valid PHP in that context, and each call parses a fresh file
 * with no shared state beyond the logger.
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
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.PhpCodeUtil;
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
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.FieldReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.ImplementsList;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.MethodReference;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.ParameterList;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpClassConstantType;
import com.jetbrains.php.lang.psi.elements.PhpClassFieldsList;
import com.jetbrains.php.lang.psi.elements.PhpEnumCase;
import com.jetbrains.php.lang.psi.elements.PhpFieldType;
import com.jetbrains.php.lang.psi.elements.PhpMatchArm;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.PhpNamespaceReference;
import com.jetbrains.php.lang.psi.elements.PhpParameterType;
import com.jetbrains.php.lang.psi.elements.PhpPropertyHook;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReturn;
import com.jetbrains.php.lang.psi.elements.PhpReturnType;
import com.jetbrains.php.lang.psi.elements.PhpTypeDeclaration;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.FieldImpl;
import com.jetbrains.php.lang.psi.visitors.PhpElementVisitor;
import com.jetbrains.php.lang.psi.visitors.PhpRecursiveElementVisitor;
import com.jetbrains.php.util.PhpContractUtil;

import java.util.Collection;
import java.util.stream.Collectors;
import java.util.stream.Stream;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpPsiElementFactory {
  /**
   * Used only for assertTrue precondition checks, which log an error and let the call continue
   * rather than throwing.
   */
  private static final Logger LOG = Logger.getInstance(PhpPsiElementFactory.class);

  /**
   * All members are static, so no instance is ever needed.
   */
  private PhpPsiElementFactory() { }

  /**
   * An interface header is used because an interface's extends clause accepts several
   * comma-separated names, e.g. "\A, \B" gives "interface A extends \A, \B {}"; the ExtendsList of
   * that declaration is returned.
   */
  public static PsiElement createExtendsList(Project project, String fqnList) {
    return createPhpPsiFromText(project, ExtendsList.class, "interface A extends " + fqnList + " {}");
  }

  /**
   * Same approach with a class header, whose implements clause likewise takes a comma-separated
   * list.
   */
  public static PsiElement createImplementsList(Project project, String fqnList) {
    return createPhpPsiFromText(project, ImplementsList.class, "class A implements " + fqnList + " {}");
  }

  public static @NotNull Method createClassEmptyConstructor(@NotNull Project project) {
    return createMethod(project, "public function __construct(){ }");
  }

  /**
   * "echo NAME;" puts the name in expression position, where a bare name is a constant reference;
   * createFromText returns null on a miss, and the assert is the only check, which is skipped when
   * assertions are disabled.
   */
  public static @NotNull ConstantReference createConstantReference(Project project, @NotNull String constantName) {
    final ConstantReference element = createFromText(project, ConstantReference.class, "echo " + constantName + ";");
    assert element != null : "createConstantReference failed for '" + constantName + "'";
    return element;
  }

  public static @NotNull ClassConstantReference createClassConstantReferenceUsingSelf(Project project, @NotNull String constantName) {
    // The reference sits inside a method of a class because self:: only has meaning within a class
    // body; e.g. "FOO" gives "class A{\npublic function f(){\nself::FOO;\n}\n}".
    String exprBuilder = "class A{\n" +
                         "public function f(){\n" +
                         "self::" + constantName + ";\n}\n" +
                         '}';
    final ClassConstantReference element = createFromText(project, ClassConstantReference.class, exprBuilder);
    assert element != null : "createClassConstantReferenceUsingSelf failed for '" + constantName + "'";
    return element;
  }

  public static @NotNull FieldReference createFieldReferenceUsingSelf(Project project, @NotNull String fieldName) {
    // Produces "self::$name" inside a method body; no semicolon follows it, and the lookup keeps
    // the last FieldReference in tree order.
    String exprBuilder = "class A{\n" +
                         "public function f(){\n" +
                         "self::$" + fieldName + "\n}" +
                         '}';
    final FieldReference element = createFromText(project, FieldReference.class, exprBuilder);
    assert element != null : "createFieldReferenceUsingSelf failed for '" + fieldName + "'";
    return element;
  }

  public static @NotNull FieldReference createFieldReferenceUsingThis(Project project, @NotNull String fieldName) {
    // fieldName is appended after "$this->" without a dollar, so "x" gives "$this->x".
    String exprBuilder = "class A{\n" +
                         "public function f(){\n" +
                         "$this->" + fieldName + "\n}" +
                         '}';
    final FieldReference element = createFromText(project, FieldReference.class, exprBuilder);
    assert element != null : "createFieldReferenceUsingThis failed for '" + fieldName + "'";
    return element;
  }

  /**
   * objectParam is a variable name given without its dollar: ("obj", "x") gives "$obj->x" inside a
   * method body.
   */
  public static FieldReference createFieldReference(final Project project, @NotNull final String objectParam, @NotNull final String fieldName) {
    final String exprBuilder = "class A{\npublic function f(){\n$" + objectParam + "->" + fieldName + "\n}}";
    final FieldReference element = createFromText(project, FieldReference.class, exprBuilder);
    assert element != null : "createFieldReferenceUsingThis failed for '" + fieldName + "'";
    return element;
  }

  public static @NotNull FieldReference createFieldReference(Project project, @NotNull String objectParam,
                                                             @NotNull String fieldName, boolean isDynamic) {
    // Three shapes are built. Dynamic access with "new " in objectParam uses the text as is, so
    // "(new B)" and "x" give "(new B)->x". Other dynamic access prefixes a dollar, so "b" gives
    // "$b->x". Static access writes objectParam + "::" + fieldName, so "B" and "$x" give "B::$x".
    // The "new " test is a plain substring check.
    boolean isNew = objectParam.contains("new ");
    String exprBuilder = "class A{\n" +
                         "public function f(){\n" +
                         (isDynamic ? (isNew ? objectParam + "->" : "$" + objectParam + "->") : (objectParam + "::")) + fieldName + "\n}" +
                         '}';
    final FieldReference element = createFromText(project, FieldReference.class, exprBuilder);
    assert element != null : "createFieldReferenceUsingThis failed for '" + fieldName + "'";
    return element;
  }

  /**
   * Adds the dollar and defers to createComplexParameter, so "a" gives "function foo($a){}".
   */
  public static @NotNull Parameter createParameter(Project project, @NotNull String parameterName) {
    return createComplexParameter(project, "$" + parameterName);
  }

  /**
   * parameterText may carry a type, default or other parameter syntax, e.g. "int $a = 1"; with
   * several parameters the lookup does not descend into a matched Parameter but still visits its
   * siblings, so the last one is returned.
   */
  public static @NotNull Parameter createComplexParameter(Project project, @NotNull String parameterText) {
    String builder = "function foo(" +
                     parameterText +
                     "){}";

    return createPhpPsiFromText(project, Parameter.class, builder);
  }

  public static @NotNull Variable createVariable(@NotNull Project project, @NotNull String variableName, boolean dollarPrefix) {
    // The name must come without its dollar; LOG.assertTrue only logs, so "$a" still proceeds and
    // gives "$$a;".
    LOG.assertTrue(!variableName.startsWith("$"));

    String text;
    // With dollarPrefix, "a" gives "$a;". Without it, "a" gives "\"${a}\";", the variable written
    // as an interpolation inside a double-quoted string, and the Variable found there is returned.
    if (dollarPrefix) {
      text = '$' + variableName + ';';
    }
    else {
      text = "\"" + "${" + variableName + "}\";";
    }
    return createPhpPsiFromText(project, Variable.class, text);
  }

  /**
   * The text is prefixed with "<?php\n" so it is read as PHP code rather than inline HTML. The
   * final argument false creates the file without event-system support, and the current time is
   * passed as its modification stamp.
   */
  private static @NotNull PsiFile createDummyFile(Project project, String fileText) {
    PsiFile file = PsiFileFactory.getInstance(project).createFileFromText("DUMMY__." + PhpFileType.INSTANCE.getDefaultExtension(),
                                                                          PhpFileType.INSTANCE, "<?php\n" + fileText,
                                                                          System.currentTimeMillis(), false);
    return file;
  }

  public static @NotNull Statement createStatement(@NotNull Project project, @NotNull String statementText) {
    // The path {0,2} takes the file's first child with no skip, then that node's first child, then
    // moves two siblings along, landing on the third child of the file's first child. The snippet
    // must put the statement exactly there or the assert in createFromText fails.
    return createFromText(project, Statement.class, statementText, new int[]{0, 2});
  }

  public static @NotNull ClassReference createClassReference(@NotNull Project project, @NotNull String qualifiedName) {
    // A return-type position is used because a name parses as a class reference there; e.g.
    // "\Foo\Bar" gives "function f() : \Foo\Bar", with no body needed.
    return createPhpPsiFromText(project, ClassReference.class, "function f() : " + qualifiedName);
  }

  public static @NotNull PhpPsiElement createClassReferenceGroup(String type, Project project) {
    // The "int|" prefix gives the parenthesised type a union to sit in, e.g. "A&B" gives "function
    // f(): int|(A&B)"; the node of type CLASS_REFERENCES_GROUP is returned and the leading int
    // only serves as context.
    return createPhpPsiFromText(project, PhpElementTypes.CLASS_REFERENCES_GROUP, "function f(): int|(" + type + ")");
  }

  public static @NotNull PhpReturnType createReturnType(@NotNull Project project, @NotNull String returnType) {
    // The return type is taken from a body-less header, e.g. "?int" gives "function f() : ?int".
    return createPhpPsiFromText(project, PhpReturnType.class, "function f() : " + returnType);
  }

  public static @NotNull PhpParameterType createParameterType(@NotNull Project project, @NotNull String type) {
    // The type goes before a dummy "$a" parameter, so "?int" gives "function f(?int $a) {}".
    return createPhpPsiFromText(project, PhpParameterType.class, "function f(" + type + " $a) {}");
  }

  public static PhpFieldType createFieldType(@NotNull Project project, @NotNull String fieldType) {
    // String.format puts the type before a private dummy field, so "int|string" gives "class A {
    // private int|string $a; }".
    return createPhpPsiFromText(project, PhpFieldType.class, String.format("class A { private %s $a; }", fieldType));
  }

  /**
   * A null argument yields the bare "return;"; otherwise the text is "return <argument>;".
   */
  public static @NotNull PhpReturn createReturnStatement(@NotNull Project project, @Nullable String argument) {
    StringBuilder statementTextBuilder = new StringBuilder();
    statementTextBuilder.append("return");
    if (argument != null) {
      statementTextBuilder.append(" ").append(argument);
    }
    statementTextBuilder.append(";");

    return createPhpPsiFromText(project, PhpReturn.class, statementTextBuilder.toString());
  }

  public static @NotNull Function createFunction(@NotNull Project project, @NotNull String text) {
    return createPhpPsiFromText(project, Function.class, text);
  }

  public static @NotNull FunctionReference createFunctionReference(@NotNull Project project, @NotNull String text) {
    // A semicolon is appended so the call forms a full statement, e.g. "foo(1)" gives "foo(1);".
    return createPhpPsiFromText(project, FunctionReference.class, text + ';');
  }

  public static @NotNull Method createMethod(@NotNull Project project, @NotNull String text) {
    // text is a complete method declaration with modifiers and body; wrapping it in "class A{...}"
    // makes it parse as a Method inside a class.
    String dummyFileTextBuilder = "class A{" + text + "}";

    return createPhpPsiFromText(project, Method.class, dummyFileTextBuilder);
  }

  public static @NotNull PhpPsiElement createClassField(@NotNull Project project,
                                                        @NotNull PhpModifier modifier,
                                                        @NotNull String name,
                                                        @Nullable String defaultValue,
                                                        @Nullable String declaredType) {
    // These overloads fill in defaults in turn: not readonly, then no property hooks, then not
    // final.
    return createClassField(project, modifier, false, name, defaultValue, declaredType);
  }

  public static @NotNull PhpPsiElement createClassField(@NotNull Project project,
                                                        @NotNull PhpModifier modifier,
                                                        boolean isReadonly,
                                                        @NotNull String name,
                                                        @Nullable String defaultValue,
                                                        @Nullable String declaredType) {
    return createClassField(project, modifier, isReadonly, name, defaultValue, declaredType, null);
  }

  public static @NotNull PhpPsiElement createClassField(@NotNull Project project,
                                                        @NotNull PhpModifier modifier,
                                                        boolean isReadonly,
                                                        @NotNull String name,
                                                        @Nullable String defaultValue,
                                                        @Nullable String declaredType,
                                                        @Nullable String propertyHooks) {
    return createClassField(project, modifier, isReadonly, name, defaultValue, declaredType, propertyHooks, false);
  }

  public static @NotNull PhpPsiElement createClassField(@NotNull Project project,
                                                        @NotNull PhpModifier modifier,
                                                        boolean isReadonly,
                                                        @NotNull String name,
                                                        @Nullable String defaultValue,
                                                        @Nullable String declaredType,
                                                        @Nullable String propertyHooks,
                                                        boolean isFinal) {
    // Each optional part is an empty string when not requested, and the filter below drops empty
    // parts, so no double spaces appear.
    final String initializer = defaultValue != null ? " = " + defaultValue : "";
    String formattedTypeString = declaredType != null ? declaredType : "";
    // A leading dollar is added only when missing, so "x" and "$x" both give "$x".
    String fieldName = name.startsWith("$") ? name : "$" + name;
    String readonly = isReadonly ? "readonly" : "";
    String finalKw = isFinal ? "final" : "";

    // The order is final, modifier, readonly, type, name. For example, final off, a modifier whose
    // string form is "private", readonly on, type "int", name "x" and default "1" give "private
    // readonly int $x = 1".
    String modifiers = Stream.of(finalKw, modifier.toString(), readonly, formattedTypeString, fieldName)
      .filter(StringUtil::isNotEmpty)
      .collect(Collectors.joining(" "));

    String dummyFileTextBuilder;
    // With hooks, the hook text replaces the closing semicolon, so propertyHooks must bring its
    // own braces, e.g. "{ get => 1; }"; an empty string is handled like null.
    if (propertyHooks != null && !propertyHooks.isEmpty()) {
      dummyFileTextBuilder = "class A{ " + modifiers + initializer + propertyHooks + "}";
    }
    else {
      dummyFileTextBuilder = "class A{ " + modifiers + initializer + ";}";
    }

    // The node of type CLASS_FIELDS that holds the declaration is returned, not the Field inside
    // it.
    return createPhpPsiFromText(project, PhpElementTypes.CLASS_FIELDS, dummyFileTextBuilder);
  }

  public static @NotNull PhpPsiElement createClassConstant(@NotNull Project project,
                                                           @Nullable PhpModifier modifier,
                                                           @NotNull String name,
                                                           @NotNull String defaultValue) {
    // Delegates with no declared type.
    return createClassConstant(project, modifier, name, null, defaultValue);
  }

  public static PhpPsiElement createClassConstant(@NotNull Project project,
                                                  @Nullable PhpModifier modifier,
                                                  @NotNull String name,
                                                  @Nullable String type,
                                                  @NotNull String defaultValue) {
    // A null modifier leaves an extra space before "const", which the parser skips. A type gets a
    // trailing space, so type "int", name "A" and value "1" give "const int A = 1;" inside the
    // class.
    String dummyFileTextBuilder = ("class A{ " + (modifier != null ? modifier.toString() : "") +
                                   " const " + (type != null ? type + " " : "") +
                                   name + " = " + defaultValue + ";}");

    // Unlike the class-based lookup, this returns the node of type CLASS_CONSTANTS.
    return createPhpPsiFromText(project, PhpElementTypes.CLASS_CONSTANTS, dummyFileTextBuilder);
  }

  public static @NotNull PhpModifierList createModifierList(Project project, PhpModifier modifier) {
    // The modifier's text is placed before a dummy field "$a", and that field's modifier list is
    // returned.
    return createPhpPsiFromText(project, PhpModifierList.class, "class A {\n" + modifier + " $a; }");
  }

  public static @NotNull PhpModifierList createModifierList(Project project, PhpModifier.Access modifier) {
    // Each access level maps to its set-visibility form, e.g. PROTECTED to "protected(set)"; any
    // other value yields an empty string, leaving " $a; " with no modifier text.
    String setAccess = modifier == PhpModifier.Access.PUBLIC ? "public(set)" :
                       modifier == PhpModifier.Access.PROTECTED ? "protected(set)" :
                       modifier == PhpModifier.Access.PRIVATE ? "private(set)" : "";
    return createPhpPsiFromText(project, PhpModifierList.class, "class A {\n" + setAccess + " $a; }");
  }

  public static @NotNull ParameterList createParameterList(@NotNull Project project, @NotNull String text) {
    // Builds a body-less function header, so "$a, int $b" gives "function f($a, int $b)" and its
    // declared parameter list is returned.
    return createPhpPsiFromText(project, ParameterList.class, "function f(" + text + ')');
  }

  public static @NotNull ParameterList createArgumentList(@NotNull Project project, @NotNull String text) {
    // The same ParameterList type taken from a call: "1, $x" gives "f(1, $x)", i.e. the call's
    // argument list.
    return createPhpPsiFromText(project, ParameterList.class, "f(" + text + ')');
  }

  public static @NotNull MethodReference createMethodReference(@NotNull Project project, @NotNull String text) {
    // text must be a full method call such as "$a->b()"; the semicolon makes it a statement.
    return createPhpPsiFromText(project, MethodReference.class, text + ';');
  }

  /**
   * A matched element is not descended into, but its later siblings are still visited and
   * overwrite the slot, so the result is the last outermost match; null when nothing matches. The
   * one-element array lets the anonymous visitor store the result.
   */
  public static @Nullable PhpPsiElement createPhpPsiFromText(Project project, final TokenSet set, @NotNull String text) {
    final PhpPsiElement[] ret = new PhpPsiElement[1];
    PsiFile dummyFile = createDummyFile(project, text);
    dummyFile.accept(new PhpElementVisitor() {
      @Override
      public void visitPhpElement(PhpPsiElement element) {
        ASTNode node = element.getNode();
        if (node != null && set.contains(node.getElementType())) {
          ret[0] = element;
        }
        else {
          element.acceptChildren(this);
        }
      }

      // Non-PHP elements, the file among them, are only walked through, so the search reaches PHP
      // elements below them.
      @Override
      public void visitElement(@NotNull PsiElement element) {
        element.acceptChildren(this);
      }
    });
    return ret[0];
  }

  /**
   * Same search by one exact IElementType; a miss fails the assert, and with assertions disabled
   * null comes back.
   */
  public static @NotNull PhpPsiElement createPhpPsiFromText(Project project, final IElementType type, @NotNull String text) {
    final Ref<PhpPsiElement> ret = new Ref<>();
    PsiFile dummyFile = createDummyFile(project, text);
    dummyFile.accept(new PhpElementVisitor() {
      @Override
      public void visitPhpElement(PhpPsiElement element) {
        ASTNode node = element.getNode();
        if (node != null && node.getElementType() == type) {
          ret.set(element);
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
    assert !ret.isNull() : "cannot create element from text:\n" + dummyFile.getText();
    return ret.get();
  }

  /**
   * Only visitPhpElement is overridden: an instance of aClass stops descent into it while later
   * siblings are still checked, so the last outermost instance is kept. The assert reports the
   * parsed text on a miss.
   */
  public static @NotNull <T extends PhpPsiElement> T createPhpPsiFromText(@NotNull Project project,
                                                                          final Class<T> aClass,
                                                                          @NotNull String text) {
    final Ref<PhpPsiElement> ret = new Ref<>();
    PsiFile dummyFile = createDummyFile(project, text);
    dummyFile.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpElement(PhpPsiElement element) {
        if (aClass.isInstance(element)) {
          ret.set(element);
        }
        else {
          element.acceptChildren(this);
        }
      }
    });
    assert aClass.isInstance(ret.get()) : "cannot create element from text:\n" + dummyFile.getText();
    //noinspection unchecked
    return (T)ret.get();
  }

  /**
   * Walks a fixed child path rather than searching. For each entry it steps to the first child and
   * then skips that many next siblings. Each step asserts non-null, so a tree shallower than the
   * path fails with the file text instead of a NullPointerException.
   */
  public static @NotNull <T extends PsiElement> T createFromText(@NotNull Project project,
                                                                 Class<T> aClass,
                                                                 String text,
                                                                 int[] path) {
    PsiFile dummyFile = createDummyFile(project, text);
    PsiElement ret = dummyFile;
    for (int skip : path) {
      assert ret != null : "cannot create element from text:\n" + dummyFile.getText();
      ret = ret.getFirstChild();
      for (int i = 0; i < skip; i++) {
        assert ret != null : "cannot create element from text:\n" + dummyFile.getText();
        ret = ret.getNextSibling();
      }
    }
    assert aClass.isInstance(ret) : "cannot create element from text:\n" + dummyFile.getText();
    //noinspection unchecked
    return (T)ret;
  }

  /**
   * Every visited element is tested and descent continues after a match, so the last match in
   * pre-order wins: the innermost of nested matches, or the latest in the text. Null when none is
   * found, and the cast is unchecked.
   */
  public static @Nullable <T extends PsiElement> T createFromText(@NotNull Project project, final Class<T> aClass, String text) {
    final PsiElement[] ret = new PsiElement[1];
    createDummyFile(project, text).accept(new PhpElementVisitor() {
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
   * Parses "<?php " directly, without the createDummyFile prefix, and takes the file's second
   * top-level child, expecting the space after the opening tag there; the cast throws if that
   * child is not whitespace.
   */
  public static PsiWhiteSpace createWhiteSpace(Project project) {
    final PsiFile psiFile = PsiFileFactory.getInstance(project).createFileFromText("DUMMY__." +
                                                                                    PhpFileType.INSTANCE.getDefaultExtension(),
                                                                                    PhpFileType.INSTANCE,
                                                                                    "<?php ", System.currentTimeMillis(), false);
    return (PsiWhiteSpace)psiFile.getChildren()[1];
  }

  /**
   * Same as createWhiteSpace, but the text ends in "\n", so the returned whitespace is a line
   * break.
   */
  public static PsiWhiteSpace createNewLine(Project project) {
    final PsiFile psiFile = PsiFileFactory.getInstance(project).createFileFromText("DUMMY__." +
                                                                                    PhpFileType.INSTANCE.getDefaultExtension(),
                                                                                    PhpFileType.INSTANCE,
                                                                                    "<?php\n", System.currentTimeMillis(), false);
    return (PsiWhiteSpace)psiFile.getChildren()[1];
  }


  /**
   * Unlike createFromText, a match is not descended into, so an outer match hides inner ones; the
   * search stops at the first match.
   */
  public static @Nullable <T extends PsiElement> T createFirstFromText(@NotNull Project project, final Class<T> aClass, String text) {
    final PsiElement[] ret = new PsiElement[1];
    createDummyFile(project, text).accept(new PhpElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        // Once a match is held, every later call returns at once, so nothing after the first match
        // is tested or descended into.
        if (ret[0] != null) {
          return;
        }
        if (aClass.isInstance(element)) {
          ret[0] = element;
        }
        else {
          element.acceptChildren(this);
        }
      }
    });

    return (T)ret[0];
  }

  /**
   * Keeps the last node of this exact type in pre-order, nested ones included; it returns null
   * when there is none and does not assert.
   */
  public static PsiElement createFromText(Project project, final IElementType elementType, String text) {
    final PsiElement[] ret = new PsiElement[1];
    createDummyFile(project, text).accept(new PhpElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        ASTNode node = element.getNode();
        if (node != null && node.getElementType() == elementType) {
          ret[0] = element;
        }
        element.acceptChildren(this);
      }
    });

    return ret[0];
  }

  /**
   * Same as the IElementType overload, but it accepts any type in the set.
   */
  public static PsiElement createFromText(Project project, final TokenSet elementType, String text) {
    final PsiElement[] ret = new PsiElement[1];
    createDummyFile(project, text).accept(new PhpElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        ASTNode node = element.getNode();
        if (node != null && elementType.contains(node.getElementType())) {
          ret[0] = element;
        }
        element.acceptChildren(this);
      }
    });

    return ret[0];
  }

  /**
   * The returned file holds the text after an added "<?php\n" line.
   */
  public static PsiFile createPsiFileFromText(Project project, String text) {
    return createDummyFile(project, text);
  }

  public static @NotNull PhpExpressionCodeFragment createExpressionCodeFragment(@NotNull Project project,
                                                                                @NotNull CharSequence text,
                                                                                final @Nullable PsiElement context,
                                                                                final boolean isPhysical) {
    // The fragment's name is fixed to "fragment." plus the PHP extension; context and isPhysical
    // are handed to the fragment unchanged.
    @NonNls final String name = "fragment." + PhpFileType.INSTANCE.getDefaultExtension();
    return new PhpExpressionCodeFragmentImpl(project, name, text, context, isPhysical);
  }

  public static @NotNull PhpTypeCodeFragment createTypeCodeFragment(@NotNull Project project, @NotNull CharSequence text,
                                                                    final @Nullable PsiElement context, final boolean isPhysical) {
    @NonNls final String name = "fragment." + PhpFileType.INSTANCE.getDefaultExtension();
    return new PhpTypeCodeFragment(project, name, text, context, isPhysical);
  }

  public static @NotNull PsiElement createOpConcat(@NotNull Project project) {
    // Each token builder parses a tiny snippet that holds the token and returns the token node
    // itself, here the "." between two string literals, not the surrounding expression.
    return createFromText(project, PhpTokenTypes.opCONCAT, "'1'.'1';");
  }

  public static @NotNull PsiElement createOpConcatAsgn(@NotNull Project project) {
    return createFromText(project, PhpTokenTypes.opCONCAT_ASGN, "$a.='1';");
  }

  public static @NotNull PsiElement createArrow(@NotNull Project project) {
    // The "->" token is taken from a field access.
    return createFromText(project, PhpTokenTypes.ARROW, "$a->b;");
  }

  public static @NotNull PsiElement createScopeResolution(@NotNull Project project) {
    // The "::" token is taken from a static member access.
    return createFromText(project, PhpTokenTypes.SCOPE_RESOLUTION, "$a::b;");
  }

  public static PsiElement createQuest(@NotNull Project project) {
    // The "?" comes from a nullable return type, not from a ternary.
    return createFromText(project, PhpTokenTypes.opQUEST, "function f():?string");
  }

  public static PsiElement createColon(@NotNull Project project) {
    // The ":" comes from the separator before a return type.
    return createFromText(project, PhpTokenTypes.opCOLON, "function f():string");
  }

  public static PsiElement createPipe(@NotNull Project project) {
    // The "|" comes from a bitwise or of two constants.
    return createFromText(project, PhpTokenTypes.opBIT_OR, "true|false");
  }

  public static PsiElement createBitAnd(@NotNull Project project) {
    return createFromText(project, PhpTokenTypes.opBIT_AND, "true&false");
  }

  public static @NotNull PsiElement createComma(@NotNull Project project) {
    // The snippet holds a single comma, between two parameters, so the last-match rule of
    // createFromText has only one candidate.
    return createFromText(project, PhpTokenTypes.opCOMMA, "function foo($a,$b){}");
  }

  public static @NotNull PsiElement createVariadic(@NotNull Project project) {
    // The "..." token comes from the call "foo(...)".
    return createFromText(project, PhpTokenTypes.opVARIADIC, "foo(...);");
  }

  public static @NotNull PhpUseList createUseStatement(@NotNull Project project, @NotNull String fqn, @Nullable String alias) {
    // Delegates with no keyword, giving a plain class import.
    return createUseStatementWithKeyword(project, null, fqn, alias);
  }

  public static @NotNull PhpUseList createUseStatementWithKeyword(@NotNull Project project,
                                                                  @Nullable String keyword,
                                                                  @NotNull String fqn,
                                                                  @Nullable String alias) {
    // The fqn and alias are checked through PhpContractUtil before any text is built.
    PhpContractUtil.assertFqn(fqn);
    PhpContractUtil.assertNoQualifier(alias);

    // The builder starts with its own "<?php\n", and createDummyFile adds another in front of it.
    final StringBuilder builder = new StringBuilder("<?php\nuse ");

    if (StringUtil.isNotEmpty(keyword)) {
      builder.append(keyword).append(" ");
    }

    // The leading backslash is stripped; e.g. keyword "function", fqn "\A\f" and alias "g" give
    // "use function A\f as g;".
    builder.append(StringUtil.trimStart(fqn, "\\"));
    if (StringUtil.isNotEmpty(alias)) {
      builder.append(" as ").append(alias);
    }
    builder.append(";\n");
    return createFromText(project, PhpUseList.class, builder.toString());
  }

  public static @NotNull PsiElement createPhpFragmentInTemplateLanguage(@NotNull Project project,
                                                                        @NotNull Language templateLanguage,
                                                                        @NotNull String text) {
    // Bypasses createDummyFile: no opening tag is added, the text is parsed in the given template
    // language, and the file's first child is returned.
    PsiFile file = PsiFileFactory.getInstance(project).createFileFromText("DUMMY__", templateLanguage, text);
    return file.getFirstChild();
  }

  public static @NotNull PhpUseList createTraitClassImport(@NotNull Project project, @NotNull String fqn) {
    // A use clause inside a class body imports a trait, so the PhpUseList found there is a trait
    // use.
    return createFromText(project, PhpUseList.class, "<?php\n class ClassA {\nuse " + fqn + ";\n}\n");
  }

  public static @NotNull PhpUseList createGroupUseStatementWithKeyword(@NotNull Project project,
                                                                       @Nullable String keyword,
                                                                       @NotNull String fqn,
                                                                       @NotNull Collection<? extends PhpGroupUseElement> uses) {
    // Delegates without a trailing comma.
    return PhpPsiElementFactory.createGroupUseStatement(project, keyword, fqn, uses, false);
  }

  public static @NotNull PhpUseList createGroupUseStatement(@NotNull Project project,
                                                            @Nullable String keyword,
                                                            @NotNull String fqn,
                                                            @NotNull Collection<? extends PhpGroupUseElement> uses,
                                                            boolean trailingComma) {
    PhpContractUtil.assertFqn(fqn);

    final StringBuilder builder = new StringBuilder("<?php\nuse ");

    if (StringUtil.isNotEmpty(keyword)) {
      builder.append(keyword).append(" ");
    }
    // '{' is appended right after the trimmed fqn, so any namespace separator before the brace
    // must be part of fqn. For example, keyword null, fqn "\A\", entries B and C aliased D, and
    // trailingComma true give "use A\{B,C as D,};".
    builder.append(StringUtil.trimStart(fqn, "\\"));
    builder.append('{');

    // The flag places commas only between entries, never before the first.
    boolean first = true;
    for (PhpGroupUseElement use : uses) {
      if (!first) {
        builder.append(',');
      }
      else {
        first = false;
      }

      //noinspection ConstantConditions
      if (StringUtil.isNotEmpty(use.keyword)) {
        // A per-entry keyword is allowed only when the list-level keyword is empty; assertTrue
        // just logs, and the entry keyword is still appended.
        LOG.assertTrue(StringUtil.isEmpty(keyword),
                       "Either a PhpUseList or PhpUse level keyword must be provided, not both");

        builder.append(use.keyword).append(" ");
      }
      builder.append(use.name);

      if (StringUtil.isNotEmpty(use.alias)) {
        PhpContractUtil.assertNoQualifier(use.alias);
        builder.append(" as ").append(use.alias);
      }
    }

    // The trailing comma is added only after at least one entry, so an empty collection gives
    // "{}".
    if (trailingComma && !uses.isEmpty()) {
      builder.append(',');
    }
    builder.append("};\n");
    return createFromText(project, PhpUseList.class, builder.toString());
  }

  public static @NotNull PhpNamespaceReference createNamespaceReference(@NotNull Project project,
                                                                        @NotNull String namespaceReference,
                                                                        boolean phpDoc) {
    // The name must be non-empty and have no trailing backslash, because a backslash and a class
    // name are appended to it.
    LOG.assertTrue(!StringUtil.endsWith(namespaceReference, "\\"));
    LOG.assertTrue(!StringUtil.isEmpty(namespaceReference));
    if (phpDoc) {
      // The namespace becomes the qualifier of a class name: in a doc comment "Ns" gives "@var
      // Ns\Bar", and in code it gives "new Ns\A();".
      return createFromText(project, PhpNamespaceReference.class, "<?php\n/*** @var " + namespaceReference + "\\Bar */\n");
    }
    else {
      return createFromText(project, PhpNamespaceReference.class, "<?php\nnew " + namespaceReference + "\\A();\n");
    }
  }

  public static @NotNull PhpDocType createPhpDocType(@NotNull Project project, @NotNull String qualifiedName) {
    // The type goes into a @var doc tag; the class-based lookup keeps the last outermost
    // PhpDocType.
    return createPhpPsiFromText(project, PhpDocType.class, "/** @var " + qualifiedName + "  */\n");
  }

  public static @NotNull Collection<PhpDocType> createPhpDocTypes(@NotNull Project project, @NotNull String typePresentation) {
    // Parses the @var tag, takes the tag node as PhpDocParamTagImpl, and returns its direct
    // PhpDocType children in order.
    PhpDocParamTagImpl docTag = createPhpPsiFromText(project, PhpDocParamTagImpl.class, "/** @var " + typePresentation + "  */\n");
    return PsiTreeUtil.getChildrenOfTypeAsList(docTag, PhpDocType.class);
  }

  public static @NotNull PhpDocRef createPhpDocRef(@NotNull Project project, @NotNull String name) {
    // The name goes into a @see doc tag, whose PhpDocRef is returned.
    return createPhpPsiFromText(project, PhpDocRef.class, "/** @see " + name + "  */\n");
  }

  public static @NotNull StringLiteralExpression createStringLiteralExpression(@NotNull Project project,
                                                                               @NotNull String content,
                                                                               boolean singleQuote) {
    // The content is inserted raw between the quotes without escaping, so a matching quote inside
    // content ends the literal early. With double quotes, PHP interpolation applies to things like
    // "$x" in the content.
    final String quote = singleQuote ? "'" : "\"";
    return createPhpPsiFromText(project, StringLiteralExpression.class, quote + content + quote);
  }

  public static @NotNull PhpDocTag createPhpDocTag(Project project, String docTagContent) {
    // The trailing function gives the doc comment a declaration to attach to.
    return createPhpPsiFromText(project, PhpDocTag.class, "/** " + docTagContent + "  */\nfunction a() {}");
  }

  public static PsiElement createNamedArgumentNameIdentifier(Project project, String name) {
    // The name followed by ":" forms a named argument. The IDENTIFIER lookup keeps the last match
    // in pre-order, so the argument name, which comes after "f", is preferred over any earlier
    // identifier.
    return createFromText(project, PhpTokenTypes.IDENTIFIER, "f(" + name + ": $a);");
  }

  public static @NotNull PhpAttributesList createAttributesList(Project project, String attributeText) {
    // The attribute text is wrapped in "#[...]" and placed before a dummy class.
    return createPhpPsiFromText(project, PhpAttributesList.class, "#[" + attributeText + "] class a{}");
  }

  public static @NotNull PhpMatchArm createMatchArm(Project project, String conditionText, String bodyText) {
    // conditionText may hold several comma-separated conditions, e.g. "1, 2" and "'x'" give "match
    // (a) { 1, 2 => 'x'};", a single arm.
    return createPhpPsiFromText(project, PhpMatchArm.class, "match (a) { " + conditionText + " => " + bodyText + "};");
  }

  public static @NotNull PhpEnumCase createEnumCase(Project project, @NotNull String enumCaseName, @Nullable String enumCaseValue) {
    // For example, "A" with "'a'" gives "case A= 'a';" inside "enum f{...}", while a null value
    // gives the pure case "case A;".
    String enumCase = "case " + enumCaseName;
    if (enumCaseValue != null) {
      enumCase += "= " + enumCaseValue;
    }
    enumCase += ";";

    return createPhpPsiFromText(project, PhpEnumCase.class, "enum f{" + enumCase + "}");
  }

  public static @NotNull PhpTypeDeclaration createClassConstantType(Project project, String text) {
    // The type is placed in a const declaration before a dummy "$a", and its PhpClassConstantType
    // node is returned.
    return createPhpPsiFromText(project, PhpClassConstantType.class, String.format("class A { const %s $a; }", text));
  }

  @SuppressWarnings("unused")
  public static PhpPropertyHook createPropertyHook(Project project,
                                                   PhpPropertyHook.PhpPropertyHookType hookType,
                                                   String fieldName,
                                                   String attributes) {
    // The attributes text and the hook text that PhpCodeUtil builds for this field and hook type
    // are joined with a space and handed to the body overload.
    return createPropertyHook(project, fieldName, attributes + " " + PhpCodeUtil.getPropertyHookText(fieldName, hookType));
  }

  @SuppressWarnings("unused")
  public static PhpPropertyHook createPropertyHook(Project project,
                                                   PhpPropertyHook.PhpPropertyHookType hookType,
                                                   String fieldName) {
    // Empty attributes leave only a leading space before the hook text.
    return createPropertyHook(project, hookType, fieldName, "");
  }

  @SuppressWarnings("unused")
  public static PhpPropertyHook createPropertyHook(Project project,
                                                   String fieldName,
                                                   String body) {
    // The body becomes the hook list of a public field, e.g. "x" and "get => 1;" give "class A {
    // public $x{get => 1;}}".
    return createPhpPsiFromText(project, PhpPropertyHook.class, "class A { public $" + fieldName + "{" + body + "}}");
  }

  @SuppressWarnings("unused")
  public static PsiElement createPropertyHooks(Project project,
                                               String body) {
    // The hooks are attached to a dummy field "$a"; getOnlyItem yields the field only when the
    // list holds exactly one, and otherwise null is returned.
    PhpClassFieldsList classField = createPhpPsiFromText(project, PhpClassFieldsList.class, "class A { public $a {" + body + "}}");
    Field field = ContainerUtil.getOnlyItem(classField.getFields());
    if (field == null) return null;
    // Returns the node that holds all the hooks, not a single hook.
    return FieldImpl.getPropertyHooksContainer(field);
  }
}

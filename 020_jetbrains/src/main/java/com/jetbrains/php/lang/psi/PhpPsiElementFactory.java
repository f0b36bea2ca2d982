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

/**
 * Creates PHP PSI elements from text.
 */
public final class PhpPsiElementFactory {

  private static final Logger LOG = Logger.getInstance(PhpPsiElementFactory.class);
  private static final String CANNOT_CREATE_ELEMENT_FROM_TEXT = "cannot create element from text:\n";

  private PhpPsiElementFactory() {
  }

  /**
   * Creates extends list from a string representation, to be used for interface definition.
   *
   * @param project   project
   * @param fqnList string representation of extends list, containing a list of fully-qualified names delimited by comma.
   * @return valid extends list which containing the supplied FQNs.
   */
  public static PsiElement createExtendsList(Project project, String fqnList) {
    return createPhpPsiFromText(project, ExtendsList.class, "interface A extends " + fqnList + " {}");
  }

  /**
   * Creates implements list from a string representation, to be used for class definition.
   *
   * @param project   project
   * @param fqnList string representation of implements list, containing a list of fully-qualified names delimited by comma.
   * @return valid implements list which containing the supplied FQNs.
   */
  public static PsiElement createImplementsList(Project project, String fqnList) {
    return createPhpPsiFromText(project, ImplementsList.class, "class A implements " + fqnList + " {}");
  }

  /**
   * Creates a PHP class constructor with empty body.
   *
   * @param project project
   * @return valid PHP constructor definition
   */
  public static @NotNull Method createClassEmptyConstructor(@NotNull Project project) {
    return createMethod(project, "public function __construct(){ }");
  }


  /**
   * Creates a constant reference expression.
   *
   * @param p            project
   * @param constantName name of the constant
   * @return constant reference expression
   */
  public static @NotNull ConstantReference createConstantReference(Project p, @NotNull String constantName) {
    // The name is parsed as the operand of echo so that it forms an expression; the result is null
    // when no ConstantReference appears in the parsed text.
    ConstantReference element = createFromText(p, ConstantReference.class, "echo " + constantName + ";");
    assert element != null : "createConstantReference failed for '" + constantName + "'";
    return element;
  }

  /**
   * Creates class constant reference using <code>self</code>
   * <p>
   * Example:
   *
   * <code>function () {
   *     $test = self::NUMBER;
   * }</code>;
   *
   * @param p            project
   * @param constantName name of the constant
   * @return class constant reference expression
   */
  public static @NotNull ClassConstantReference createClassConstantReferenceUsingSelf(Project p, @NotNull String constantName) {
    @NonNls String exprBuilder = "class A{\npublic function f(){\n" + "self::" + constantName + ";\n" + "}\n" + "}";
    ClassConstantReference element = createFromText(p, ClassConstantReference.class, exprBuilder);
    assert element != null : "createClassConstantReferenceUsingSelf failed for '" + constantName + "'";
    return element;
  }

  /**
   * Creates field reference using <code>self</code>
   * <p>
   * Example:
   *
   * <code>function () {
   *     $test = self::$number;
   * }</code>;
   *
   * @param p         project
   * @param fieldName name of the field
   * @return field reference expression
   */
  public static @NotNull FieldReference createFieldReferenceUsingSelf(Project p, @NotNull String fieldName) {
    @NonNls String exprBuilder = "class A{\npublic function f(){\n" + "self::$" + fieldName + "\n" + "}}";
    FieldReference element = createFromText(p, FieldReference.class, exprBuilder);
    assert element != null : "createFieldReferenceUsingSelf failed for '" + fieldName + "'";
    return element;
  }

  /**
   * Creates field reference using <code>$this</code>
   * <p>
   * Example:
   *
   * <code>function () {
   *     $test = $this->number;
   * }</code>;
   *
   * @param p         project
   * @param fieldName name of the field
   * @return field reference expression
   */
  public static @NotNull FieldReference createFieldReferenceUsingThis(Project p, @NotNull String fieldName) {
    @NonNls String exprBuilder = "class A{\npublic function f(){\n" + "$this->" + fieldName + "\n" + "}}";
    FieldReference element = createFromText(p, FieldReference.class, exprBuilder);
    assert element != null : "createFieldReferenceUsingThis failed for '" + fieldName + "'";
    return element;
  }

  /**
   * <p>
   * Example:
   *
   * <code>function () {
   *     $test = self::number;   (isDynamic == false)
   *     $test = $this->number;   (isDynamic == true)
   * }</code>;
   *
   * @param p         project
   * @param objectParam    variable name without $ (e.g. this), class name (e.g. self) or a "new ClassName" expression
   * @param fieldName field name
   * @param isDynamic if true create $this->number, or self::number if false
   * @return field reference expression
   */
  public static @NotNull FieldReference createFieldReference(Project p, @NotNull String objectParam, @NotNull String fieldName, boolean isDynamic) {
    // Detection is a plain substring check, so any objectParam containing "new " is treated as an
    // expression and gets no "$" prefix.
    boolean isNew = objectParam.contains("new ");
    // A "new ClassName" expression is used as written before "->", while a plain name gets a "$"
    // prefix; the static form uses the name as written before "::". For example ("this", "x",
    // true) gives $this->x and ("self", "x", false) gives self::x.
    @NonNls String exprBuilder = "class A{\npublic function f(){\n" + (isDynamic ? (isNew ? objectParam + "->" : "$" + objectParam + "->") : objectParam + "::") + fieldName + "\n" + "}}";
    FieldReference element = createFromText(p, FieldReference.class, exprBuilder);
    assert element != null : "createFieldReferenceUsingThis failed for '" + fieldName + "'";
    return element;
  }

  /**
   * this methods creates simple parameter w/ variable name.
   *
   * @param p             project
   * @param parameterName parameters name
   * @return PHP parameter
   */
  public static @NotNull Parameter createParameter(Project p, @NotNull String parameterName) {
    return createComplexParameter(p, '$' + parameterName);
  }

  /**
   * Creates complex parameter.
   * <p>
   * Example:
   *
   * <code>
   * function ($a) {}
   * function (array $a) {}
   * function (array $a = array()) {}
   * </code>
   * <p>
   * In the example above, <b><code>$a</code></b>, <b><code>array $a</code></b>
   * and <b><code>array $a = array()</code></b> are parameters.
   *
   * @param p             project
   * @param parameterText parameters to be separated by comma ','
   * @return PHP parameter
   */
  public static @NotNull Parameter createComplexParameter(Project p, @NotNull String parameterText) {
    @NonNls StringBuilder builder = new StringBuilder();
    builder.append("function foo(").append(parameterText).append("){}");
    return createPhpPsiFromText(p, Parameter.class, builder.toString());
  }

  /**
   * this methods creates variable named with variableName.
   *
   * @param project      project
   * @param variableName variable's name variable's name without $
   * @return PHP variable for name supplied
   */
  public static @NotNull Variable createVariable(@NotNull Project project, @NotNull String variableName, boolean dollarPrefix) {
    LOG.assertTrue(!variableName.startsWith("$"));
    // Without the dollar prefix the name is wrapped as "${name}" inside a double-quoted string so
    // that a Variable node is still produced; the assert above rules out a name that already
    // carries a "$".
    String text = dollarPrefix?'$' + variableName + ';': "\"${" + variableName + "}\";";
    return createPhpPsiFromText(project, Variable.class, text);
  }

  /**
   * Create dummy file for supplied text, created file contains php code.
   * created file type is specified in {@code PhpFileType( )} class
   *
   * @param p        project
   * @param fileText text to create file from
   * @return dummy file containing supplied text
   */
  private static @NotNull PsiFile createDummyFile(Project p, String fileText) {
    // Every dummy file receives the "<?php\n" prefix so the text is parsed as PHP code rather than
    // inline HTML; callers therefore pass code without an opening tag.
    @NonNls PsiFileFactory fileFactory = PsiFileFactory.getInstance(p);
    // The final false argument creates a non-physical file, and the current time is used as its
    // modification stamp.
    return fileFactory.createFileFromText("DUMMY__." + PhpFileType.INSTANCE.getDefaultExtension(), PhpFileType.INSTANCE, "<?php\n" + fileText, System.currentTimeMillis(), false);
  }

  /**
   * this methods creates PHP statement from supplied text.
   *
   * @param project       project
   * @param statementText statement text
   * @return PHP statement for supplied text
   */
  public static @NotNull Statement createStatement(@NotNull Project project, @NotNull String statementText) {
    // With the prefix "<?php\n" added by createDummyFile, the path {0, 2} expects the first
    // statement to be the third child of the file's first child; text whose tree shape differs
    // fails the class assert in createFromText.
    return createFromText(project, Statement.class, statementText, new int[]{0, 2});
  }

  /**
   * Creates class reference from a given class FQN.
   *
   * @param project       project
   * @param qualifiedName qualified name of the class
   * @return class reference
   */
  public static @NotNull ClassReference createClassReference(@NotNull Project project, @NotNull String qualifiedName) {
    // The name is parsed as a return type so that a bare class name becomes a ClassReference.
    return createPhpPsiFromText(project, ClassReference.class, "function f() : " + qualifiedName);
  }

  public static @NotNull PhpPsiElement createClassReferenceGroup(String type, Project project) {
    // The type is placed inside parentheses after "int|" so that it parses as a class reference
    // group within a DNF type.
    return createPhpPsiFromText(project, PhpElementTypes.CLASS_REFERENCES_GROUP, "function f(): int|(" + type + ")");
  }

  /**
   * Creates return type from type name.
   * <p>
   * Example:
   * <p>
   * <code>
   * function foo(): int {}
   * </code>
   * Here, <b><code>int</code></b> is returned type.
   *
   * @param project project
   * @param returnType  type name
   * @return {@link PhpReturnType}
   */
  public static @NotNull PhpReturnType createReturnType(@NotNull Project project, @NotNull String returnType) {
    return createPhpPsiFromText(project, PhpReturnType.class, "function f() : " + returnType);
  }

  /**
   * Creates parameter type from type name.
   * <p>
   * Example:
   * <p>
   * <code>
   * function foo(array &$a) {}
   * </code>
   * Here, <b><code>array</code></b> is parameter type.
   *
   * @param project project
   * @param type  type name
   * @return {@link PhpParameterType}
   */
  public static @NotNull PhpParameterType createParameterType(@NotNull Project project, @NotNull String type) {
    return createPhpPsiFromText(project, PhpParameterType.class, "function f(" + type + " $a) {}");
  }

  public static PhpFieldType createFieldType(@NotNull Project project, @NotNull String fieldType) {
    return createPhpPsiFromText(project, PhpFieldType.class, String.format("class A { private %s $a; }", fieldType));
  }

  /**
   * Creates return statement from a text.
   *
   * @param project      project
   * @param argument returned expression text, or null for a bare <code>return;</code>
   * @return {@link PhpReturn} representing <code>return $a;</code>
   */
  public static @NotNull PhpReturn createReturnStatement(@NotNull Project project, @Nullable String argument) {
    @NonNls StringBuilder statementTextBuilder = new StringBuilder();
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
    return createPhpPsiFromText(project, FunctionReference.class, text + ";");
  }

  /**
   * Creates <code>Method</code> PSI element from string representation.
   *
   * @param project    project
   * @param text method representation text
   * @return {@link Method}
   */
  public static @NotNull Method createMethod(@NotNull Project project, @NotNull String text) {
    @NonNls StringBuilder dummyFileTextBuilder = new StringBuilder();
    dummyFileTextBuilder.append("class A{").append(text).append("}");
    return createPhpPsiFromText(project, Method.class, dummyFileTextBuilder.toString());
  }

  /**
   * Creates <code>ClassField</code> from field name and modifier.
   *
   * @param project       project
   * @param modifier      modifier
   * @param name          field name
   * @param defaultValue  default value
   * @param declaredType  declared type
   * @return {@link PhpClassFieldsList}
   */
  public static @NotNull PhpPsiElement createClassField(@NotNull Project project, @NotNull PhpModifier modifier, @NotNull String name, @Nullable String defaultValue, @Nullable String declaredType) {
    return createClassField(project, modifier, false, name, defaultValue, declaredType);
  }

  /**
   * Creates <code>ClassField</code> from field name, access modifier and readonly modifier.
   *
   * @param project       project
   * @param modifier      modifier
   * @param isReadonly    readonly flag
   * @param name          field name
   * @param defaultValue  default value
   * @param declaredType  declared type
   * @return {@link PhpClassFieldsList}
   */
  public static @NotNull PhpPsiElement createClassField(@NotNull Project project, @NotNull PhpModifier modifier, boolean isReadonly,
                                                        @NotNull String name, @Nullable String defaultValue, @Nullable String declaredType) {
    return createClassField(project, modifier, isReadonly, name, defaultValue, declaredType, null);
  }

  /**
   * Creates <code>ClassField</code> from field name, access modifier and readonly modifier.
   *
   * @param project       project
   * @param modifier      modifier
   * @param isReadonly    readonly flag
   * @param name          field name
   * @param defaultValue  default value
   * @param declaredType  declared type
   * @param propertyHooks hooks
   * @return {@link PhpClassFieldsList}
   */
  public static @NotNull PhpPsiElement createClassField(@NotNull Project project,
                                                        @NotNull PhpModifier modifier,
                                                        boolean isReadonly,
                                                        @NotNull String name,
                                                        @Nullable String defaultValue,
                                                        @Nullable String declaredType,
                                                        @Nullable String propertyHooks) {
    String initializer = defaultValue != null ? " = " + defaultValue : "";
    String type = declaredType != null ? declaredType : "";
    // A name may be passed with or without "$"; exactly one is kept, so "x" and "$x" both give $x.
    String fieldName = name.startsWith("$") ? name:"$"+name;
    String readonly = isReadonly ? "readonly" : "";
    String dummyFileText;
    // Empty parts are dropped before joining, so a field without readonly or a type does not get
    // doubled spaces; for example PUBLIC, true, "int", "x" gives "public readonly int $x".
    String modifiers = Stream.of(modifier.toString(), readonly, type, fieldName)
      .filter(StringUtil::isNotEmpty)
      .collect(Collectors.joining(" "));
    // Hook text takes the place of the terminating ";", since a hooked property ends with its hook
    // block.
    if (propertyHooks != null && !propertyHooks.isEmpty()) {
      dummyFileText = "class A{ " + modifiers + initializer + propertyHooks + "}";
    }
    else {
      dummyFileText = "class A{ " + modifiers + initializer + ";}";
    }
    return createPhpPsiFromText(project, PhpElementTypes.CLASS_FIELDS, dummyFileText);
  }

  /**
   * Creates <code>ClassConst</code> from constant name and default value.
   *
   * @param project      project
   * @param modifier     access modifier (can be null)
   * @param name         constant name
   * @param defaultValue default value
   * @return {@link ClassConst}
   */
  public static @NotNull PhpPsiElement createClassConstant(@NotNull Project project, @Nullable PhpModifier modifier, @NotNull String name, @NotNull String defaultValue) {
    return createClassConstant(project, modifier, name, null, defaultValue);
  }

  public static PhpPsiElement createClassConstant(@NotNull Project project, @Nullable PhpModifier modifier, @NotNull String name, @Nullable String type, @NotNull String defaultValue) {
    @NonNls StringBuilder dummyFileTextBuilder = new StringBuilder();
    // A null modifier leaves a leading space before "const", which the parser ignores; the type is
    // placed between "const" and the name.
    dummyFileTextBuilder.append("class A{ ").append(modifier != null ? modifier.toString() : "").append(" const ").append(type != null ? type + " " : "").append(name).append(" = ").append(defaultValue).append(";}");
    return createPhpPsiFromText(project, PhpElementTypes.CLASS_CONSTANTS, dummyFileTextBuilder.toString());
  }


  public static @NotNull PhpModifierList createModifierList(Project project, PhpModifier modifier) {
    @NonNls StringBuilder module = new StringBuilder();
    module.append("class A {\n").append(modifier).append(" $a; }");
    return createPhpPsiFromText(project, PhpModifierList.class, module.toString());
  }

  public static @NotNull PhpModifierList createModifierList(Project project, PhpModifier.Access setAccess) {
    // Any access other than the three listed produces an empty modifier text, which leaves the
    // property with no modifier.
    String setAccessString = setAccess == PhpModifier.Access.PUBLIC ? "public(set)" :
                             (setAccess == PhpModifier.Access.PROTECTED ? "protected(set)" :
                              (setAccess == PhpModifier.Access.PRIVATE ? "private(set)" : ""));
    @NonNls StringBuilder module = new StringBuilder();
    module.append("class A {\n").append(setAccessString).append(" $a; }");
    return createPhpPsiFromText(project, PhpModifierList.class, module.toString());
  }

  /**
   * this method creates parameter list from the sent string text.
   *
   * @param project project
   * @param text    parameter list text
   * @return PHP parameter list
   */
  public static @NotNull ParameterList createParameterList(@NotNull Project project, @NotNull String text) {
    @NonNls StringBuilder builder = new StringBuilder();
    builder.append("function f(").append(text).append(")");

    return createPhpPsiFromText(project, ParameterList.class, builder.toString());
  }


  /**
   * this method creates an argument list from the sent string text.
   *
   * @param project project
   * @param text    arguments list text
   * @return PHP arguments list
   */
  public static @NotNull ParameterList createArgumentList(@NotNull Project project, @NotNull String text) {
    @NonNls StringBuilder builder = new StringBuilder();
    builder.append("f(").append(text).append(")");

    return createPhpPsiFromText(project, ParameterList.class, builder.toString());
  }

  /**
   * Creates Method reference (method call) from string presentation.
   *
   * @param project project
   * @param text    string presentation of the method call
   * @return method refereance
   */
  public static @NotNull MethodReference createMethodReference(@NotNull Project project, @NotNull String text) {
    return createPhpPsiFromText(project, MethodReference.class, text + ";");
  }


  public static @Nullable PhpPsiElement createPhpPsiFromText(Project p, final TokenSet set, @NotNull String text) {
    final PhpPsiElement[] ret = {null};
    createDummyFile(p, text).accept(new PhpElementVisitor() {

      @Override
      public void visitPhpElement(PhpPsiElement element) {
        ASTNode node = element.getNode();
        if (node != null && set.contains(node.getElementType()))
          ret[0] = element;
        else element.acceptChildren(this);
      }

      @Override
      public void visitElement(@NotNull PsiElement element) {
        element.acceptChildren(this);
      }
    });

    return ret[0];
  }

  public static @NotNull PhpPsiElement createPhpPsiFromText(Project p, final IElementType type, @NotNull String text) {
    final Ref<PhpPsiElement> ret = new Ref<>();
    final PsiFile dummyFile = createDummyFile(p, text);
    dummyFile.accept(new PhpElementVisitor() {

      @Override
      public void visitElement(@NotNull PsiElement element) {
        element.acceptChildren(this);
      }

      @Override
      public void visitPhpElement(PhpPsiElement element) {
        ASTNode node = element.getNode();
        if (node != null && node.getElementType() == type)
          ret.set(element);
        else element.acceptChildren(this);
      }
    });

    // This guards the @NotNull return only when assertions are enabled; otherwise a failed lookup
    // yields null.
    assert !ret.isNull() : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
    return ret.get();
  }

  public static @NotNull <T extends PhpPsiElement> T createPhpPsiFromText(@NotNull Project p, final Class<T> aClass, @NotNull String text) {
    final Ref<PhpPsiElement> ret = new Ref<>();
    final PsiFile dummyFile = createDummyFile(p, text);

    dummyFile.accept(new PhpRecursiveElementVisitor() {
      @Override
      public void visitPhpElement(PhpPsiElement element) {
       if(aClass.isInstance(element))
          ret.set(element);
       else
          element.acceptChildren(this);
      }
    });
    PhpPsiElement element = ret.get();
    // A failed parse leaves the Ref empty, and isInstance of null is false, so with assertions
    // enabled this reports the whole dummy text; with assertions disabled the method returns null
    // despite its @NotNull contract.
    assert aClass.isInstance(element) : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
    return (T) element;
  }

  /**
   * Walks a fixed path from the file: each entry means take the first child, then step that many
   * next siblings; for example {0, 2} is the file's first child, then that node's first child
   * advanced by two siblings.
   */
  public static @NotNull <T extends PsiElement> T createFromText(@NotNull Project p, Class<T> aClass, String text, int[] path) {
    final PsiFile dummyFile = createDummyFile(p, text);
    PsiElement ret = dummyFile;
    for (int skip : path) {
      // A path longer than the tree, or a sibling step past the last child, leaves ret null; this
      // assert reports that with the dummy text instead of a NullPointerException.
      assert ret != null : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
      ret = ret.getFirstChild();
      for (int i = 0; i < skip; i++) {
        assert ret != null : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
        ret = ret.getNextSibling();
      }
    }
    // The path is purely positional, so text whose tree shape differs lands on the wrong node and
    // fails here rather than returning a mistyped element.
    assert aClass.isInstance(ret) : CANNOT_CREATE_ELEMENT_FROM_TEXT + dummyFile.getText();
    return (T) ret;
  }

  public static @Nullable <T extends PsiElement> T createFromText(@NotNull Project p, final Class<T> aClass, String text) {
    final PsiElement[] ret = {null};
    createDummyFile(p, text).accept(new PhpElementVisitor() {
      // Keeps recursing after a match, so the result is the last element of the class in document
      // order, the innermost one when matches are nested; compare createFirstFromText, which stops
      // descending at a match.
      @Override
      public void visitElement(@NotNull PsiElement element) {
        if (aClass.isInstance(element))
          ret[0] = element;
        element.acceptChildren(this);
      }
    });
    // Returns null when nothing in the parsed text is an instance of the requested class.
    return (T) ret[0];
  }

  public static PsiWhiteSpace createWhiteSpace(Project p) {
    @NonNls PsiFileFactory fileFactory = PsiFileFactory.getInstance(p);
    // After "<?php " the file's second child is expected to be the trailing space; the cast fails
    // if the parser yields anything else at index 1.
    final PsiFile psiFile = fileFactory.createFileFromText("DUMMY__." + PhpFileType.INSTANCE.getDefaultExtension(), PhpFileType.INSTANCE, "<?php ", System.currentTimeMillis(), false);
    // Index 1 skips the opening tag at index 0.
    return (PsiWhiteSpace) psiFile.getChildren()[1];
  }

  public static PsiWhiteSpace createNewLine(Project p) {
    @NonNls PsiFileFactory fileFactory = PsiFileFactory.getInstance(p);
    // Same layout as createWhiteSpace, but the whitespace child after the opening tag holds the
    // newline.
    final PsiFile psiFile = fileFactory.createFileFromText("DUMMY__." + PhpFileType.INSTANCE.getDefaultExtension(), PhpFileType.INSTANCE, "<?php\n", System.currentTimeMillis(), false);
    return (PsiWhiteSpace) psiFile.getChildren()[1];
  }


  public static @Nullable <T extends PsiElement> T createFirstFromText(@NotNull Project p, final Class<T> aClass, String text) {
    final PsiElement[] ret = {null};
    createDummyFile(p, text).accept(new PhpElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        if (aClass.isInstance(element))
          ret[0] = element;
        else
          element.acceptChildren(this);
      }
    });
    return (T) ret[0];
  }

  public static PsiElement createFromText(Project p, final IElementType elementType, String text) {
    final PsiElement[] ret = {null};
    createDummyFile(p, text).accept(new PhpElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        ASTNode node = element.getNode();
        if (node != null && node.getElementType() == elementType)
          ret[0] = element;
        element.acceptChildren(this);
      }
    });
    return ret[0];
  }

  public static PsiElement createFromText(Project p, final TokenSet elementType, String text) {
    final PsiElement[] ret = {null};
    createDummyFile(p, text).accept(new PhpElementVisitor() {
      @Override
      public void visitElement(@NotNull PsiElement element) {
        ASTNode node = element.getNode();
        if (node != null && elementType.contains(node.getElementType()))
          ret[0] = element;
        element.acceptChildren(this);
      }
    });
    return ret[0];
  }

  public static PsiFile createPsiFileFromText(Project p, String text) {
    return createDummyFile(p, text);
  }

  public static @NotNull PhpExpressionCodeFragment createExpressionCodeFragment(@NotNull Project project, @NotNull final CharSequence text, final @Nullable PsiElement context, final boolean isPhysical) {
    @NonNls String name = "fragment." + PhpFileType.INSTANCE.getDefaultExtension();
    return new PhpExpressionCodeFragmentImpl(project, name, text, context, isPhysical);
  }

  /**
   * Creates new type code fragment.
   *
   * @param project    project.
   * @param text       fragment text.
   * @param context    context element.
   * @param isPhysical whether code fragment is physical file
   * @return new type code fragment.
   */
  public static @NotNull PhpTypeCodeFragment createTypeCodeFragment(@NotNull Project project, @NotNull final CharSequence text, final @Nullable PsiElement context, final boolean isPhysical) {
    @NonNls String name = "fragment." + PhpFileType.INSTANCE.getDefaultExtension();
    return new PhpTypeCodeFragment(project, name, text, context, isPhysical);
  }

  public static @NotNull PsiElement createOpConcat(@NotNull Project project) {
    @NotNull PsiElement element = createFromText(project, PhpTokenTypes.opCONCAT, "'1'.'1';");
    return element;
  }

  public static @NotNull PsiElement createOpConcatAsgn(@NotNull Project project) {
    @NotNull PsiElement element = createFromText(project, PhpTokenTypes.opCONCAT_ASGN, "$a.='1';");
    return element;
  }


  public static @NotNull PsiElement createArrow(@NotNull Project project) {
    @NotNull PsiElement element = createFromText(project, PhpTokenTypes.ARROW, "$a->b;");
    return element;
  }

  public static @NotNull PsiElement createScopeResolution(@NotNull Project project) {
    @NotNull PsiElement element = createFromText(project, PhpTokenTypes.SCOPE_RESOLUTION, "$a::b;");
    return element;
  }

  public static PsiElement createQuest(@NotNull Project project) {
    // A nullable return type is used only to obtain a "?" token.
    return createFromText(project, PhpTokenTypes.opQUEST, "function f():?string");
  }

  public static PsiElement createColon(@NotNull Project project) {
    return createFromText(project, PhpTokenTypes.opCOLON, "function f():string");
  }

  public static PsiElement createPipe(@NotNull Project project) {
    // The expression is used only to obtain a "|" token.
    return createFromText(project, PhpTokenTypes.opBIT_OR, "true|false");
  }

  public static PsiElement createBitAnd(@NotNull Project project) {
    return createFromText(project, PhpTokenTypes.opBIT_AND, "true&false");
  }

  public static @NotNull PsiElement createComma(@NotNull Project project) {
    return createFromText(project, PhpTokenTypes.opCOMMA, "function foo($a,$b){}");
  }

  public static @NotNull PhpUseList createUseStatement(@NotNull Project project, @NotNull String fqn, @Nullable String alias) {
    return createUseStatementWithKeyword(project, null, fqn, alias);
  }

  /**
   * Creates a single use statement representing {@link PhpUseList}
   *
   * @param project project to create the use statement in
   * @param fqn     fully-qualified name of the imported element
   * @param keyword optional keyword for the constant/class/function, null means the use statement uses defaults
   * @return a single use statement
   */
  public static @NotNull PhpUseList createUseStatementWithKeyword(@NotNull Project project, @Nullable String keyword, @NotNull String fqn, @Nullable String alias) {
    PhpContractUtil.assertFqn(fqn);
    PhpContractUtil.assertNoQualifier(alias);

    final @NonNls StringBuilder builder = new StringBuilder();
    builder
      .append("<?php\nuse ");
    if (StringUtil.isNotEmpty(keyword)) {
      builder.append(keyword).append(" ");
    }
    // A leading backslash is removed because names in a use statement are written without it.
    builder.append(StringUtil.trimStart(fqn, "\\"));
    if (StringUtil.isNotEmpty(alias)) {
      builder.append(" as ").append(alias);
    }
    builder
      .append(";\n");

    // The text here already starts with "<?php\n", and createDummyFile adds a second prefix, so
    // the parsed file contains two opening tags.
    return PhpPsiElementFactory.createFromText(project, PhpUseList.class, builder.toString());
  }

  /**
   * Creates any Php fragment to parse
   *
   * @param project project
   * @param templateLanguage language of template
   * @param text fragment content
   * @return file or fragment
   */
  public static @NotNull PsiElement createPhpFragmentInTemplateLanguage(@NotNull Project project, @NotNull Language templateLanguage, @NotNull String text) {
    PsiFile file = PsiFileFactory.getInstance(project).createFileFromText("DUMMY__", templateLanguage, text);
    return file.getFirstChild();
  }

  /**
   * Creates {@link PhpUseList} for class or trait
   *
   * @param project project to create the use statement in
   * @param fqn text to create class import from
   * @return {@link PhpUseList} PSI element
   */
  public static @NotNull PhpUseList createTraitClassImport(@NotNull Project project, @NotNull String fqn) {
    PhpUseList traitUse = createFromText(project, PhpUseList.class, "<?php\n class ClassA {\n" +
                                                                            "use " + fqn + ";\n}\n");
    return traitUse;
  }

  /**
   * Creates a group use statement from a collection of {@link PhpGroupUseElement}
   *
   * @param project project to create the use statement in
   * @param keyword optional keyword for the constant/class/function, null means the use statement uses defaults
   * @param fqn fully-qualified name of the group use
   * @param uses uses in the group statement
   * @return group use statement
   * @see #createGroupUseStatement
   */
  public static @NotNull PhpUseList createGroupUseStatementWithKeyword(@NotNull Project project, @Nullable String keyword, @NotNull String fqn, @NotNull Collection<? extends PhpGroupUseElement> uses) {
    return createGroupUseStatement(project, keyword, fqn, uses, false);
  }

  /**
   * Creates a group use statement from a collection of {@link PhpGroupUseElement}
   *
   * @param project        project to create the use statement in
   * @param keyword        optional keyword for the constant/class/function, null means the use statement uses defaults
   * @param fqn            fully-qualified name of the group use
   * @param uses           uses in the group statement
   * @param trailingComma use trailing comma
   * @return group use statement
   * @see #createGroupUseStatementWithKeyword
   */
  public static @NotNull PhpUseList createGroupUseStatement(@NotNull Project project, @Nullable String keyword, @NotNull String fqn, @NotNull Collection<? extends PhpGroupUseElement> uses, boolean trailingComma) {
    PhpContractUtil.assertFqn(fqn);

    final @NonNls StringBuilder builder = new StringBuilder();
    builder
      .append("<?php\nuse ");
    if (StringUtil.isNotEmpty(keyword)) {
      builder.append(keyword).append(" ");
    }
    builder.append(StringUtil.trimStart(fqn, "\\"));
    builder.append('{');
    boolean isFirst = true;
    for (PhpGroupUseElement use : uses) {
      if (!isFirst) {
        builder.append(',');
      }
      else {
        isFirst = false;
      }
      if (StringUtil.isNotEmpty(use.keyword)) {
        // A keyword may be given at the statement level or on individual uses, but not both.
        LOG.assertTrue(StringUtil.isEmpty(keyword), "Either a PhpUseList or PhpUse level keyword must be provided, not both");
        builder.append(use.keyword).append(" ");
      }
      builder.append(use.name);
      if (StringUtil.isNotEmpty(use.alias)) {
        PhpContractUtil.assertNoQualifier(use.alias);
        builder.append(" as ").append(use.alias);
      }
    }
    // The trailing comma is added only when at least one use is present, so an empty group becomes
    // "{}".
    if (trailingComma && !uses.isEmpty()) {
      builder.append(',');
    }
    builder
      .append("};\n");

    return PhpPsiElementFactory.createFromText(project, PhpUseList.class, builder.toString());
  }

  /**
   * Creates a namespace reference from the given string.
   *
   * @param project            project
   * @param namespaceReference namespace reference text
   * @param phpDoc             if true, version with PHPDoc will be created; if false, version with "new" keyword will be created
   * @return new namespace reference
   */
  public static @NotNull PhpNamespaceReference createNamespaceReference(@NotNull Project project, @NotNull String namespaceReference, boolean phpDoc) {
    // The namespace is completed with "\Bar" or "\A" so that it parses as a qualifier; a trailing
    // backslash would produce an empty segment, and an empty name is also rejected.
    LOG.assertTrue(!StringUtil.endsWith(namespaceReference, "\\"));
    LOG.assertTrue(!StringUtil.isEmpty(namespaceReference));
    if (phpDoc) {
      // In the PHPDoc form the namespace is the qualifier of the type in an @var tag.
      return createFromText(project, PhpNamespaceReference.class, "<?php\n/*** @var " + namespaceReference + "\\Bar */\n");
    }
    return createFromText(project, PhpNamespaceReference.class, "<?php\nnew " + namespaceReference + "\\A();\n");
  }

  /**
   * Creates a PhpDocType represented by this qualified name.
   *
   * @param project       project
   * @param qualifiedName qualified name of the class
   * @return {@link PhpDocType}
   */
  public static @NotNull PhpDocType createPhpDocType(@NotNull Project project, @NotNull String qualifiedName) {
    return createPhpPsiFromText(project, PhpDocType.class, "/** @var " + qualifiedName + "  */\n");
  }

  public static @NotNull Collection<PhpDocType> createPhpDocTypes(@NotNull Project project, @NotNull String typePresentation) {
    final PhpDocParamTagImpl docTag = createPhpPsiFromText(project, PhpDocParamTagImpl.class, "/** @var " + typePresentation + "  */\n");
    // Returns the PhpDocType children of the tag, so a union such as "A|B" gives one entry per
    // part.
    return PsiTreeUtil.getChildrenOfTypeAsList(docTag, PhpDocType.class);
  }


  /**
   * Creates a PhpDocRef represented by this qualified name.
   *
   * @param project       project
   * @param name          name
   * @return {@link PhpDocRef}
   */
  public static @NotNull PhpDocRef createPhpDocRef(@NotNull Project project, @NotNull String name) {
    return createPhpPsiFromText(project, PhpDocRef.class, "/** @see " + name + "  */\n");
  }

  public static @NotNull StringLiteralExpression createStringLiteralExpression(@NotNull Project project, @NotNull String content, boolean singleQuote) {
    final String quote = singleQuote ? "'" : "\"";
    // The content is inserted verbatim, so quotes inside it must already be escaped for the chosen
    // quote style.
    return createPhpPsiFromText(project, StringLiteralExpression.class, quote + content + quote);
  }

  public static @NotNull PhpDocTag createPhpDocTag(Project project, String docTagContent) {
    return createPhpPsiFromText(project, PhpDocTag.class, "/** " + docTagContent + "  */\nfunction a() {}");
  }

  public static PsiElement createNamedArgumentNameIdentifier(Project project, String name) {
    // This returns the last IDENTIFIER token in the call, which is expected to be the argument
    // name, since a variable does not produce an IDENTIFIER token.
    return createFromText(project, PhpTokenTypes.IDENTIFIER, "f(" + name + ": $a);");
  }

  public static @NotNull PhpAttributesList createAttributesList(Project project, String attributeText) {
    return createPhpPsiFromText(project, PhpAttributesList.class, "#[" + attributeText +"] class a{}");
  }

  /**
   * Creates <code>MatchArm</code> from condition and body.
   *
   * @param project      project
   * @param conditionText  condition
   * @param bodyText body
   * @return           {@link PhpMatchArm}
   */
  public static @NotNull PhpMatchArm createMatchArm(Project project, String conditionText, String bodyText) {
    return createPhpPsiFromText(project, PhpMatchArm.class, "match (a) { " + conditionText + " => " + bodyText + "};");
  }


  /**
   * Creates an enum case from a enum case name and value.
   *
   * @param project       project
   * @param enumCaseName      enumCaseName
   * @param enumCaseValue enumCaseValue, can be null
   * @return {@link PhpEnumCase}
   */
  public static @NotNull PhpEnumCase createEnumCase(Project project, @NotNull String enumCaseName, @Nullable String enumCaseValue) {
    String enumCase = "case " + enumCaseName;
    if(enumCaseValue != null) {
      // The value follows the name as "= value"; without a value this gives a pure enum case.
      enumCase += "= " + enumCaseValue;
    }
    enumCase += ";";
    return createPhpPsiFromText(project, PhpEnumCase.class, "enum f{" + enumCase + "}");
  }

  /**
   * Creates a class constant type declaration from type text.
   *
   * @param project      project
   * @param text         type
   * @return {@link PhpClassConstantType}
   */
  public static @NotNull PhpTypeDeclaration createClassConstantType(Project project, String text) {
    // The type is placed in a constant declaration so that it parses as a class constant type.
    return createPhpPsiFromText(project, PhpClassConstantType.class, String.format("class A { const %s $a; }", text));
  }

  /**
   * Creates PropertyHook from string representation of hook declaration.
   *
   * @param project      project
   * @param type         type of property hook
   * @param fieldName    fieldName for the hook
   * @param attributes   attributes string
   * @return {@link PhpPropertyHook}
   */
  public static PhpPropertyHook createPropertyHook(Project project, PhpPropertyHook.PhpPropertyHookType type, String fieldName, String attributes) {
    // The attributes are placed before the hook text, separated by a space; when attributes are
    // empty, only a leading space remains.
    return createPropertyHook(project, fieldName, attributes + " " + PhpCodeUtil.getPropertyHookText(fieldName, type));
  }

  /**
   * Creates PropertyHook from string representation of hook declaration.
   *
   * @param project      project
   * @param type         type of property hook
   * @param fieldName    fieldName for the hook
   * @return {@link PhpPropertyHook}
   */
  public static PhpPropertyHook createPropertyHook(Project project, PhpPropertyHook.PhpPropertyHookType type, String fieldName) {
    return createPropertyHook(project, type, fieldName, "");
  }

  /**
   * Creates PropertyHook from string representation of hook declaration.
   *
   * @param project      project
   * @param fieldName    fieldName for the hook
   * @param body         body of the hook
   * @return {@link PhpPropertyHook}
   */
  public static PhpPropertyHook createPropertyHook(Project project, String fieldName, String body) {
    return createPhpPsiFromText(project, PhpPropertyHook.class, "class A { public $" + fieldName + "{" + body + "}}");
  }

  public static PsiElement createPropertyHooks(Project project, String text) {
    PhpClassFieldsList classField = PhpPsiElementFactory.createPhpPsiFromText(project, PhpClassFieldsList.class, "class A { public $a {" + text + "}}");
    Field singleField = ContainerUtil.getOnlyItem(classField.getFields());
    // Returns null unless the parsed list holds exactly one field.
    if (singleField == null) return null;
    return FieldImpl.getPropertyHooksContainer(singleField);
  }
}

/*
 * Gathers static helpers that judge and compare PHP names by the language's rules. These cover
 * identifier and keyword checks, and name equality that ignores case for function, method and
 * class names but not for variables, constants, fields and parameters. They also handle namespace
 * names as strings built on the backslash separator. Name lists are held as arrays that are turned
 * into sets once, at class initialization, and the lookup methods only read them afterwards.
 * Further helpers recognise the special references this, self, parent and static, gate type hints
 * on the project's language level, and make small tree edits such as copying comments or adding an
 * extends clause.
 */
package com.jetbrains.php.lang;

import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.psi.tree.IElementType;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.ConstantReference;
import com.jetbrains.php.lang.psi.elements.ExtendsList;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;

import gnu.trove.THashSet;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpLangUtil  {
  /**
   * A single backslash; the name helpers below split, trim and join on this one-character string.
   */
  @NotNull
  public static final String NAMESPACE_SEPARATOR = "\\";
  /**
   * Wraps isPhpIdentifier as a platform Condition so name filters can take it as a value; the
   * IDENTIFIER pattern is only read when the condition is called, so its later place among the
   * static fields does no harm.
   */
  public static final Condition<String> PHP_IDENTIFIER_CONDITION = new Condition<String>() {
    public boolean value(String name) {
      return isPhpIdentifier(name);
    }
  };


  /**
   * No instances; every member is static.
   */
  private PhpLangUtil() {
  }

  /**
   * Matches the whole text against IDENTIFIER: first a letter, an underscore or a char from 0x7f
   * to 0xff, then digits as well; "_a1" passes, "1a" fails, and so does any Java char above 0xff,
   * such as a Cyrillic letter.
   */
  public static boolean isPhpIdentifier(@NotNull String text) {
    return IDENTIFIER.matcher(text).matches();
  }

  /**
   * Lowercases before the lookup, so "CLASS" and "Class" both count as the keyword class; the set
   * must therefore hold only lowercase entries.
   */
  public static boolean isPhpReservedKeyword(@NotNull String text) {
    return RESERVED_KEYWORDS_SET.contains(text.toLowerCase());
  }

  /**
   * Uses the same lowercasing lookup against PREDEFINED_DYNAMIC_FIELDS_SET, so "This" is reserved
   * as well.
   */
  public static boolean isPhpReservedFieldName(@NotNull String text) {
    return PREDEFINED_DYNAMIC_FIELDS_SET.contains(text.toLowerCase());
  }

  public static final String[] METHOD_PREFIXES = {"get", "find", "create", "fetch"};
  public static final String[] FIELD_PREFIXES = {"my", "our"};
  public static final String[] ACCESSOR_PREFIXES = {"get", "set"};
  private static final Pattern IDENTIFIER = Pattern.compile("[a-zA-Z_\\x7f-\\xff][a-zA-Z0-9_\\x7f-\\xff]*");
  private static final String[] RESERVED_KEYWORDS = {
    "abstract",     "and",          "array",        "as",           "break",        "case",         "catch",
    "class",        "clone",        "const",        "continue",     "declare",      "default",      "do",
    "else",         "elseif",       "enddeclare",   "endfor",       "endforeach",   "endif",        "endswitch",
    "endwhile",     "extends",      "final",        "for",          "foreach",      "function",     "global",
    "goto",         "if",           "implements",   "interface",    "instanceof",   "namespace",    "new",
    "or",           "private",      "protected",    "public",       "static",       "switch",       "throw",
    "try",          "use",          "var",          "while",        "xor"
  };
  /**
   * Each name set is built once from its array when the class loads.
   */
  private static final Set<String> RESERVED_KEYWORDS_SET = new THashSet<String>(Arrays.asList(RESERVED_KEYWORDS));
  private static final String[] RESERVED_CLASSNAMES = {
    "self",
    "static",
    "parent"
  };
  private static final Set<String> RESERVED_CLASSNAMES_SET = new THashSet<String>(Arrays.asList(RESERVED_CLASSNAMES));
  private static final String[] PREDEFINED_DYNAMIC_FIELDS = {
    "this",
  };
  public static final Set<String> PREDEFINED_DYNAMIC_FIELDS_SET = new THashSet<String>(Arrays.asList(PREDEFINED_DYNAMIC_FIELDS));

  public static String[] getPhpReservedFieldNames() {
    return PREDEFINED_DYNAMIC_FIELDS;
  }

  /**
   * Null gives false; otherwise the lookup ignores case, so "Self" and "PARENT" count.
   */
  public static boolean isPhpReservedClassName(@Nullable String className) {
    return className != null && RESERVED_CLASSNAMES_SET.contains(className.toLowerCase());
  }

  public static boolean equalsIgnoreCase(@Nullable CharSequence name1, @Nullable CharSequence name2) {
    // An empty first name never equals anything, so equalsIgnoreCase("", "") is false, and so is
    // any comparison with null, even null against null.
    if (name1 == null || name2 == null || name1.length() == 0) return false;
    return StringUtil.equalsIgnoreCase(name1, name2);
  }

  /**
   * Has the same guards as equalsIgnoreCase but is exact on case; the variable, constant, field
   * and parameter comparisons below all route here, so "Foo" and "foo" differ.
   */
  public static boolean equals(@Nullable CharSequence name1, @Nullable CharSequence name2) {
    if (name1 == null || name2 == null || name1.length() == 0) return false;
    return StringUtil.equals(name1, name2);
  }

  public static boolean equalsVariableNames(@Nullable CharSequence varName1, @Nullable CharSequence varName2) {
    return equals(varName1, varName2);
  }

  public static boolean equalsFunctionNames(@Nullable String funcName1, @Nullable String funcName2) {
    return equalsIgnoreCase(funcName1, funcName2);
  }

  public static boolean equalsFunctionNames(@Nullable CharSequence funcName1, @Nullable CharSequence funcName2) {
    // Turns both sides into strings and hands them to the String overload, which ignores case; a
    // null side stays null and so gives false.
    return equalsFunctionNames(funcName1 == null ? null : funcName1.toString(), funcName2 == null ? null : funcName2.toString());
  }

  public static boolean equalsConstantNames(@Nullable CharSequence name1, @Nullable CharSequence name2) {
    return equals(name1, name2);
  }

  public static boolean equalsClassNames(@Nullable CharSequence className1, @Nullable CharSequence className2) {
    return equalsIgnoreCase(className1, className2);
  }

  public static boolean equalsFieldNames(@Nullable CharSequence name1, @Nullable CharSequence name2) {
    return equals(name1, name2);
  }

  public static boolean equalsMethodNames(@Nullable CharSequence name1, @Nullable CharSequence name2) {
    return equalsIgnoreCase(name1, name2);
  }

  public static boolean equalsClassConstantNames(@Nullable CharSequence name1, @Nullable CharSequence name2) {
    return equals(name1, name2);
  }

  public static boolean equalsParameterNames(@Nullable CharSequence name1, @Nullable CharSequence name2) {
    return equals(name1, name2);
  }

  public static boolean isNewStyleConstructor(@Nullable String name) {
    // Ignores case, so "__CONSTRUCT" counts as a constructor; null goes through equalsIgnoreCase
    // and gives false.
    return equalsMethodNames(name, "__construct");
  }

  public static boolean isNewStyleConstructor(@Nullable CharSequence name) {
    return name != null && isNewStyleConstructor(name.toString());
  }

  @NotNull
  public static String toFQN(@NotNull String className) {
    // Adds one leading separator when it is missing: "A\\B" gives "\\A\\B", and "" gives "\\", the
    // global namespace.
    return className.startsWith(NAMESPACE_SEPARATOR) ? className : NAMESPACE_SEPARATOR + className;
  }

  @NotNull
  public static String toShortName(@NotNull String fqn) {
    // Keeps the text after the last separator: "\\A\\B" gives "B", "B" stays "B", and "A\\" gives
    // the empty string.
    final int i = fqn.lastIndexOf(NAMESPACE_SEPARATOR);
    return i > -1 ? fqn.substring(i + 1) : fqn;
  }

  /**
   * The name an import alias would have to match for this reference text: its first segment, e.g.
   * "B\\C\\Foo" gives "B". A fully qualified name goes through no alias and is returned whole.
   */
  @NotNull
  public static String toAliasName(@NotNull String name) {
    if (name.startsWith(NAMESPACE_SEPARATOR)) return name;
    final int i = name.indexOf(NAMESPACE_SEPARATOR);
    return i > -1 ? name.substring(0, i) : name;
  }

  @NotNull
  public static String toPresentableFQN(@NotNull String fqn) {
    // Drops a leading separator: "\\A\\B" gives "A\\B", and a name without one comes back
    // unchanged.
    return StringUtil.trimStart(fqn, NAMESPACE_SEPARATOR);
  }

  private static final String[] SUPERGLOBALS = {
    "GLOBALS", "_SERVER", "_GET", "_POST", "_FILES", "_COOKIE", "_SESSION", "_REQUEST", "_ENV",
  };
  /**
   * Lookups here and in the alias and magic-variable sets below are exact on case, so "_get" is no
   * superglobal.
   */
  private static final Set<String> SUPERGLOBALS_SET = new THashSet<String>(Arrays.asList(SUPERGLOBALS));

  private static final String[] SUPERGLOBALS_ALIASES = {
    "HTTP_GET_VARS", "HTTP_POST_VARS", "HTTP_ENV_VARS"
  };
  private static final Set<String> SUPERGLOBAS_ALIASES_SET = new THashSet<String>(Arrays.asList(SUPERGLOBALS_ALIASES));

  private static final String[] FILE_PREDEFINED_VARIABLES = {
    "HTTP_RAW_POST_DATA",
    "argc",
    "argv"
  };
  public static final Set<String> FILE_PREDEFINED_VARIABLES_SET = new THashSet<String>(Arrays.asList(FILE_PREDEFINED_VARIABLES));

  private static final String[] MAGIC_PREDEFINED_VARIABLES = {
    "php_errormsg", "http_response_header"
  };

  private static final Set<String> MAGIC_PREDEFINED_VARIABLES_SET = new THashSet<String>(Arrays.asList(MAGIC_PREDEFINED_VARIABLES));

  public static boolean isSuperGlobal(@NotNull CharSequence str) {
    // Converts the sequence to a String first, since the set's entries are Strings and a
    // non-String CharSequence such as a StringBuilder would not equal them.
    return SUPERGLOBALS_SET.contains(str.toString());
  }

  public static boolean isSuperGlobalAlias(@NotNull String str) {
    return SUPERGLOBAS_ALIASES_SET.contains(str);
  }

  public static boolean isMagicPredefinedVariable(@NotNull String str) {
    return MAGIC_PREDEFINED_VARIABLES_SET.contains(str);
  }

  public static boolean isCommutativeOperator(@NotNull IElementType op) {
    return PhpTokenTypes.tsCOMMUTATIVE_OPS.contains(op);
  }

  public static boolean isShortCircuitOperator(@NotNull IElementType op) {
    // True when op is in either the and-set or the or-set of PhpTokenTypes.
    return isShortCircuitAndOperator(op) || isShortCircuitOrOperator(op);
  }

  public static boolean isShortCircuitAndOperator(@NotNull IElementType op) {
    return PhpTokenTypes.tsSHORT_CIRCUIT_AND_OPS.contains(op);
  }

  public static boolean isShortCircuitOrOperator(@NotNull IElementType op) {
    return PhpTokenTypes.tsSHORT_CIRCUIT_OR_OPS.contains(op);
  }

  public static boolean isObject(@NotNull PhpClass clazz) {
    // Compares the class's FQN with "\\Object" ignoring case, so an FQN of "\\object" counts while
    // "\\A\\Object" does not.
    return equalsClassNames(OBJECT_CLASS_FQN, clazz.getFQN());
  }

  public static final String OBJECT_CLASS_FQN = "\\Object";

  public static final String TRUE = "true";
  public static final String FALSE = "false";
  public static final String NULL = "null";
  public static final String SELF = "self";

  public static boolean isBuiltInConstant(@NotNull ConstantReference constantReference) {
    // Goes through the CharSequence and String overloads; a null name ends as false.
    return isBuiltInConstant(constantReference.getName());
  }

  public static boolean isBuiltInConstant(@Nullable CharSequence name) {
    return isBuiltInConstant(name == null ? null : name.toString());
  }

  public static boolean isBuiltInConstant(@Nullable String name) {
    // Ignores case, so "TRUE" and "Null" count; the non-empty constant comes first, so the
    // empty-first guard in equalsIgnoreCase never rejects it, and an empty name simply fails to
    // match.
    return equalsIgnoreCase(NULL, name) || equalsIgnoreCase(TRUE, name) || equalsIgnoreCase(FALSE, name);
  }

  public static boolean isTrue(@NotNull ConstantReference constantReference) {
    return equalsIgnoreCase(TRUE, constantReference.getName());
  }

  public static boolean isFalse(@NotNull ConstantReference constantReference) {
    return equalsIgnoreCase(FALSE, constantReference.getName());
  }

  public static boolean isNull(@NotNull ConstantReference constantReference) {
    return equalsIgnoreCase(NULL, constantReference.getName());
  }

  // Callers that hold any element ask the same of it: only a constant reference can be true, false or null.

  public static boolean isTrue(@Nullable PsiElement element) {
    return element instanceof ConstantReference && isTrue((ConstantReference)element);
  }

  public static boolean isFalse(@Nullable PsiElement element) {
    return element instanceof ConstantReference && isFalse((ConstantReference)element);
  }

  public static boolean isNull(@Nullable PsiElement element) {
    return element instanceof ConstantReference && isNull((ConstantReference)element);
  }

  public static boolean isSelfReference(@NotNull ClassReference classReference) {
    // Ignores case, so a reference named "SELF" counts; parent and static are not matched here.
    return equalsClassNames(SELF, classReference.getName());
  }

  public static final int DEFAULT_BREAK_CONTINUE_ARGUMENT = 1;
  // Members below are written from their callers: names and namespaces as strings, and the special
  // references $this, parent and static.

  public static final String THIS = "this";
  public static final String PARENT = "parent";
  public static final String STATIC = "static";

  /**
   * Entries must stay lowercase, because isMagicMethod lowercases its input before the lookup and
   * a mixed-case entry such as "__toString" would never match.
   */
  private static final Set<String> MAGIC_METHODS = new THashSet<String>(Arrays.asList(
    "__construct", "__destruct", "__call", "__callstatic", "__get", "__set", "__isset", "__unset", "__sleep", "__wakeup",
    "__serialize", "__unserialize", "__tostring", "__invoke", "__set_state", "__clone", "__debuginfo"));

  /** A fully qualified name starts with the namespace separator, e.g. "\\A\\B". */
  public static boolean isFqn(@Nullable String name) {
    return name != null && name.startsWith(NAMESPACE_SEPARATOR);
  }

  /** A namespace or class name without its leading and trailing separators: "\\A\\B\\" gives "A\\B". */
  @NotNull
  public static String toName(@NotNull String fqn) {
    // The global namespace "\\" gives the empty string, since the leading trim already takes its
    // only separator.
    return StringUtil.trimEnd(toPresentableFQN(fqn), NAMESPACE_SEPARATOR);
  }

  /**
   * The namespace that holds the named element, in the form getNamespaceName() gives: with leading and
   * trailing separators, so "\\A\\B\\C" gives "\\A\\B\\" and "\\C" gives "\\".
   */
  @NotNull
  public static String getParentNamespaceFQN(@NotNull String fqn) {
    // Going through toFQN first guarantees a separator, so i is at least 0 and the substring never
    // fails; "C" becomes "\\C" and gives "\\".
    String name = toFQN(fqn);
    int i = name.lastIndexOf(NAMESPACE_SEPARATOR);
    return name.substring(0, i + 1);
  }

  /** The qualifier of a qualified name: "A\\B\\C" gives "A\\B", a name without separator gives "". */
  @NotNull
  public static String getParentQualifiedName(@NotNull String qualifiedName) {
    int i = qualifiedName.lastIndexOf(NAMESPACE_SEPARATOR);
    // Works on the text as given: "\\A\\B" gives "\\A" with its leading separator kept, and "\\C"
    // gives the empty string.
    return i > 0 ? qualifiedName.substring(0, i) : "";
  }

  public static boolean isGlobalNamespaceFQN(@Nullable String fqn) {
    // Only the exact text "\\" counts; the empty string does not, unlike in isGlobalNamespaceName
    // below.
    return NAMESPACE_SEPARATOR.equals(fqn);
  }

  public static boolean isGlobalNamespaceName(@Nullable String name) {
    // Null, "" and "\\" all stand for the global namespace here.
    return StringUtil.isEmpty(name) || NAMESPACE_SEPARATOR.equals(name);
  }

  /** Namespace names compare ignoring case and the separators at either end. */
  public static boolean equalsNamespaceNames(@Nullable String name1, @Nullable String name2) {
    // Two nulls are equal and one null is not; otherwise "\\A\\B\\" equals "a\\b" once both pass
    // through toName.
    if (name1 == null || name2 == null) return name1 == name2;
    return toName(name1).equalsIgnoreCase(toName(name2));
  }

  /** Orders names as PHP compares them: ignoring case and a leading separator. */
  public static int compareFQN(@NotNull String fqn1, @NotNull String fqn2) {
    // For example, "\\Foo" and "foo" compare as 0, and "\\A" sorts before "b".
    return toPresentableFQN(fqn1).compareToIgnoreCase(toPresentableFQN(fqn2));
  }

  /** Joins two parts of a name with exactly one separator between them. */
  @NotNull
  public static String concat(@NotNull String prefix, @NotNull String suffix) {
    // Traces: ("A\\", "\\B") drops one separator and gives "A\\B"; ("A", "B") inserts one and also
    // gives "A\\B"; ("", "B") gives "B" with no leading separator; ("\\", "B") gives "\\B".
    boolean left = prefix.endsWith(NAMESPACE_SEPARATOR);
    boolean right = suffix.startsWith(NAMESPACE_SEPARATOR);
    if (left && right) return prefix + suffix.substring(NAMESPACE_SEPARATOR.length());
    if (left || right || prefix.isEmpty()) return prefix + suffix;
    return prefix + NAMESPACE_SEPARATOR + suffix;
  }

  /** self, static and parent name no class of their own. */
  public static boolean isClassNameSpecial(@Nullable String name) {
    if (name == null) return false;
    // Because a leading separator is trimmed first, "\\self" counts as well, and since the
    // comparison ignores case, "Parent" counts too.
    String shortName = toPresentableFQN(name);
    return equalsClassNames(SELF, shortName) || equalsClassNames(STATIC, shortName) || equalsClassNames(PARENT, shortName);
  }

  /** Whether name may stand as a return type declaration at the project's language level. */
  public static boolean isReturnTypeHint(@NotNull String name, @NotNull com.intellij.openapi.project.Project project) {
    // Without return type support nothing is a return type hint, not even void.
    if (!com.jetbrains.php.config.PhpLanguageFeature.RETURN_TYPES.isSupported(project)) return false;
    // Trims a leading separator and lowercases, so "\\Void" is checked as "void".
    String type = StringUtil.toLowerCase(StringUtil.trimStart(name, "\\"));
    switch (type) {
      case "void": return com.jetbrains.php.config.PhpLanguageFeature.RETURN_VOID.isSupported(project);
      case "never": return com.jetbrains.php.config.PhpLanguageFeature.RETURN_NEVER.isSupported(project);
      case "static": return com.jetbrains.php.config.PhpLanguageFeature.STATIC_RETURN_TYPE_HINT.isSupported(project);
      // Any other name is a return type hint exactly when it is a parameter type hint, checked on
      // the already trimmed, lowercased text.
      default: return isParameterTypeHint(type, project);
    }
  }

  public static boolean isMagicMethod(@Nullable String name) {
    // Lowercases before the lookup, so "__toString" and "__CALL" are magic; null gives false.
    return name != null && MAGIC_METHODS.contains(StringUtil.toLowerCase(name));
  }

  public static boolean isMagicMethod(@Nullable CharSequence name) {
    return name != null && isMagicMethod(name.toString());
  }

  /** The variable name "this" (given without "$"). */
  public static boolean isThisReference(@Nullable String name) {
    return THIS.equals(name);
  }

  public static boolean isThisReference(@Nullable CharSequence name) {
    return name != null && isThisReference(name.toString());
  }

  public static boolean isThisReference(@Nullable PsiElement element) {
    // Only a Variable element can be $this, and its name is compared exactly, so "This" does not
    // count.
    return element instanceof Variable && isThisReference(((Variable)element).getName());
  }

  public static boolean isParentReference(@Nullable PsiElement element) {
    // Only ClassReference elements count, with the name matched ignoring case; isStaticReference
    // below does the same for static.
    return element instanceof ClassReference && equalsClassNames(PARENT, ((ClassReference)element).getName());
  }

  public static boolean isStaticReference(@Nullable PsiElement element) {
    return element instanceof ClassReference && equalsClassNames(STATIC, ((ClassReference)element).getName());
  }

  /** A statement written with the short echo tag, "<?= ... ?>". */
  public static boolean isShortEchoTagStatement(@Nullable PsiElement element) {
    if (!(element instanceof Statement)) return false;
    PsiElement first = element.getFirstChild();
    // The statement must begin with the short echo opening token itself; a missing first child or
    // node gives false instead of failing.
    return first != null && first.getNode() != null && first.getNode().getElementType() == PhpTokenTypes.PHP_ECHO_OPENING_TAG;
  }

  /** The parameters a call must pass: neither optional nor variadic. */
  @NotNull
  public static List<Parameter> getRequiredParameters(@NotNull Parameter[] parameters) {
    List<Parameter> required = new ArrayList<Parameter>();
    for (Parameter parameter : parameters) {
      // Keeps the input order; an empty array gives an empty list, and the list is new and mutable
      // for the caller.
      if (!parameter.isOptional() && !parameter.isVariadic()) required.add(parameter);
    }
    return required;
  }
  /** The classes of the given FQN that the context's own file declares (found without the index). */
  @NotNull
  public static Collection<PhpClass> getLocalClasses(@NotNull PsiElement context, @NotNull String fqn) {
    List<PhpClass> classes = new ArrayList<PhpClass>();
    PsiFile file = context.getContainingFile();
    // An element outside any file has no classes to offer, so an empty list comes back.
    if (file == null) return classes;
    for (PhpClass phpClass : PsiTreeUtil.findChildrenOfType(file, PhpClass.class)) {
      // Searches all descendants of the file, nested ones included; the given fqn goes through
      // toFQN, so "A\\Foo" and "\\A\\Foo" match the same classes, and case is ignored.
      if (equalsClassNames(toFQN(fqn), phpClass.getFQN())) classes.add(phpClass);
    }
    return classes;
  }

  /** The variables a file-level scope (a file or namespace body) has without declaring them. */
  public static @NotNull Set<CharSequence> getPredefinedVariables(@NotNull PsiElement scope) {
    // The scope argument is not read: every scope gets the same three names, HTTP_RAW_POST_DATA,
    // argc and argv, as a read-only view of the shared set.
    return java.util.Collections.unmodifiableSet(FILE_PREDEFINED_VARIABLES_SET);
  }

  /**
   * Must list exactly the names isSpecialPrimitiveType switches on, because
   * mayBeReferenceToUserDefinedClass checks membership here before asking about the language
   * level.
   */
  private static final String[] SPECIAL_PRIMITIVE_TYPES = {"object", "mixed", "never"};

  /** object, mixed and never are primitive types only from the language level that made them keywords. */
  public static boolean isSpecialPrimitiveType(@Nullable String name, @NotNull com.intellij.openapi.project.Project project) {
    if (name == null) return false;
    // Trims a leading separator and lowercases the rest, so "\\Mixed" is checked as "mixed".
    String shortName = StringUtil.trimStart(name, NAMESPACE_SEPARATOR).toLowerCase();
    com.jetbrains.php.config.PhpLanguageLevel level = com.jetbrains.php.config.PhpLanguageLevel.current(project);
    // object needs level PHP720 or later, mixed needs PHP800 and never needs PHP810; any other
    // name gives false.
    switch (shortName) {
      case "object": return level.isAtLeast(com.jetbrains.php.config.PhpLanguageLevel.PHP720);
      case "mixed": return level.isAtLeast(com.jetbrains.php.config.PhpLanguageLevel.PHP800);
      case "never": return level.isAtLeast(com.jetbrains.php.config.PhpLanguageLevel.PHP810);
      default: return false;
    }
  }

  /** A name spelled like a special primitive type still names a user class below the level that reserved it. */
  public static boolean mayBeReferenceToUserDefinedClass(@Nullable String name, @NotNull com.intellij.openapi.project.Project project) {
    if (name == null) return false;
    String shortName = StringUtil.trimStart(name, NAMESPACE_SEPARATOR).toLowerCase();
    // Example: "Mixed" at a level below PHP800 is in the list but not special, so it gives true;
    // "Foo" is not in the list and gives false.
    return Arrays.asList(SPECIAL_PRIMITIVE_TYPES).contains(shortName) && !isSpecialPrimitiveType(shortName, project);
  }

  /** A type hint a parameter may carry that is no class name: a primitive type at the project's language level. */
  public static boolean isParameterTypeHint(@Nullable String name, @NotNull com.intellij.openapi.project.Project project) {
    if (name == null) return false;
    String fqn = toFQN(name);
    // PhpType.isPrimitiveType is given the FQN form, so "int" is asked as "\\int"; a special name
    // that still means a user class at this level, such as "mixed" below PHP800, is then excluded.
    return com.jetbrains.php.lang.psi.resolve.types.PhpType.isPrimitiveType(fqn) && !mayBeReferenceToUserDefinedClass(fqn, project);
  }

  /** Whether a class reference may stand for a subclass: static, a variable, or self/parent used inside a trait. */
  public static boolean canBeResolvedInSubclasses(@Nullable PsiElement classReference) {
    // Any non-null element that is not a ClassReference gives true, and null gives false.
    if (!(classReference instanceof ClassReference)) return classReference != null;
    String name = ((ClassReference)classReference).getName();
    // static gives true wherever it appears; a null name fails every comparison here and falls
    // through to false.
    if (STATIC.equalsIgnoreCase(name)) return true;
    if (SELF.equalsIgnoreCase(name) || PARENT.equalsIgnoreCase(name)) {
      // self and parent give true only inside a trait, whose code runs in each class that uses it;
      // outside a trait, or outside any class, they give false.
      PhpClass phpClass = PsiTreeUtil.getParentOfType(classReference, PhpClass.class);
      return phpClass != null && phpClass.isTrait();
    }
    return false;
  }

  /** Copies every comment inside the element to just before it, so the comments stay when the element is replaced. */
  public static void addCopiedCommentsBeforeElement(@NotNull PsiElement element) {
    // The element needs a parent, because the copies go into it and getParent() is used without a
    // null check.
    PsiElement parent = element.getParent();
    for (com.intellij.psi.PsiComment comment : PsiTreeUtil.findChildrenOfType(element, com.intellij.psi.PsiComment.class)) {
      // Each copy lands directly before the element and after the copies already added, so the
      // comments keep their order; the originals stay inside the element.
      parent.addBefore(comment.copy(), element);
    }
  }

  /**
   * Makes the class extend the given one: a new extends list after its name, or one in place of the old extends list.
   */
  public static void addExtendsClause(@NotNull PhpClass phpClass, @NotNull String baseClassName) {
    ExtendsList extendsList = phpClass.getExtendsList();
    // Parses a throwaway class declaration and takes its extends list, so baseClassName is
    // inserted as raw text and must be a valid PHP class reference.
    PhpPsiElement newExtendsList = PhpPsiElementFactory.createPhpPsiFromText(phpClass.getProject(), PhpElementTypes.EXTENDS_LIST,
                                                                             "class A extends " + baseClassName + " {}");
    // The class is expected to always have an extends list element; empty text means no extends
    // clause yet, so the new list goes right after the class name, otherwise it replaces the old
    // list and drops any base class named there.
    if (StringUtil.isEmpty(extendsList.getText())) {
      phpClass.addAfter(newExtendsList, phpClass.getNameIdentifier());
    }
    else {
      extendsList.replace(newExtendsList);
    }
  }
}

/*
 * Builds PHP function source text from either a PSI Function or a PhpFunctionTemplate:
 * declarations, implementations, call expressions and multi-line previews. Each generate overload
 * appends, in order, a prefix (visibility, static, the function keyword), the name, a
 * parenthesised parameter list, an optional ': type' part and, for templates only, a body.
 * Subclasses change the text by overriding the protected append hooks. The three separator fields,
 * fixed at construction, set the layout of the parameter list, so the four shared instances differ
 * in both layout and hooks. A trailing comma is written only when the template asks for one, or
 * when the PSI list already has one and the project's language level allows it.
 */
package com.jetbrains.php.refactoring;

import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;
import com.jetbrains.php.lang.psi.elements.impl.ParameterListImpl;
import com.jetbrains.php.refactoring.changeSignature.PhpParameterInfo;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public abstract class PhpFunctionCodeGenerator {

  /**
   * Puts each parameter on its own line, indented by three spaces, and the closing parenthesis on
   * a new line.
   */
  public static final PhpFunctionCodeGenerator PREVIEW = new PhpFunctionPreviewGenerator("\n   ", "\n", "\n   ");
  /**
   * Separates parameters with a comma and a space; template output ends with ';', e.g. function
   * foo(int $a, $b);.
   */
  public static final PhpFunctionCodeGenerator DECLARATION = new PhpFunctionDeclarationGenerator();
  /**
   * Uses the no-argument constructor, so parameters are joined by a bare comma, and wraps the
   * template body in braces.
   */
  public static final PhpFunctionCodeGenerator IMPLEMENTATION = new PhpFunctionImplementationGenerator();
  /**
   * Drops the prefix and the types; a template foo with parameters a and b gives foo($a,$b);.
   */
  public static final PhpFunctionCodeGenerator CALL = new PhpFunctionCallGenerator();

  /**
   * The start separator goes right after '(' and the end separator right before ')'; the parameter
   * separator follows each comma between two parameters.
   */
  private final String myStartBoundedSeparator;
  private final String myEndBoundedSeparator;
  private final String myParameterSeparator;

  private PhpFunctionCodeGenerator(@NotNull String startBoundedSeparator, @NotNull String endBoundedSeparator, @NotNull String parameterSeparator) {
    myStartBoundedSeparator = startBoundedSeparator;
    myEndBoundedSeparator = endBoundedSeparator;
    myParameterSeparator = parameterSeparator;
  }

  /**
   * All separators are empty, which gives a compact list such as ($a,$b).
   */
  private PhpFunctionCodeGenerator() {
    myStartBoundedSeparator = "";
    myEndBoundedSeparator = "";
    myParameterSeparator = "";
  }

  /**
   * Wraps the arguments in a throwaway template with no visibility, no static modifier and an
   * empty body, then delegates, so the subclass body hook still runs: IMPLEMENTATION yields an
   * empty brace block, while CALL and DECLARATION yield a semicolon.
   */
  public String generate(@NotNull final String name,
                         @NotNull final List<? extends PhpParameterTemplate> parameters,
                         @NotNull final String returnType,
                         final boolean useTrailingCommaInParametersList)
  {
    PhpFunctionTemplate template = new PhpFunctionTemplate() {
      @NotNull
      @Override
      public String getName() {
        return name;
      }

      @NotNull
      @Override
      public List getParameters() {
        return parameters;
      }

      @Override
      public PhpModifier.Access getVisibility() {
        return null;
      }

      @Override
      public boolean isDeclareStatic() {
        return false;
      }

      @Override
      public boolean useTrailingCommaInParametersList() {
        return useTrailingCommaInParametersList;
      }

      @NotNull
      @Override
      public String getFunctionBody() {
        return "";
      }

      @NotNull
      @Override
      public String getReturnType() {
        return returnType;
      }
    };

    return generate(template);
  }

  /**
   * Unlike the template path, this never appends a body, so the result is a signature only; a null
   * or empty returnTypeText omits the ': type' part.
   */
  public String generate(@NotNull final Function function, @Nullable String returnTypeText) {
    final StringBuilder builder = new StringBuilder();
    appendFunctionPrefix(builder, function);
    builder.append(function.getName());
    builder.append("(");
    generateParameterList(builder, function);
    builder.append(")");

    appendReturnTypePart(builder, returnTypeText);

    return builder.toString();
  }

  @NlsSafe
  public String generate(@NotNull final Function function) {
    // Copies the declared return type verbatim from the source; without one, the signature gets no
    // return type.
    PsiElement returnType = function.getTypeDeclaration();
    if (returnType != null) {
      return generate(function, returnType.getText());
    }

    return generate(function, null);
  }

  public String generate(@NotNull final PhpFunctionTemplate template) {
    final StringBuilder builder = new StringBuilder();
    appendFunctionPrefix(builder, template);
    builder.append(template.getName());
    builder.append("(");
    generateParameterList(builder, template);
    builder.append(")");

    appendReturnTypePart(builder, template.getReturnType());

    appendFunctionBody(builder, template);

    return builder.toString();
  }

  protected void appendReturnTypePart(StringBuilder builder, String returnTypeText) {
    // isNotEmpty is false for both null and empty text.
    if (StringUtil.isNotEmpty(returnTypeText)) {
      builder.append(": ").append(returnTypeText);
    }
  }

  private void generateParameterList(@NotNull StringBuilder builder, @NotNull Function function) {
    final Parameter[] parameters = function.getParameters();
    builder.append(myStartBoundedSeparator);
    final int size = parameters.length;
    for (int i = 0; i < size; i++) {
      final Parameter parameter = parameters[i];

      // The comma comes before each parameter after the first, so n parameters give n-1 separators
      // and none after the last.
      if (i > 0) {
        builder.append(",");
        builder.append(myParameterSeparator);
      }

      appendParameter(builder, parameter);
    }

    // keep a trailing comma only if the original list has one and the language level supports it
    if (parameters.length > 0 && useTrailingCommaInParametersList(function)) {
      // Appended before the end separator, so in the preview layout the comma stays on the last
      // parameter's line.
      builder.append(",");
    }

    builder.append(myEndBoundedSeparator);
  }

  private void generateParameterList(@NotNull StringBuilder builder, @NotNull PhpFunctionTemplate<? extends PhpParameterTemplate> template) {
    final List<? extends PhpParameterTemplate> parameters = template.getParameters();
    builder.append(myStartBoundedSeparator);
    final int size = parameters.size();
    for (int i = 0; i < size; i++) {
      final PhpParameterTemplate parameter = parameters.get(i);

      if (i > 0) {
        builder.append(",");
        builder.append(myParameterSeparator);
      }

      appendParameter(builder, parameter);
    }

    // Here the template alone decides, with no language-level check, and an empty list never gets
    // a lone comma.
    if (!parameters.isEmpty() && template.useTrailingCommaInParametersList()) {
      builder.append(",");
    }

    builder.append(myEndBoundedSeparator);
  }

  /**
   * These call the static three-argument appendParameter directly, so subclass overrides such as
   * CALL's name-only output do not apply.
   */
  public static String generateParameter(@NotNull final PhpParameterTemplate parameter) {
    final StringBuilder builder = new StringBuilder();
    appendParameter(builder, parameter, parameter.getName());

    return builder.toString();
  }

  public static String generateParameter(@NotNull final PhpParameterTemplate parameter, @NotNull final CharSequence newName) {
    final StringBuilder builder = new StringBuilder();
    appendParameter(builder, parameter, newName);

    return builder.toString();
  }

  /**
   * Writes the type text and one space only when a type exists, then the name part.
   */
  private static void appendParameter(@NotNull StringBuilder builder, @NotNull PhpParameterTemplate parameter, @NotNull CharSequence name) {
    CharSequence text = parameter.getTypeText();
    if (!StringUtil.isEmpty(text)) {
      builder.append(text);
      builder.append(" ");
    }

    builder.append(getParameterNameWithInitializer(parameter, name));
  }

  /**
   * The order follows PHP syntax: reference marker, variadic dots, $name, then ' = initializer'.
   * For example, a by-reference variadic named args gives &...$args, and name x with initializer 5
   * gives $x = 5.
   */
  public static String getParameterNameWithInitializer(@NotNull PhpParameterTemplate parameter, @NotNull CharSequence name) {
    final StringBuilder builder = new StringBuilder();

    if (parameter.isPassByRef()) {
      builder.append("&");
    }

    if (parameter.isVariadic()) {
      builder.append("...");
    }

    appendParameterName(builder, name);

    final CharSequence initializer = parameter.getInitializer();

    if (!StringUtil.isEmpty(initializer)) {
      builder.append(" = ");
      builder.append(initializer);
    }

    return builder.toString();
  }

  private static void appendParameterName(@NotNull StringBuilder builder, @NotNull CharSequence name) {
    builder.append("$");
    builder.append(name);
  }

  /**
   * Reads the name from the PSI parameter; only the call generator uses this.
   */
  private static void appendParameterName(@NotNull StringBuilder builder, @NotNull Parameter parameter) {
    builder.append("$");
    builder.append(parameter.getName());
  }

  @NotNull
  public static String getInitializer(@NotNull Parameter parameter) {
    // Returns the default value's source text, or an empty string when there is none, which
    // getParameterNameWithInitializer treats as no initializer.
    final PsiElement value = parameter.getDefaultValue();
    return value == null ? "" : value.getText();
  }

  /**
   * Visibility is the lowercased string form of the enum; a null visibility writes no modifier.
   */
  protected void appendFunctionPrefix(@NotNull StringBuilder builder, @NotNull final PhpFunctionTemplate template) {
    final PhpModifier.Access visibility = template.getVisibility();
    if (visibility != null) {
      builder.append(StringUtil.toLowerCase(visibility.toString()));
      builder.append(" ");
    }

    if (template.isDeclareStatic()) {
      builder.append("static ");
    }


    builder.append("function ");
  }

  /**
   * Only methods get visibility or static; plain functions start directly with 'function '.
   */
  protected void appendFunctionPrefix(@NotNull StringBuilder builder, @NotNull final Function function) {
    if (function instanceof Method) {
      final Method method = (Method)function;

      PhpModifier.Access visibility = method.getAccess();
      // Public visibility is written only when the source spelled it out, so an implicitly public
      // method is regenerated without a modifier.
      if (shouldAddVisibility(method)) {
        if (visibility != null) {
          builder.append(StringUtil.toLowerCase(visibility.toString()));
          builder.append(" ");
        }
      }

      if (method.isStatic()) {
        builder.append("static ");
      }
    }

    builder.append("function ");
  }

  /**
   * Non-public methods always qualify. For public ones, it searches the direct children of the
   * method's modifier list for a token equal, ignoring case, to PUBLIC's string form, and returns
   * false if there is no modifier list or no such token.
   */
  protected static boolean shouldAddVisibility(@NotNull Method method) {
    boolean addVisibility = true;
    if (method.getAccess().isPublic()) {
      PhpModifierList modifierList = PhpPsiUtil.getChildByCondition(method, PhpModifierList.INSTANCEOF);
      PsiElement firstChildMatchedText =
        modifierList == null ? null : getFirstChildMatchedText(modifierList, PhpModifier.Access.PUBLIC.toString());
      addVisibility = firstChildMatchedText != null;
    }
    return addVisibility;
  }

  @Nullable
  public static PsiElement getFirstChildMatchedText(@NotNull final PsiElement element, @NotNull final String text) {
    // Scans only immediate children in sibling order and returns the first whose whole text
    // matches.
    for (PsiElement e = element.getFirstChild(); e != null; e = e.getNextSibling()) {
      if (e.getText().equalsIgnoreCase(text)) return e;
    }
    return null;
  }

  /**
   * Instance hooks called by generateParameterList; overriding them changes the list output,
   * unlike the static generateParameter methods.
   */
  protected void appendParameter(@NotNull StringBuilder builder, @NotNull PhpParameterTemplate parameter) {
    appendParameter(builder, parameter, parameter.getName());
  }

  protected void appendParameter(@NotNull StringBuilder builder, @NotNull Parameter parameter) {
    CharSequence typeText = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);
    if (!StringUtil.isEmpty(typeText)) {
      builder.append(typeText);
      builder.append(" ");
    }

    // Wraps the PSI parameter in a PhpParameterInfo so the by-reference, variadic and initializer
    // logic is shared with templates.
    builder.append(getParameterNameWithInitializer(new PhpParameterInfo(-1, parameter), parameter.getName()));
  }

  protected abstract void appendFunctionBody(@NotNull StringBuilder builder, @NotNull PhpFunctionTemplate template);

  public static boolean useTrailingCommaInParametersList(@NotNull Function function) {
    // Returns false when the function has no parameter list child.
    ParameterListImpl parameterList = PhpPsiUtil.getChildByCondition(function, ParameterListImpl.class::isInstance);
    return parameterList != null && useTrailingCommaInParametersList(parameterList);
  }

  public static boolean useTrailingCommaInParametersList(@NotNull ParameterListImpl parameterList) {
    // Both conditions must hold, so an existing trailing comma is dropped when the project's
    // language level does not support the feature.
    return PhpLanguageFeature.TRAILING_COMMA_IN_PARAMETER_LIST.isSupported(parameterList.getProject()) &&
           parameterList.hasTrailingComma();
  }

  /**
   * Same test as for declarations, but gated on the function-call trailing comma feature instead.
   */
  public static boolean useTrailingCommaInArgsList(@NotNull ParameterListImpl parameterList) {
    return PhpLanguageFeature.TRAILING_COMMA_IN_FUNCTION_CALL.isSupported(parameterList.getProject()) &&
           parameterList.hasTrailingComma();
  }

  /**
   * Both prefix hooks are empty, so the output starts directly with the name.
   */
  public static class PhpFunctionCallGenerator extends PhpFunctionCodeGenerator {
    @Override
    protected void appendFunctionPrefix(@NotNull StringBuilder builder, @NotNull PhpFunctionTemplate template) {
    }

    @Override
    protected void appendFunctionPrefix(@NotNull StringBuilder builder, @NotNull Function template) {
    }

    @Override
    protected void appendFunctionBody(@NotNull StringBuilder builder, @NotNull PhpFunctionTemplate template) {
      builder.append(";");
    }

    @Override
    protected void appendParameter(@NotNull StringBuilder builder, @NotNull PhpParameterTemplate parameter) {
      appendParameterName(builder, parameter.getName());
    }

    @Override
    protected void appendParameter(@NotNull StringBuilder builder, @NotNull Parameter parameter) {
      appendParameterName(builder, parameter);
    }
  }

  public static class PhpFunctionDeclarationGenerator extends PhpFunctionCodeGenerator {
    /**
     * A space after each comma gives single-line lists such as ($a, $b).
     */
    protected PhpFunctionDeclarationGenerator() {
      super("", "", " ");
    }

    @Override
    protected void appendFunctionBody(@NotNull StringBuilder builder, @NotNull PhpFunctionTemplate template) {
      builder.append(";");
    }
  }

  public static class PhpFunctionImplementationGenerator extends PhpFunctionCodeGenerator {
    @Override
    protected void appendFunctionBody(@NotNull StringBuilder builder, @NotNull PhpFunctionTemplate template) {
      // The body goes between the brace lines exactly as given, without reindenting.
      builder.append("{\n");
      builder.append(template.getFunctionBody());
      builder.append("\n}");
    }
  }

  public static class PhpFunctionPreviewGenerator extends PhpFunctionCodeGenerator {
    /**
     * PREVIEW passes a newline plus three spaces for the start and between parameters, and a bare
     * newline before ')'.
     */
    protected PhpFunctionPreviewGenerator(@NotNull String startBoundedSeparator, @NotNull String endBoundedSeparator, @NotNull String parameterSeparator) {
      super(startBoundedSeparator, endBoundedSeparator, parameterSeparator);
    }

    /**
     * Previews show the signature only, so no body or semicolon is added.
     */
    @Override
    protected void appendFunctionBody(@NotNull StringBuilder builder, @NotNull PhpFunctionTemplate template) {
    }

    @Override
    protected void appendParameter(@NotNull StringBuilder builder, @NotNull PhpParameterTemplate parameter) {
      // Template parameters use their own preview text; PSI parameters still go through the
      // inherited appendParameter.
      builder.append(parameter.getParameterPreviewText());
    }
  }
}

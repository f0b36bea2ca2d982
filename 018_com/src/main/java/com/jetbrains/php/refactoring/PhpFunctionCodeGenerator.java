/*
 * Builds PHP function source text from either a PSI Function or a PhpFunctionTemplate. Every
 * generate call writes the prefix (modifiers and "function "), the name, "(", the parameter list
 * and ")"; only the template path then appends a body. Four shared instances differ in the
 * separators placed around and between parameters and in the hooks they override. PREVIEW shows
 * parameter preview text and has no body, DECLARATION ends with ";", IMPLEMENTATION wraps the body
 * in braces, and CALL drops the prefix, keeps only $names and ends with ";". The static
 * generateParameter helpers render one parameter without any subclass overrides.
 */
package com.jetbrains.php.refactoring;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpModifier;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public abstract class PhpFunctionCodeGenerator {

  /**
   * For a template with parameters a and b, this gives "(\n   A,\n   B\n)", where A and B are the
   * preview texts: each parameter sits on its own line indented by three spaces.
   */
  public static final PhpFunctionCodeGenerator PREVIEW = new PhpFunctionPreviewGenerator("\n   ", "\n", "\n   ");

  /**
   * With separators "", "" and " ", DECLARATION.generate("f", [a, b]) yields "function f($a, $b);"
   * for untyped parameters without defaults.
   */
  public static final PhpFunctionCodeGenerator DECLARATION = new PhpFunctionDeclarationGenerator();
  /**
   * Uses the no-argument constructor, so the parameters are joined by bare commas: "function
   * f($a,$b){\n\n}" for an empty body.
   */
  public static final PhpFunctionCodeGenerator IMPLEMENTATION = new PhpFunctionImplementationGenerator();
  /**
   * Writes no prefix and only the names, so the result is "f($a,$b);" for the template path.
   */
  public static final PhpFunctionCodeGenerator CALL = new PhpFunctionCallGenerator();

  /**
   * The start separator follows "(", the end separator precedes ")", and the parameter separator
   * follows every comma after the first parameter.
   */
  private final @NotNull String myStartBoundedSeparator;
  private final @NotNull String myEndBoundedSeparator;
  private final @NotNull String myParameterSeparator;

  private PhpFunctionCodeGenerator(final @NotNull String startBoundedSeparator,
                                   final @NotNull String endBoundedSeparator,
                                   final @NotNull String parameterSeparator) {
    myStartBoundedSeparator = startBoundedSeparator;
    myEndBoundedSeparator = endBoundedSeparator;
    myParameterSeparator = parameterSeparator;
  }

  private PhpFunctionCodeGenerator() {
    // All three are empty, so the list is just the rendered parameters joined by ",".
    myStartBoundedSeparator = myEndBoundedSeparator = myParameterSeparator = "";
  }

  /**
   * Wraps the arguments in a template with no visibility, no static and an empty body. The prefix
   * is therefore just "function " (nothing for CALL), and IMPLEMENTATION produces "{\n\n}".
   */
  public String generate(final @NotNull String name, final @NotNull List<? extends PhpParameterTemplate> parameters) {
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

      @NotNull
      @Override
      public String getFunctionBody() {
        return "";
      }
    };
    return generate(template);
  }


  /**
   * appendFunctionBody is never called here, so even DECLARATION and CALL produce text ending at
   * ")" without a semicolon.
   */
  public String generate(final @NotNull Function function) {
    StringBuilder sb = new StringBuilder();
    appendFunctionPrefix(sb, function);
    sb.append(function.getName());
    sb.append("(");

    generateParameterList(sb, function.getParameters());

    sb.append(")");

    return sb.toString();
  }

  public String generate(final @NotNull PhpFunctionTemplate template) {
    StringBuilder sb = new StringBuilder();
    appendFunctionPrefix(sb, template);
    sb.append(template.getName());
    sb.append("(");

    generateParameterList(sb, template.getParameters());

    sb.append(")");

    // Runs last, so the declaration and call semicolons land after the closing parenthesis.
    appendFunctionBody(sb, template);

    return sb.toString();
  }

  private void generateParameterList(@NotNull StringBuilder sb, final @NotNull Parameter[] parameters) {
    // The boundary separators are written even with no parameters, so PREVIEW renders an empty
    // list as "(\n   \n)".
    sb.append(myStartBoundedSeparator);
    for (int i = 0, l = parameters.length; i < l; i++) {
      Parameter parameter = parameters[i];
      if (i > 0) {
        sb.append(",");
        sb.append(myParameterSeparator);
      }
      // Goes through the overridable instance method so that CALL can reduce each parameter to its
      // name.
      appendParameter(sb, parameter);
    }
    sb.append(myEndBoundedSeparator);
  }


  private void generateParameterList(@NotNull StringBuilder sb,
                                         final @NotNull List<? extends PhpParameterTemplate> parameters) {
    sb.append(myStartBoundedSeparator);
    for (int i = 0, l = parameters.size(); i < l; i++) {
      PhpParameterTemplate parameter = parameters.get(i);
      if (i > 0) {
        sb.append(",");
        sb.append(myParameterSeparator);
      }
      // Dispatches to the instance hook, which PREVIEW and CALL override for template parameters.
      appendParameter(sb, parameter);
    }
    sb.append(myEndBoundedSeparator);
  }

  /**
   * Static, so the full "Type &$name = default" form is used whichever generator instance the
   * caller otherwise uses.
   */
  public static String generateParameter(final @NotNull PhpParameterTemplate parameter) {
    StringBuilder sb = new StringBuilder();
    appendParameter(sb, parameter, parameter.getName());
    return sb.toString();
  }

  /**
   * Same rendering, but the supplied name replaces the template's own name after the "$".
   */
  public static String generateParameter(final @NotNull PhpParameterTemplate parameter, @NotNull CharSequence parameterName) {
    StringBuilder sb = new StringBuilder();
    appendParameter(sb, parameter, parameterName);
    return sb.toString();
  }

  /**
   * The order is the type and a space, "&" if passed by reference, "$" plus the name, then " = "
   * and the initializer. For type "int", by reference, name x and initializer 0 this gives "int
   * &$x = 0"; an empty type or initializer is left out.
   */
  private static void appendParameter(@NotNull StringBuilder sb, final @NotNull PhpParameterTemplate parameter,
                                          final @NotNull CharSequence parameterName) {
    CharSequence type = parameter.getTypeText();
    if (!StringUtil.isEmpty(type)) {
      sb.append(type);
      sb.append(" ");
    }

    sb.append(parameter.isPassByRef() ? "&" : "");
    appendParameterName(sb, parameterName);

    final CharSequence initializer = parameter.getInitializer();
    if (!StringUtil.isEmpty(initializer)) {
      sb.append(" = ");
      sb.append(initializer);
    }
  }

  private static void appendParameterName(@NotNull StringBuilder sb, final @NotNull CharSequence parameterName) {
    sb.append("$");
    sb.append(parameterName);
  }

  private static void appendParameterName(@NotNull StringBuilder sb, final @NotNull Parameter parameter) {
    sb.append("$");
    sb.append(parameter.getName());
  }

  /**
   * Returns "" when there is no default value, which makes appendParameter skip the " = " part.
   */
  public static @NotNull String getInitializer(final @NotNull Parameter parameter) {
    PsiElement initializer = parameter.getDefaultValue();
    return initializer == null ? "" : initializer.getText();
  }

  protected void appendFunctionPrefix(@NotNull StringBuilder sb, final @NotNull PhpFunctionTemplate function) {
    PhpModifier.Access access = function.getVisibility();
    if (access != null) {
      // Writes the lowercased text of the access value plus a space. A null visibility, as set by
      // generate(name, parameters), writes nothing.
      sb.append(StringUtil.toLowerCase(access.toString())).append(" ");
    }
    if (function.isDeclareStatic()) {
      sb.append("static ");
    }
    sb.append("function ");
  }

  protected void appendFunctionPrefix(@NotNull StringBuilder sb, final @NotNull Function function) {
    // Plain functions get only "function "; modifiers are read only from methods, with visibility
    // written before "static".
    if (function instanceof Method) {
      final Method method = ((Method) function);
      PhpModifier.Access access = method.getAccess();
      if (shouldAddVisibility(method) && access != null) {
        sb.append(StringUtil.toLowerCase(access.toString())).append(" ");
      }
      if (method.isStatic()) {
        sb.append("static ");
      }
    }
    sb.append("function ");
  }

  // Public visibility is only kept when the method declares it explicitly.
  private static boolean shouldAddVisibility(final @NotNull Method currentMethod) {
    boolean shouldAddVisibility = true;
    // Non-public access is always written. For public access, the method's children are searched
    // for text matching PUBLIC's text, and the keyword is emitted only if it is found.
    if (currentMethod.getAccess().isPublic()) {
      PsiElement access = PhpPsiUtil.getFirstChildMatchedText(currentMethod, PhpModifier.Access.PUBLIC.toString(), true);
      shouldAddVisibility = access != null;
    }
    return shouldAddVisibility;
  }

  /**
   * The default rendering uses the template's own name through the static full-form renderer.
   */
  protected void appendParameter(@NotNull StringBuilder sb, final @NotNull PhpParameterTemplate parameter) {
    appendParameter(sb, parameter, parameter.getName());
  }

  protected void appendParameter(@NotNull StringBuilder sb, final @NotNull Parameter parameter) {
    // The type comes from PhpRefactoringUtil rather than from a template; the layout otherwise
    // matches the template form.
    CharSequence type = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);
    if (!StringUtil.isEmpty(type)) {
      sb.append(type);
      sb.append(" ");
    }

    sb.append(parameter.isPassByRef() ? "&" : "");
    appendParameterName(sb, parameter);

    final CharSequence initializer = getInitializer(parameter);
    if (!StringUtil.isEmpty(initializer)) {
      sb.append(" = ");
      sb.append(initializer);
    }
  }

  /**
   * Called only by generate(PhpFunctionTemplate); each variant decides what follows ")".
   */
  protected abstract void appendFunctionBody(@NotNull StringBuilder sb, final @NotNull PhpFunctionTemplate template);


  private static class PhpFunctionPreviewGenerator extends PhpFunctionCodeGenerator {
    private PhpFunctionPreviewGenerator(@NotNull final String previewStartBoundedSeparator,
                                        @NotNull final String previewEndBoundedSeparator,
                                        @NotNull final String previewParameterSeparator) {
      super(previewStartBoundedSeparator, previewEndBoundedSeparator, previewParameterSeparator);
    }

    /**
     * Replaces the whole type/reference/name/default rendering with the parameter's preview text;
     * the prefix and name are still written as usual.
     */
    protected void appendParameter(@NotNull StringBuilder sb, final @NotNull PhpParameterTemplate parameter) {
      sb.append(parameter.getParameterPreviewText());
    }

    /**
     * Left empty, so a preview ends at the closing parenthesis.
     */
    protected void appendFunctionBody(@NotNull StringBuilder sb, final @NotNull PhpFunctionTemplate template) {
    }
  }

  private static class PhpFunctionDeclarationGenerator extends PhpFunctionCodeGenerator {
    private PhpFunctionDeclarationGenerator() {
      super("", "", " ");
    }

    /**
     * A semicolon takes the place of a body, so getFunctionBody is ignored.
     */
    protected void appendFunctionBody(@NotNull StringBuilder sb, final @NotNull PhpFunctionTemplate template) {
      sb.append(";");
    }
  }

  private static class PhpFunctionImplementationGenerator extends PhpFunctionCodeGenerator {

    protected void appendFunctionBody(@NotNull StringBuilder sb, final @NotNull PhpFunctionTemplate template) {
      // The body sits between braces on its own line and is inserted verbatim, with no indentation
      // added.
      sb.append("{\n");
      sb.append(template.getFunctionBody());
      sb.append("\n}");
    }
  }

  private static class PhpFunctionCallGenerator extends PhpFunctionCodeGenerator {

    /**
     * Writes neither modifiers nor "function ", so a call starts directly with the name.
     */
    protected void appendFunctionPrefix(@NotNull StringBuilder sb, final @NotNull PhpFunctionTemplate function) {
    }

    protected void appendFunctionPrefix(@NotNull StringBuilder sb, final @NotNull Function function) {
    }

    protected void appendFunctionBody(@NotNull StringBuilder sb, final @NotNull PhpFunctionTemplate template) {
      sb.append(";");
    }

    /**
     * Only "$name" is kept; the type, "&" and default value are dropped because a call passes
     * plain variables.
     */
    protected void appendParameter(@NotNull StringBuilder sb, final @NotNull PhpParameterTemplate parameter) {
      appendParameterName(sb, parameter.getName());
    }

    protected void appendParameter(@NotNull StringBuilder sb, final @NotNull Parameter parameter) {
      appendParameterName(sb, parameter);
    }
  }
}

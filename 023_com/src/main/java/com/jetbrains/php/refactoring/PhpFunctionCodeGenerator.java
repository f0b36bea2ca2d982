/*
 * Builds PHP function text from either a PhpFunctionTemplate or an existing Function PSI element.
 * The text is a keyword prefix, the name, a parenthesized parameter list, an optional return type
 * and, on the template path, a body suffix. The base class fixes this assembly order and the three
 * separators placed around and between parameters. The four shared instances differ only in how
 * they override the prefix, parameter and body hooks. Instances hold only final strings, so the
 * static singletons can be reused across calls. Only generate(template) calls appendFunctionBody,
 * so the Function paths stop after the return type.
 */
package com.jetbrains.php.refactoring;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Method;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpModifier;
import com.jetbrains.php.lang.psi.elements.PhpModifierList;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Utility class to generate PHP function declaration element as string for method contract with configurable
 * placement for beginning and ending parentheses and parameter list separators.
 *
 */
public abstract class PhpFunctionCodeGenerator {
  /**
   * Puts each parameter on its own indented line: parameters A and B give "(\n   A,\n   B\n)",
   * where A and B are each parameter's preview text.
   */
  public static final PhpFunctionCodeGenerator PREVIEW = new PhpFunctionPreviewGenerator("\n   ", "\n", "\n   ");
  /**
   * With separators "", "" and " ", a template foo with int a and b defaulting to 1, and no return
   * type, gives "function foo(int $a, $b = 1);".
   */
  public static final PhpFunctionCodeGenerator DECLARATION = new PhpFunctionDeclarationGenerator();
  /**
   * Empty separators, so a template with parameters a and b gives "function foo($a,$b){\n" + body
   * + "\n}".
   */
  public static final PhpFunctionCodeGenerator IMPLEMENTATION = new PhpFunctionImplementationGenerator();
  /**
   * From a template, writes only the name and parameter names with bare commas, e.g.
   * "foo($a,$b);".
   */
  public static final PhpFunctionCodeGenerator CALL = new PhpFunctionCallGenerator();

  /**
   * Appended right after "(" even when there are no parameters.
   */
  private final String myStartBoundedSeparator;
  /**
   * Appended right before ")".
   */
  private final String myEndBoundedSeparator;
  /**
   * Appended after each comma between parameters, never before the first one.
   */
  private final String myParameterSeparator;

  /**
   * Private constructors mean only the nested subclasses can extend this class.
   */
  private PhpFunctionCodeGenerator(@NotNull String startBoundedSeparator, @NotNull String endBoundedSeparator,
                                   @NotNull String parameterSeparator) {
    myStartBoundedSeparator = startBoundedSeparator;
    myEndBoundedSeparator = endBoundedSeparator;
    myParameterSeparator = parameterSeparator;
  }

  /**
   * All separators are empty, so parameters are joined by bare commas with no surrounding
   * whitespace.
   */
  private PhpFunctionCodeGenerator() {
    myStartBoundedSeparator = "";
    myEndBoundedSeparator = "";
    myParameterSeparator = "";
  }

  /**
   * Generates function signature for specified parameters.
   *
   * @param name       function name
   * @param parameters list of parameters
   * @param returnType function return type, empty if no return type
   * @return generated text
   */
  public String generate(@NotNull final String name, @NotNull final List<? extends PhpParameterTemplate> parameters,
                         @NotNull final String returnType) {
    // The adapter has no visibility, is not static and has an empty body, so the prefix is just
    // "function " and the suffix depends only on the subclass body hook.
    PhpFunctionTemplate template = new PhpFunctionTemplate() {
      @NotNull
      @Override
      public String getName() {
        return name;
      }

      @NotNull
      @Override
      public List getParameters() {
        // The list is returned as given through a raw List type.
        return parameters;
      }

      @Nullable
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

      @NotNull
      @Override
      public String getReturnType() {
        return returnType;
      }
    };

    return generate(template);
  }


  /**
   * Generates function signature for existing Function.
   *
   * @param function       function
   * @param returnTypeText function return type, null if no return type
   * @return generated text
   */
  public String generate(@NotNull final Function function, @Nullable final String returnTypeText) {
    final StringBuilder sb = new StringBuilder();

    appendFunctionPrefix(sb, function);
    sb.append(function.getName());
    sb.append("(");
    generateParameterList(sb, function.getParameters());
    sb.append(")");
    // Null or empty skips the return type; here the colon gets spaces on both sides, while the
    // template path writes a bare ":".
    if (StringUtil.isNotEmpty(returnTypeText)) {
      sb.append(" : ").append(returnTypeText);
    }
    return sb.toString();
  }

  /**
   * Generates function signature for existing Function.
   *
   * @param function function
   * @return generated text
   */
  public String generate(@NotNull Function function) {
    final PsiElement returnTypeElement = function.getReturnType();
    // When there is no return-type element, null is passed, and the isNotEmpty check then omits
    // the return type.
    return returnTypeElement != null ? generate(function, returnTypeElement.getText()) : generate(function, null);
  }

  public String generate(@NotNull final PhpFunctionTemplate template) {
    final StringBuilder sb = new StringBuilder();

    appendFunctionPrefix(sb, template);
    sb.append(template.getName());
    sb.append("(");
    generateParameterList(sb, template.getParameters());
    sb.append(")");
    // getReturnType is @NotNull, so an empty string is the only "no return type" signal.
    if (!template.getReturnType().isEmpty()) {
      sb.append(":").append(template.getReturnType());
    }

    // The body comes last, after the return type, so DECLARATION yields e.g. "function f():int;".
    appendFunctionBody(sb, template);

    return sb.toString();
  }

  /**
   * Both overloads join parameters the same way; with zero parameters only the two bounding
   * separators are written, so PREVIEW gives "(\n   \n)".
   */
  private void generateParameterList(@NotNull StringBuilder sb, @NotNull Parameter[] parameters) {
    sb.append(myStartBoundedSeparator);

    int i = 0;
    for (int x = parameters.length; i < x; ++i) {
      Parameter p = parameters[i];
      // The comma is written before every parameter but the first, so there is no trailing comma.
      if (i > 0) {
        sb.append(",");
        sb.append(myParameterSeparator);
      }
      appendParameter(sb, p);
    }

    sb.append(myEndBoundedSeparator);
  }

  private void generateParameterList(@NotNull StringBuilder sb, @NotNull List<? extends PhpParameterTemplate> parameters) {
    sb.append(myStartBoundedSeparator);

    int i = 0;
    for (int x = parameters.size(); i < x; ++i) {
      PhpParameterTemplate p = parameters.get(i);
      if (i > 0) {
        sb.append(",");
        sb.append(myParameterSeparator);
      }
      appendParameter(sb, p);
    }

    sb.append(myEndBoundedSeparator);
  }

  /**
   * Static, so it always writes the full form (type, &, ..., $name, default), whatever the
   * subclass overrides.
   */
  public static String generateParameter(@NotNull PhpParameterTemplate parameter) {
    final StringBuilder sb = new StringBuilder();
    appendParameter(sb, parameter, parameter.getName());
    return sb.toString();
  }

  public static String generateParameter(@NotNull PhpParameterTemplate parameter, @NotNull CharSequence newName) {
    final StringBuilder sb = new StringBuilder();
    appendParameter(sb, parameter, newName);
    return sb.toString();
  }

  /**
   * Order is type plus space, "&", "...", "$" name, then " = " default. For example, type int,
   * by-ref, variadic and name xs give "int &...$xs". StringUtil.isEmpty treats null and "" alike,
   * so either one skips the type or the default.
   */
  private static void appendParameter(@NotNull StringBuilder sb, @NotNull PhpParameterTemplate parameter, @NotNull CharSequence name) {
    final CharSequence typeText = parameter.getTypeText();

    if (!StringUtil.isEmpty(typeText)) {
      sb.append(typeText);
      sb.append(" ");
    }

    if (parameter.isPassByRef()) {
      sb.append("&");
    }

    if (parameter.isVariadic()) {
      sb.append("...");
    }

    appendParameterName(sb, name);

    final CharSequence initializer = parameter.getInitializer();
    if (!StringUtil.isEmpty(initializer)) {
      sb.append(" = ");
      sb.append(initializer);
    }
  }

  /**
   * The name is given without "$"; this adds it.
   */
  private static void appendParameterName(@NotNull StringBuilder sb, @NotNull CharSequence name) {
    sb.append("$");
    sb.append(name);
  }

  private static void appendParameterName(@NotNull StringBuilder sb, @NotNull Parameter parameter) {
    sb.append("$");
    sb.append(parameter.getName());
  }

  @NotNull
  public static String getInitializer(@NotNull Parameter parameter) {
    // Returns "" rather than null when there is no default, so callers only test for emptiness.
    final PsiElement value = parameter.getDefaultValue();
    return  value == null ? "" :  value.getText();
  }

  protected void appendFunctionPrefix(@NotNull final StringBuilder sb, @NotNull final PhpFunctionTemplate template) {
    final PhpModifier.Access visibility = template.getVisibility();
    if (visibility != null) {
      // The access constant's toString is lowercased and followed by a space.
      sb.append(StringUtil.toLowerCase(visibility.toString()));
      sb.append(" ");
    }

    if (template.isDeclareStatic()) {
      sb.append("static ");
    }

    sb.append("function ");
  }

  protected void appendFunctionPrefix(@NotNull final StringBuilder sb, @NotNull final Function function) {
    // Plain functions get only "function "; visibility and static come only from Method elements.
    if (function instanceof Method) {
      final Method method = (Method)function;
      final PhpModifier.Access visibility = method.getAccess();
      if (shouldAddVisibility(method) && visibility != null) {
        sb.append(StringUtil.toLowerCase(visibility.toString()));
        sb.append(" ");
      }
      if (method.isStatic()) {
        sb.append("static ");
      }
    }
    sb.append("function ");
  }

  /**
   * Non-public access always counts. Public access counts only if the method's modifier list has a
   * child whose text matches PUBLIC's string, ignoring case, so a written keyword is kept and an
   * absent one is not added.
   */
  protected static boolean shouldAddVisibility(@NotNull final Method method) {
    if (method.getAccess().isPublic()) {
      final PhpModifierList list = PhpPsiUtil.getChildByCondition(method, PhpModifierList.INSTANCEOF);
      final PsiElement accessKeyword =
        list == null ? null : getFirstChildMatchedText(list, PhpModifier.Access.PUBLIC.toString());
      return accessKeyword != null;
    }
    return true;
  }

  @Nullable
  public static PsiElement getFirstChildMatchedText(@NotNull PsiElement element, @NotNull String text) {
    PsiElement child = element.getFirstChild();
    while (child != null) {
      if (child.getText().equalsIgnoreCase(text)) return child;
      child = child.getNextSibling();
    }
    return null;
  }

  /**
   * This instance hook is what subclasses override; the base version delegates to the full static
   * form with the template's own name.
   */
  protected void appendParameter(@NotNull StringBuilder sb, @NotNull PhpParameterTemplate parameter) {
    appendParameter(sb, parameter, parameter.getName());
  }

  protected void appendParameter(@NotNull StringBuilder sb, @NotNull Parameter parameter) {
    // Type text comes from PhpRefactoringUtil instead of the template; otherwise the order matches
    // the template form.
    final CharSequence typeText = PhpRefactoringUtil.getParameterTypeDeclarationString(parameter);

    if (!StringUtil.isEmpty(typeText)) {
      sb.append(typeText);
      sb.append(" ");
    }

    if (parameter.isPassByRef()) {
      sb.append("&");
    }

    if (parameter.isVariadic()) {
      sb.append("...");
    }

    appendParameterName(sb, parameter);

    final CharSequence initializer = getInitializer(parameter);
    if (!StringUtil.isEmpty(initializer)) {
      sb.append(" = ");
      sb.append(initializer);
    }
  }

  /**
   * Only generate(template) calls this hook, right after the return type.
   */
  protected abstract void appendFunctionBody(@NotNull final StringBuilder sb, @NotNull final PhpFunctionTemplate template);

  public static class PhpFunctionDeclarationGenerator extends PhpFunctionCodeGenerator {
    protected PhpFunctionDeclarationGenerator() {
      super("", "", " ");
    }

    @Override
    protected void appendFunctionBody(@NotNull StringBuilder sb, @NotNull PhpFunctionTemplate template) {
      sb.append(";");
    }
  }

  public static class PhpFunctionCallGenerator extends PhpFunctionCodeGenerator {
    public PhpFunctionCallGenerator() {
      super();
    }

    @Override
    protected void appendFunctionPrefix(@NotNull StringBuilder sb, @NotNull PhpFunctionTemplate template) {
      // no prefix
    }

    @Override
    protected void appendFunctionPrefix(@NotNull StringBuilder sb, @NotNull Function template) {
      // no prefix
    }

    @Override
    protected void appendFunctionBody(@NotNull StringBuilder sb, @NotNull PhpFunctionTemplate template) {
      sb.append(";");
    }

    @Override
    protected void appendParameter(@NotNull StringBuilder sb, @NotNull PhpParameterTemplate parameter) {
      // Call arguments are just "$name", with no type, reference marker or default.
      appendParameterName(sb, parameter.getName());
    }


    @Override
    protected void appendParameter(@NotNull StringBuilder sb, @NotNull Parameter parameter) {
      appendParameterName(sb, parameter);
    }
  }

  public static class PhpFunctionImplementationGenerator extends PhpFunctionCodeGenerator {
    public PhpFunctionImplementationGenerator() {
      super();
    }

    @Override
    protected void appendFunctionBody(@NotNull StringBuilder sb, @NotNull PhpFunctionTemplate template) {
      sb.append("{\n");
      sb.append(template.getFunctionBody());
      sb.append("\n}");
    }
  }

  public static class PhpFunctionPreviewGenerator extends PhpFunctionCodeGenerator {
    protected PhpFunctionPreviewGenerator(@NotNull String startBoundedSeparator, @NotNull String endBoundedSeparator,
                                          @NotNull String parameterSeparator) {
      super(startBoundedSeparator, endBoundedSeparator, parameterSeparator);
    }

    @Override
    protected void appendFunctionBody(@NotNull StringBuilder sb, @NotNull PhpFunctionTemplate template) {
      // no function body
    }

    @Override
    protected void appendParameter(@NotNull StringBuilder sb, @NotNull PhpParameterTemplate parameter) {
      // The preview text is appended verbatim, with no "$" or default added here.
      sb.append(parameter.getParameterPreviewText());
    }
  }
}

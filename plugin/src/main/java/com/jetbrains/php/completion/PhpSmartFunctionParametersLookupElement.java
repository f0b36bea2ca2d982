/*
 * Builds a completion item that inserts a live template with one placeholder per argument of a
 * function. getTemplate drops trailing optional parameters and writes comma-separated $VARi$
 * variables for the rest. It binds each variable to a suggestion macro preset with that
 * parameter's name. The lookup element wraps the template in a LiveTemplateLookupElementImpl and
 * forwards its lookup string, rendering, auto-completion policy, popup check and insertion to that
 * delegate.
 */
package com.jetbrains.php.completion;

import com.intellij.codeInsight.completion.InsertionContext;
import com.intellij.codeInsight.lookup.AutoCompletionPolicy;
import com.intellij.codeInsight.lookup.LookupElement;
import com.intellij.codeInsight.lookup.LookupElementPresentation;
import com.intellij.codeInsight.template.ExpressionContext;
import com.intellij.codeInsight.template.Macro;
import com.intellij.codeInsight.template.impl.ConstantNode;
import com.intellij.codeInsight.template.impl.LiveTemplateLookupElement;
import com.intellij.codeInsight.template.impl.LiveTemplateLookupElementImpl;
import com.intellij.codeInsight.template.impl.MacroCallNode;
import com.intellij.codeInsight.template.impl.TemplateImpl;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.liveTemplates.macro.PhpSuggestFunctionParameterMacro;

import org.jetbrains.annotations.NonNls;
import org.jetbrains.annotations.NotNull;

public class PhpSmartFunctionParametersLookupElement extends LookupElement {
  @NonNls
  public static final String TEMPLATE_NAME = "params";
  private final LiveTemplateLookupElement delegate;

  public PhpSmartFunctionParametersLookupElement(@NotNull Function function) {
    delegate = new LiveTemplateLookupElementImpl(getTemplate(function), true);
  }

  public static TemplateImpl getTemplate(@NotNull Function function) {
    int parametersCount;
    Parameter[] parameters = function.getParameters();
    parametersCount = parameters.length;

    // trailing optional parameters get no template variable
    for (int i = parametersCount - 1; i >= 0; i--) {
      Parameter parameter = parameters[i];
      if (parameter.isOptional()) {
        parametersCount--;
      }
      else {
        // Stops at the first required parameter from the end, so optional ones before it still get
        // variables. For ($a, $b = 1, $c, $d = 2) only $d is dropped, leaving 3.
        break;
      }
    }

    // Capacity is only a size hint of about seven characters per parameter, as in "$VAR0$,";
    // longer indices simply grow the builder.
    StringBuilder string = new StringBuilder(parametersCount*7);
    for(int i=0; i<parametersCount; i++) {
      // For three parameters the text becomes "$VAR0$,$VAR1$,$VAR2$"; with none left it is an
      // empty string.
      string.append("$VAR").append(i).append('$');
      if (i+1 < parametersCount) {
        string.append(',');
      }
    }
    TemplateImpl template = new TemplateImpl(TEMPLATE_NAME, string.toString(), "PHP");
    template.setDescription(PhpBundle.message("template.smart.completion.function.parameters.description"));
    template.setToReformat(true);
    for(int i = 0; i < parametersCount; i++) {
      Parameter parameter = parameters[i];
      Macro macro = new PhpPredefinedSuggestFunctionParameterMacro(parameter.getName());
      // The name must match the placeholder written above, without the dollar signs. The value
      // defaults to an empty string, and the final true makes the template always stop at this
      // variable.
      template.addVariable("VAR"+i, new MacroCallNode(macro), new ConstantNode(""), true);
    }
    return template;
  }

  @Override
  @NotNull
  public String getLookupString() {
    return delegate.getLookupString();
  }

  @Override
  public void renderElement(@NotNull LookupElementPresentation presentation) {
    delegate.renderElement(presentation);
  }

  @NotNull
  public AutoCompletionPolicy getAutoCompletionPolicy() {
    return delegate.getAutoCompletionPolicy();
  }

  public boolean isWorthShowingInAutoPopup() {
    return delegate.isWorthShowingInAutoPopup();
  }

  @Override
  public void handleInsert(@NotNull InsertionContext context) {
    delegate.handleInsert(context);
  }

  /**
   * Returns the name given at construction instead of working it out from the expression context,
   * so each variable suggests values for its own parameter.
   */
  private static final class PhpPredefinedSuggestFunctionParameterMacro extends PhpSuggestFunctionParameterMacro {
    private final String myParameterName;

    private PhpPredefinedSuggestFunctionParameterMacro(@NotNull String parameterName) {
      myParameterName = parameterName;
    }

    @NotNull
    @Override
    protected String getParameterName(@NotNull ExpressionContext context) {
      return myParameterName;
    }
  }
}

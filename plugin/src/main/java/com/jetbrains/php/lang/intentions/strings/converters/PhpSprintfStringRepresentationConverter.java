package com.jetbrains.php.lang.intentions.strings.converters;

import com.intellij.openapi.project.Project;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.psi.PhpPsiElementFactory;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.StringLiteralExpression;
import org.jetbrains.annotations.NotNull;

import java.util.ArrayList;
import java.util.List;

/**
 * The sprintf() form of a string: literal parts go into the format, every other part becomes a
 * "%s" and an argument. 'a' . $b . 'c' becomes sprintf('a%sc', $b).
 */
public final class PhpSprintfStringRepresentationConverter implements PhpStringRepresentationConverter<FunctionReference> {
  public static final PhpSprintfStringRepresentationConverter INSTANCE = new PhpSprintfStringRepresentationConverter();

  private PhpSprintfStringRepresentationConverter() {
  }

  @Override
  public @NotNull FunctionReference createExpression(@NotNull Project project, @NotNull List<PsiElement> parts) {
    // Single quotes are kept while every literal has them; one double-quoted literal makes the
    // whole format double-quoted, and single-quoted contents are re-escaped for it.
    boolean singleQuote = true;
    for (PsiElement part : parts) {
      if (part instanceof StringLiteralExpression && !((StringLiteralExpression)part).isSingleQuote()) singleQuote = false;
    }
    StringBuilder format = new StringBuilder();
    List<String> arguments = new ArrayList<>();
    for (PsiElement part : parts) {
      if (part instanceof StringLiteralExpression) {
        StringLiteralExpression literal = (StringLiteralExpression)part;
        String contents = literal.getContents();
        if (!singleQuote && literal.isSingleQuote()) {
          contents = contents.replace("\\'", "'").replace("\\\\", "\\")
            .replace("\\", "\\\\").replace("\"", "\\\"").replace("$", "\\$");
        }
        format.append(contents.replace("%", "%%"));
      }
      else {
        format.append("%s");
        arguments.add(part.getText());
      }
    }
    String quote = singleQuote ? "'" : "\"";
    StringBuilder text = new StringBuilder("sprintf(").append(quote).append(format).append(quote);
    for (String argument : arguments) {
      text.append(", ").append(argument);
    }
    text.append(")");
    FunctionReference call = PhpPsiElementFactory.createFirstFromText(project, FunctionReference.class, text.toString());
    assert call != null : text;
    return call;
  }
}

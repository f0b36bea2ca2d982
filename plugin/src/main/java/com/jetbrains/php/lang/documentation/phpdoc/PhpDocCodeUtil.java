/*
 * Turns code sections inside PHPDoc comments into syntax-highlighted HTML.
 * getNextSiblingAfterCodeSection recognises an opening marker (a backtick run, or a <code> or
 * <pre> tag), gathers the text of the following siblings up to a closing marker, a doc tag or the
 * end, and passes it to appendCodeSnippet. That method trims common indentation and prefixes
 * "<?php " when the snippet has no open tag, so the PHP lexer highlights it as code. It then
 * encodes the result with the IDE's HTML highlighter, strips the added prefix and wraps the output
 * in a pre or code element sized with the monospace font correction.
 */
package com.jetbrains.php.lang.documentation.phpdoc;

import com.intellij.lang.documentation.DocumentationSettings;
import com.intellij.openapi.editor.richcopy.HtmlSyntaxInfoUtil;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.PhpLanguage;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;

import java.util.List;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public final class PhpDocCodeUtil {
  private static final String HTML_CODE_START = "<code>";
  private static final String HTML_CODE_END = "</code>";
  private static final String HTML_PRE_START = "<pre>";
  private static final String HTML_PRE_END = "</pre>";
  private static final String FENCED_CODE_BLOCK = "```";
  private static final String INLINE_CODE_BLOCK = "``";

  private static final String OPEN_PHP_TAG = "<?php";
  private static final String SHORT_OPEN_TAG = "<?";
  private static final String ECHO_OPEN_TAG = "<?=";

  /**
   * A backtick run opens code whatever its token type, but <code> and <pre> count only as
   * DOC_HTML_TAG tokens.
   */
  private static boolean codeStarted(@Nullable PsiElement sibling) {
    if (sibling == null) return false;

    String text = sibling.getText();

    if (text.equals(INLINE_CODE_BLOCK) || text.equals(FENCED_CODE_BLOCK)) {
      return true;
    }

    if (!PhpPsiUtil.isOfType(sibling, PhpDocTokenTypes.DOC_HTML_TAG)) return false;

    return text.equals(HTML_CODE_START) || text.equals(HTML_PRE_START);
  }

  private static boolean codeEnded(@Nullable PsiElement sibling) {
    // Reaching the end of the sibling chain or a doc tag also closes the section, so the
    // collecting loop always stops. Any backtick run closes it, whichever run opened it.
    if (sibling == null || sibling instanceof PhpDocTag) return true;

    String text = sibling.getText();

    if (text.equals(INLINE_CODE_BLOCK) || text.equals(FENCED_CODE_BLOCK)) {
      return true;
    }

    if (!PhpPsiUtil.isOfType(sibling, PhpDocTokenTypes.DOC_HTML_TAG)) return false;

    return text.equals(HTML_CODE_END) || text.equals(HTML_PRE_END);
  }

  /**
   * @return first sibling element _right after_ code section
   */
  @Nullable
  public static PsiElement getNextSiblingAfterCodeSection(@NotNull PsiElement element, @NotNull StringBuilder buffer) {
    // The buffer is left untouched in this case.
    if (!codeStarted(element)) {
      return element; // no code => return the first element
    }

    StringBuilder codeBuffer = new StringBuilder();
    Project project = element.getProject();

    // Steps past the opening marker so that it is not copied into the snippet.
    element = element.getNextSibling();

    while (!codeEnded(element)) {
      if (!PhpPsiUtil.isOfType(element, PhpDocTokenTypes.DOC_LEADING_ASTERISK)) {
        // skip all most probably garbage tokens like `DOC_LEADING_ASTERISK` in case of
        // "/**
        // ...comment...
        // ```
        // */"
        codeBuffer.append(element.getText());
      }

      element = element.getNextSibling();
    }

    String code = codeBuffer.toString();

    appendCodeSnippet(code, buffer, project);

    // Skips the closing marker. The result is null when the section ran to the end of the
    // siblings.
    return element != null ? element.getNextSibling() : null;
  }

  @NotNull
  private static String prepareCodeText(@NotNull String code, boolean hasOpenTag) {
    // The "<?php " that was only added for lexing is stripped from the encoded HTML. Backslashes
    // become the &#8726; entity, and encoded spaces become &nbsp;.
    code = hasOpenTag ? code : code.replace("&lt;?php&#32;", "");

    return code
      .replace("\\", "&#8726;")
      .replace("&#32;", "&nbsp;");
  }

  public static void appendCodeSnippet(@NotNull String codeSnippet, @NotNull StringBuilder buffer, @NotNull Project project) {
    // An empty section adds nothing, and no separator is added either.
    if (StringUtil.isEmpty(codeSnippet)) return;

    // The tag is chosen before trimming, because trimCommonIndent drops empty lines and so loses
    // the leading newline. For example, "\n  $a = 1;" gives pre, while "$a" added to a non-empty
    // buffer gives code.
    String tag = codeSnippet.startsWith("\n") || buffer.isEmpty()
                 ? "pre"
                 : "code";

    codeSnippet = trimCommonIndent(codeSnippet);

    if (StringUtil.isEmpty(codeSnippet)) return;

    // A snippet that already starts with a PHP open tag is lexed as written, and nothing is
    // stripped later.
    boolean hasOpenTag = codeSnippet.startsWith(OPEN_PHP_TAG)
                         || codeSnippet.startsWith(SHORT_OPEN_TAG)
                         || codeSnippet.startsWith(ECHO_OPEN_TAG);

    String fakePsiFileText = hasOpenTag ? codeSnippet : OPEN_PHP_TAG + " " + codeSnippet;

    StringBuilder builder = HtmlSyntaxInfoUtil.appendHighlightedByLexerAndEncodedAsHtmlCodeSnippet(
      new StringBuilder(),
      project,
      PhpLanguage.INSTANCE,
      fakePsiFileText,
      false,
      DocumentationSettings.getHighlightingSaturation(true)
    );

    String code = prepareCodeText(builder.toString(), hasOpenTag);
    // Separates consecutive snippets in the same buffer.
    if (!buffer.isEmpty()) {
      buffer.append("\n"); // don't want to merge code sections into a single one
    }

    // Produces, for example, <pre style='font-size:N%'>…</pre>, where N is the monospace size
    // correction.
    buffer.append(
      "<%s style='font-size:%s'>%s</%s>".formatted(
        tag,
        DocumentationSettings.getMonospaceFontSizeCorrection(true) + "%",
        code,
        tag
      )
    );
  }

  private static String trimCommonIndent(@NotNull String text) {
    // Empty lines are filtered out here, so they also disappear from the returned text.
    List<String> lines = StreamEx
      .of(text.split("\n"))
      .filter(StringUtil::isNotEmpty)
      .collect(Collectors.toList());

    // skipWhitespaceForward gives each line's leading-whitespace length, and the first value after
    // sorting is the smallest. For example, "  a\n    b" gives 2 and becomes "a\n  b".
    int minIndent = StreamEx
      .of(lines)
      .map(line -> StringUtil.skipWhitespaceForward(line, 0))
      .sorted()
      .findFirst()
      .orElse(-1);

    // -1 means there were no non-empty lines, so the text is returned unchanged.
    if (minIndent == -1) return text;

    return StreamEx.of(lines).map(s -> s.substring(minIndent)).collect(Collectors.joining("\n"));
  }
}

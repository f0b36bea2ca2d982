// Stand-in for the IDE platform's HtmlParsing: builds an HTML document from a PsiBuilder: a tag (HTML_TAG) from its start
// tag to its end tag, with the tags between nested in it; void and self-closed tags end at once, tags left open end where
// the tag around them or the document ends, and a tag whose end tag may be left out ends where one of its name starts.
package com.intellij.lang.html;

import com.intellij.lang.PsiBuilder;
import com.intellij.lexer.HtmlLexer;
import com.intellij.psi.tree.IElementType;
import com.intellij.psi.xml.XmlElementType;
import com.intellij.xml.util.HtmlUtil;

import org.jetbrains.annotations.NotNull;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.List;
import java.util.Locale;

public class HtmlParsing {
  private static final List<String> OPTIONAL_END_TAGS = List.of("li", "p", "td", "th", "tr", "option", "dt", "dd");
  private final PsiBuilder myBuilder;

  public HtmlParsing(@NotNull PsiBuilder builder) {
    myBuilder = builder;
  }

  protected final PsiBuilder getBuilder() {
    return myBuilder;
  }

  public void parseDocument() {
    Deque<PsiBuilder.Marker> tags = new ArrayDeque<>();
    Deque<String> names = new ArrayDeque<>();
    while (!myBuilder.eof()) {
      IElementType type = myBuilder.getTokenType();
      String text = myBuilder.getTokenText();
      String name = type == HtmlLexer.START_TAG || type == HtmlLexer.END_TAG ? normalizeTagName(text.replaceFirst("(?s)^</?([^\\s/>]*).*", "$1")) : null;
      if (type == HtmlLexer.END_TAG && names.contains(name)) {
        while (!name.equals(names.peek())) close(tags, names);
        myBuilder.advanceLexer();
        close(tags, names);
        continue;
      }
      if (type == HtmlLexer.START_TAG) {
        if (OPTIONAL_END_TAGS.contains(name) && name.equals(names.peek())) close(tags, names);
        tags.push(myBuilder.mark());
        names.push(name);
        myBuilder.advanceLexer();
        if (text.endsWith("/>") || HtmlUtil.isSingleHtmlTag(name, false)) close(tags, names);
        continue;
      }
      myBuilder.advanceLexer();
    }
    while (!tags.isEmpty()) close(tags, names);
  }

  private static void close(Deque<PsiBuilder.Marker> tags, Deque<String> names) {
    tags.pop().done(XmlElementType.HTML_TAG);
    names.pop();
  }

  /** The tag name that tags are matched by. */
  protected String normalizeTagName(@NotNull String originalTagName) {
    return originalTagName.toLowerCase(Locale.ROOT);
  }
}

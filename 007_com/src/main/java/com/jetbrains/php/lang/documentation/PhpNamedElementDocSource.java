/*
 * Builds the HTML documentation parts for a PHP named element: title, description, return type,
 * since, version, links, and @see/@uses lists. The constructor stores the element and its doc
 * comment in the inherited myDocComment field. The tag-based getters read that field and return
 * null when it is absent. getDescription walks the comments that processDocs supplies to resolve
 * @inheritdoc. Type names and references are rendered as anchors by the shared appendLink, and
 * types are resolved globally only when the IDE is not in dumb mode.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.Processor;
import com.intellij.xml.util.XmlTagUtilBase;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLinkTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNamedElementDocSource extends PhpDefaultDocSource {
  protected PhpNamedElement myElement;

  public PhpNamedElementDocSource(PhpNamedElement element) {
    super(element);
    myElement = element;
    myDocComment = myElement.getDocComment();
  }

  @Override
  @NotNull
  public String getTitle() {
    // The element's text is escaped so that markup characters cannot break the generated HTML; a
    // null result becomes an empty title.
    String title = XmlTagUtilBase.escapeString(myElement.getText(), false);
    return title == null ? "" : title;
  }

  @Override
  @NotNull
  public String getDescription() {

    // A one-element array lets the anonymous processor replace the accumulated text.
    final String[] description = { "" };

    myElement.processDocs(new Processor<PhpDocComment>() {
      @Override
      public boolean process(PhpDocComment comment) {
        // The first non-empty description becomes the text; each later one replaces the literal
        // "@inheritdoc" in it. For example, "Foo. @inheritdoc" followed by "Bar." gives "Foo.
        // Bar.", and the walk stops because no marker is left. Comments with empty descriptions
        // are skipped.
        String superDesc = PhpDocUtil.getDescription(comment);
        if (!superDesc.isEmpty()) {
          // Returning true goes on to the parent docs while the description still contains
          // the inheritdoc marker; without it the walk stops.
          description[0] = description[0].isEmpty() ? superDesc : StringUtil.replace(description[0], "@inheritdoc", superDesc);
          return description[0].contains("@inheritdoc");
        }
        return true;
      }
    });

    StringBuilder descBuilder = new StringBuilder();

    // Values of @var and then @xglobal tags come before the description, each followed by a
    // newline.
    appendTagDescriptions("@var", descBuilder);
    appendTagDescriptions("@xglobal", descBuilder);
    descBuilder.append(description[0]);

    return descBuilder.toString();
  }

  private void appendTagDescriptions(String tagName, StringBuilder descBuilder) {
    if (myDocComment == null) {
      return;
    }
    PsiElement[] tags = myDocComment.getTagElementsByName(tagName);
    for (PsiElement tag : tags) {
      String tagDesc = PhpDocUtil.getTagValue(tag);
      descBuilder.append(tagDesc).append('\n');
    }
  }

  @Override
  public String getReturnType() {
    return getReturnType(myElement);
  }

  protected static String getReturnType(PhpNamedElement element) {
    StringBuilder buffer = new StringBuilder();
    if (buffer.length() != 0) {
      buffer.append(": ");
    }

    // Outside dumb mode the type is resolved with globalLocationAware; in dumb mode the indexes
    // are unavailable, so the raw type is used.
    PhpType type = element.getType();
    Project project = element.getProject();
    if (!DumbService.getInstance(project).isDumb()) {
      type = type.globalLocationAware(element);
    }
    appendType(buffer, type, element.getNamespaceName(), project);

    return buffer.toString();
  }

  protected static void appendType(StringBuilder buffer, PhpType type, @Nullable String ns, Project project) {
    if (!type.isEmpty()) {
      type = DumbService.getInstance(project).isDumb() ? type : type.global(project);

      for (String s : type.getTypes()) {
        if (StringUtil.startsWithChar(s, '?')) continue;
        if (PhpType.isPrimitiveType(s) || PhpType.isPluralPrimitiveType(s)) {
          buffer.append(PhpType.toString(s));
          buffer.append("|");
        }
        else {
          appendLink(buffer, s, ns);
          buffer.append("|");
        }
      }
      // This removes the separator left after the last type.
      if (buffer.length() > 0) {
        buffer.deleteCharAt(buffer.length() - 1);
      }
    }
  }

  @Override
  public String getReturnDescription() {
    return null;
  }

  @Override
  public String getSince() {
    if (myDocComment == null) {
      return null;
    }
    PsiElement[] sinceTags = myDocComment.getTagElementsByName("@since");
    if (sinceTags.length == 0) {
      return null;
    }
    // Only the first @since tag is used.
    return PhpDocUtil.getTagValue(sinceTags[0]);
  }

  @Override
  public String getUses() {
    return getSeeItemsInternal("@uses");
  }

  @Override
  public String getLinks() {
    if (myDocComment == null) {
      return null;
    }
    StringBuilder buf = new StringBuilder();

    PhpDocLinkTag[] linkTags = myDocComment.getLinkTags();
    if (linkTags == null) {
      return null;
    }
    for (PhpDocLinkTag linkTag : linkTags) {
      // Link tags whose text contains a closing brace are skipped.
      if (linkTag.getText().contains("}")) {
        continue;
      }
      String url = linkTag.getURL();
      String value = linkTag.getTagValue();

      // When a tag has no value of its own, the URL is used as the link label.
      if (StringUtil.isEmpty(value)) {
        value = url;
      }

      if (buf.length() > 0) {
        buf.append("<br>");
      }
      buf.append("<a href='").append(linkTag.getURL()).append("'>").append(value).append("</a>");
    }

    return buf.toString();
  }

  @Override
  public String getSeeItems() {
    return getSeeItemsInternal("@see");
  }

  private String getSeeItemsInternal(String name) {
    if (myDocComment == null) {
      return null;
    }
    StringBuilder buf = new StringBuilder();

    PhpDocTag[] seeTags = myDocComment.getTagElementsByName(name);
    // Tags with doc references become comma-separated links followed by the tag's value. A tag
    // without references is rendered only if its value holds a URL, and every tag is followed by
    // "<br>".
    for (PhpDocTag seeTag : seeTags) {
      List<PsiElement> types = PhpPsiUtil.getChildren(seeTag, new Condition<PsiElement>() {
        @Override
        public boolean value(PsiElement element) {
          return PhpPsiUtil.isOfType(element, PhpDocElementTypes.phpDocRef);
        }
      });
      if (!types.isEmpty()) {
        for (PsiElement child : types) {
          appendLink(buf, child.getText(), null);
          buf.append(", ");
        }
        // This removes the ", " left after the last reference.
        buf.delete(buf.length() - 2, buf.length());
        buf.append(" ").append(seeTag.getTagValue());
      }
      else {
        PsiElement value = PhpPsiUtil.getChildOfType(seeTag, PhpDocElementTypes.phpDocTagValue);
        if (value != null) {
          PsiElement url = PhpPsiUtil.getChildOfType(value, PhpDocTokenTypes.DOC_URL);
          if (url != null) {
            String urlText = url.getText();
            buf.append("<a href='").append(urlText).append("'>");
            // The label is the value text that comes after the URL's length, trimmed; when nothing
            // remains, the URL itself is shown.
            String valueText = value.getText().substring(urlText.length()).trim();
            if (valueText.isEmpty()) {
              valueText = url.getText();
            }
            buf.append(valueText).append("</a>");
          }
        }
      }
      buf.append("<br>");
    }

    // remove '<br>'
    if (seeTags.length > 0) {
      // Every tag appended a "<br>", so when any tag exists the last four characters are always
      // that marker.
      buf.delete(buf.length() - 4, buf.length());
    }
    return buf.toString();
  }

  public static void appendLink(StringBuilder buf, String link, @Nullable String ns) {
    if (link == null || link.trim().length() == 0) {
      return;
    }

    // The text after the namespace prefix, or after the first character, is shown only for links
    // starting with a backslash. For example, "\Foo\Bar" shows as "Bar" with namespace "\Foo\" and
    // as "Foo\Bar" with no namespace, while "Bar" is shown unchanged.
    link = link.trim();
    buf.append("<a href='").append(getLinkUrl(link)).append("'>");

    String name = ns != null && link.startsWith(ns) ? link.substring(ns.length()) : link.substring(1);
    buf.append(StringUtil.startsWithChar(link, '\\') ? name : link);

    buf.append("</a>");
  }

  private static String getLinkUrl(String link) {
    String linkPrefix = "";
    if (!link.startsWith("http://")) {
      linkPrefix = "psi_element://";
    }
    return linkPrefix + link.trim();
  }

  @Override
  public String getVersion() {
    if (myDocComment == null) {
      return null;
    }
    PsiElement[] verTags = myDocComment.getTagElementsByName("@version");
    if (verTags.length == 0) {
      return null;
    }
    // Only the first @version tag is used.
    return PhpDocUtil.getTagValue(verTags[0]);
  }

  @Override
  public String getNamespace() {
    return myElement.getNamespaceName();
  }
}

/*
 * Base PhpDocSource for named PHP elements. The constructor fixes which doc comment every getter
 * reads: the element's own, or its extra doc when it has none or when it carries an inherit-doc
 * tag. Each tag getter looks tags up by name in that comment, turns them into HTML and returns
 * null when there is no comment. appendType and appendLink are shared helpers that subclasses also
 * use to render types and links.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.xml.util.XmlTagUtilBase;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLinkTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNamedElementDocSource implements PhpDocSource {
  protected PhpNamedElement myElement;
  /**
   * Can stay null even after the fallback, so every getter checks it first.
   */
  @Nullable
  protected PhpDocComment myDocComment;

  public PhpNamedElementDocSource(PhpNamedElement element) {
    myElement = element;
    myDocComment = myElement.getDocComment();

    // A comment with an inherit-doc tag is replaced by getExtraDoc's result, which may itself be
    // null.
    if (myDocComment == null || myDocComment.hasInheritDocTag()) {
      myDocComment = myElement.getExtraDoc();
    }
  }

  @NotNull
  public String getTitle() {
    // The element's whole text is HTML-escaped so that characters such as "<" are not read as
    // markup.
    final String title = XmlTagUtilBase.escapeString(myElement.getText(), false);
    return title == null ? "" : title;
  }

  @NotNull
  public String getDescription() {
    if (myDocComment == null) {
      return "";
    } else {
      String description = PhpDocUtil.getDescription(myDocComment);

      PsiElement[] varTags = myDocComment.getTagElementsByName("@var");
      if (varTags.length > 0){
        StringBuilder varDesc = new StringBuilder();
        for (PsiElement varTag : varTags) {
          String tagDesc = PhpDocUtil.getTagValue(varTag);
          varDesc.append(tagDesc);
        }
        varDesc.append("\n");
        varDesc.append(description);
        return varDesc.toString();
      }
      return description;
    }
  }

  public String getParameters() {
    return null;
  }

  /**
   * The type is rendered through appendType, so an undefined type yields an empty string.
   */
  public String getReturnType() {
    final StringBuilder buffer = new StringBuilder();

    if (buffer.length() != 0) {
      buffer.append(": ");
    }
    PhpType type = myElement.getType();
    appendType(buffer, type, myElement.getNamespaceName(), myElement.getProject());
    return buffer.toString();
  }

  /**
   * Outside dumb mode the type is first passed through global(project); during indexing that step
   * is skipped. Parts starting with '?' are skipped, primitives are printed as text, and other
   * parts become links relative to ns. Parts are joined with "|", and the last pipe is removed
   * only if this call appended something, which start tracks. For example, int and \Foo\Bar with
   * ns "\Foo\" give "int|<a ...>Bar</a>".
   */
  protected static void appendType(StringBuilder buffer, PhpType type, @Nullable String ns, Project project) {
    if (!type.isUndefined()) {
      type = DumbService.getInstance(project).isDumb() ? type : type.global(project);
      final int start = buffer.length();

      for (String s : type.getTypes()) {
        if (StringUtil.startsWithChar(s, '?')) continue;

        if (PhpType.isPrimitiveType(s) || PhpType.isPluralPrimitiveType(s)) {
          buffer.append(PhpType.toString(s));
          buffer.append("|");
        } else {
          appendLink(buffer, s, ns);
          buffer.append("|");
        }
      }
      if (buffer.length() > start) {
        buffer.deleteCharAt(buffer.length()-1);
      }
    }
  }

  public String getReturnDescription() {
    return null;
  }

  public boolean isDeprecated() {
    if (myDocComment == null) return false;
    PsiElement[] deprecatedTags = myDocComment.getTagElementsByName("@deprecated");
    if (deprecatedTags.length > 0) {
      return true;
    }
    return false;
  }

  public String getSince() {
    if (myDocComment == null) return null;
    PsiElement[] sinceTags = myDocComment.getTagElementsByName("@since");
    if (sinceTags.length == 0) return null;

    return PhpDocUtil.getTagValue(sinceTags[0]);
  }

  public String getUses() {
    if (myDocComment == null) return null;
    StringBuilder buf = new StringBuilder();
    PsiElement[] usesTags = myDocComment.getTagElementsByName("@uses");

    for (PsiElement usesTag : usesTags) {
      String [] usesFields = PhpDocUtil.getTagValue(usesTag).split(" ");
      boolean isFirst = true;
      for (String usesField : usesFields) {
        if (isFirst) {
          buf.append("<a href='").append(getLinkUrl(usesField)).append("'>");
          buf.append(usesField.trim());
          buf.append("</a>");
          isFirst = false;
        } else {
          buf.append(' ').append(usesField);
        }
      }
      buf.append("<br>");
    }
    return usesTags.length == 0 ? null : buf.toString();
  }

  /**
   * Link tags whose text contains "}" are skipped, and the rest are separated by "<br>". Returns
   * an empty string, not null, when every tag is skipped or there are none.
   */
  public String getLinks() {
    if (myDocComment == null) return null;
    StringBuilder buf = new StringBuilder();
    PhpDocLinkTag[] linkTags = myDocComment.getLinkTags();

    if (linkTags == null) {
      return null;
    }

    boolean isFirst = true;
    for (PhpDocLinkTag linkTag : linkTags) {
      if (!linkTag.getText().contains("}")) {
        String url = linkTag.getURL();
        if (!isFirst) {
          buf.append("<br>");
        }
        buf.append("<a href='").append(linkTag.getURL()).append("'>").append(url).append("</a>");
        isFirst = false;
      }
    }
    return buf.toString();
  }

  /**
   * The text after the tag's first four characters is trimmed and split on commas, and each entry
   * is linked. Entries are joined with ", " and each tag ends with "<br>". The final "<br>" (four
   * characters) is cut off when at least one tag exists.
   */
  public String getSeeItems() {
    if (myDocComment == null) return null;
    StringBuilder buf = new StringBuilder();
    PsiElement[] seeTags = myDocComment.getTagElementsByName("@see");

    for (PsiElement seeTag : seeTags) {
      String tagValue = seeTag.getText().substring(4).trim();
      final String[] links;
      if (tagValue.contains(",")) {
        links = tagValue.split(",");
      } else {
        links = new String[] {tagValue};
      }

      for (String link : links) {
        appendLink(buf, link, null);
        buf.append(", ");
      }
      buf.delete(buf.length() - 2, buf.length());
      buf.append("<br>");
    }
    if (seeTags.length > 0) {
      buf.delete(buf.length() - 4, buf.length());
    }
    return buf.toString();
  }

  /**
   * Blank links are ignored. A link starting with a backslash is displayed without the ns prefix
   * when it matches, or otherwise without its first character, so "\Foo\Bar" with null ns shows
   * "Foo\Bar". Other links are displayed unchanged.
   */
  public static void appendLink(StringBuilder buf, String link, @Nullable String ns) {
    if (link == null || link.trim().length() == 0) {
      return;
    }
    link = link.trim();
    buf.append("<a href='").append(getLinkUrl(link)).append("'>");
    String name = ns != null && link.startsWith(ns) ? link.substring(ns.length()) : link.substring(1);
    buf.append(StringUtil.startsWithChar(link, '\\') ? name : link);
    buf.append("</a>");
  }

  private static String getLinkUrl(String link) {
    String linkPrefix = "";
    if (!link.startsWith("http://") && !link.startsWith("https://")) {
      linkPrefix = "psi_element://";
    }
    return linkPrefix + link.trim();
  }

  public String getVersion() {
    if (myDocComment == null) return null;
    PsiElement[] verTags = myDocComment.getTagElementsByName("@version");
    if (verTags.length == 0) return null;

    return PhpDocUtil.getTagValue(verTags[0]);
  }

  public String getNamespace() {
    return myElement.getNamespaceName();
  }

  public String getPackage() {
    return null;
  }

  public String getSubpackage() {
    return null;
  }

  public String getDeclaredIn() {
    return null;
  }

  public String getThrows() {
    return null;
  }

  public String getDeprecationInfo() {
    if (myDocComment == null) return null;
    PhpDocTag[] tags = myDocComment.getTagElementsByName("@deprecated");

    if(tags.length == 0) return "";
    return tags[0].getTagValue();
  }
}

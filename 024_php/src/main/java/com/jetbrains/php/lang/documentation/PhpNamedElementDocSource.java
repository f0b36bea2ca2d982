package com.jetbrains.php.lang.documentation;

import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.xml.util.XmlTagUtilBase;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLinkTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpNamedElementDocSource extends PhpDefaultDocSource{
  protected PhpNamedElement myElement;

  public PhpNamedElementDocSource(PhpNamedElement element) {
    super(element);
    myElement = element;
    myDocComment = myElement.getDocComment();
    // The element's own comment is replaced by getExtraDoc when it is missing or carries an
    // inheritDoc tag, but only outside dumb mode, since that lookup needs the indexes.
    if ((myDocComment == null || myDocComment.hasInheritDocTag()) && !DumbService.isDumb(element.getProject())) {
      myDocComment = myElement.getExtraDoc();
    }
  }

  @Override
  @NotNull
  public String getTitle() {
   // The whole element text is escaped for HTML; a null result from escaping is turned into "" to
   // honour the NotNull contract.
   String title = XmlTagUtilBase.escapeString(myElement.getText(), false) ;
    return title == null ? "" : title;
  }

  @Override
  @NotNull
  public String getDescription() {
    if (myDocComment == null) {
      return "";
    }

    String description = PhpDocUtil.getDescription(myDocComment);

    StringBuilder descBuilder = new StringBuilder();
    // add decription for @var and xglobal
    appendTagDescriptions("@var", descBuilder);
    // Each tag value goes on its own line, and all tag lines come before the comment's main
    // description text.
    appendTagDescriptions("@xglobal", descBuilder);
    descBuilder.append(description);

    return descBuilder.toString();
  }

  private void appendTagDescriptions(String tagName, StringBuilder descBuilder) {
    if (myDocComment == null)
      return;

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

  static protected String getReturnType(PhpNamedElement element) {
    StringBuilder buffer = new StringBuilder();
    if (buffer.length() != 0){
      buffer.append(": ");
    }
    PhpType type = element.getType();
    Project project = element.getProject();
    // Types are made location-aware only when indexes are ready; in dumb mode the raw type is
    // shown.
    if (!DumbService.getInstance(project).isDumb()) {
      type = type.globalLocationAware(element);
    }
    appendType(buffer, type, element.getNamespaceName(), project);
    return buffer.toString();
  }

  static protected void appendType(StringBuilder buffer, PhpType type, @Nullable String ns, Project project) {
    if (!type.isEmpty()) {
      type = DumbService.getInstance(project).isDumb() ? type : type.global(project);
      int start = buffer.length();
      for (String s : type.getTypes()) {
        if (StringUtil.startsWithChar(s, '?')) {
          continue;
        }
        if (!PhpType.isPrimitiveType(s) && !PhpType.isPluralPrimitiveType(s)) {
          appendLink(buffer, s, ns);
          buffer.append("|");
        }
        else {
          buffer.append(PhpType.toString(s));
          buffer.append("|");
        }
      }

      // The trailing "|" is removed only when this call appended something, so text already in the
      // buffer before start is never touched.
      if (buffer.length() > start) {
        buffer.deleteCharAt(buffer.length() - 1);
      }
    }
  }

  @Override
  public String getReturnDescription(){
    return null;
  }

  @Override
  public String getSince(){

    if (myDocComment == null) {
      return null; 
    }

    // Only the first @since tag is used; further ones are ignored.
    PsiElement [] sinceTags = myDocComment.getTagElementsByName("@since");

    if (sinceTags.length == 0) {
      return null;
    }

    String version = PhpDocUtil.getTagValue(sinceTags[0]);
    return version;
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

    // Only a null array returns null here; an empty array yields "".
    if (linkTags == null) {
      return null;
    }

    boolean isFirst = true;
    for (PhpDocLinkTag linkTag: linkTags){

      // Link tags whose text contains a closing brace are skipped; the rest become anchors
      // separated by "<br>", each followed by its description when that is not empty.
      if (!linkTag.getText().contains("}")) {
        String url = linkTag.getURL();

        if (!isFirst) {
          buf.append("<br>");
        }
        buf.append("<a href='").append(linkTag.getURL()).append("'>").append(url).append("</a>");
        String value = linkTag.getTagValue();

        if (StringUtil.isNotEmpty(value)) {
          buf.append(' ').append(value);
        }
        isFirst = false;
      }

    }
    return buf.toString();
  }


  @Override
  public String getSeeItems(){
    return  getSeeItemsInternal("@see");
  }


  private String getSeeItemsInternal(String name) {

    if (myDocComment == null) {
      return null;
    }

    StringBuilder buf = new StringBuilder();
    PhpDocTag[] seeTags = myDocComment.getTagElementsByName(name);

    // Each tag is rendered as its phpDocRef children as links joined by ", ", then a space and the
    // tag value, then "<br>".
    for(PhpDocTag seeTag:seeTags){
      List<PsiElement> types = PhpPsiUtil.getChildren(seeTag, new Condition<PsiElement>() {
        @Override
        public boolean value(PsiElement element) {
          return element.getNode().getElementType() == PhpDocElementTypes.phpDocRef;
        }
      });

      if (types != null) {

        for (PsiElement child : types) {
          appendLink(buf, child.getText(), null);
          buf.append(", ");
        }
        if (!types.isEmpty()) {
          buf.delete(buf.length() - 2, buf.length());
        }
        buf.append(" ").append(seeTag.getTagValue());
      }
      buf.append("<br>");
    }

    if (seeTags.length > 0) {
      // Removes the four-character "<br>" that follows the last tag.
      buf.delete(buf.length() - 4, buf.length());

    }

    return buf.toString();
  }

  /**
   * A leading backslash is dropped from the shown name: with ns "\Foo\", "\Foo\Bar" shows "Bar"
   * and "\Baz\Qux" shows "Baz\Qux", while names without a leading backslash are shown unchanged.
   */
  public static void appendLink(StringBuilder buf, final String link, @Nullable String ns){
    if (link == null || link.trim().length() == 0)
      return;

    String urlLink = link.trim();
    buf.append("<a href='").append(getLinkUrl(urlLink)).append("'>");
    String name = ns != null && urlLink.startsWith(ns) ? urlLink.substring(ns.length()) : urlLink.substring(1);
    buf.append(StringUtil.startsWithChar(urlLink, '\\') ? name : urlLink);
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

    return PhpDocUtil.getTagValue(verTags[0]);
  }

  @Override
  public String getNamespace() {
    return myElement.getNamespaceName();
  }

}

package com.jetbrains.php.lang.documentation;

import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.openapi.vfs.VfsUtilCore;
import com.intellij.openapi.vfs.VirtualFile;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiReference;
import com.intellij.psi.impl.source.resolve.reference.impl.providers.FileReferenceUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocCommentImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTagImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLinkTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpDeprecationAttributeOwner;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.impl.PhpFileReferenceSet;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.Arrays;
import java.util.Collection;
import java.util.Optional;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;
import org.jetbrains.annotations.Unmodifiable;

/**
 * Shared PHPDoc source. Any section without a matching tag returns null, and so does every tag
 * reader when there is no doc comment.
 */
public class PhpDefaultDocSource implements PhpDocSource {
  protected PhpPsiElement myElement;
  protected boolean myIsGenerationForRenderedDoc;
  /**
   * Stays null when the two-argument constructor is used.
   */
  protected @Nullable PhpDocComment myDocComment;

  public PhpDefaultDocSource(PhpPsiElement element, boolean isGenerationForRenderedDoc) {
    myElement = element;
    myIsGenerationForRenderedDoc = isGenerationForRenderedDoc;
  }

  public PhpDefaultDocSource(PhpPsiElement element, boolean isGenerationForRenderedDoc, @NotNull PhpDocComment comment) {
    myElement = element;
    myIsGenerationForRenderedDoc = isGenerationForRenderedDoc;
    myDocComment = comment;
  }

  @Override
  public @NotNull @NlsSafe String getTitle() {
    String title = myElement.getText(); // the text may carry a "PsiDirectory:" prefix
    title = title.replace("PsiDirectory:", "");
    return title;
  }

  @Override
  public @Nullable PhpDocComment getDocComment() {
    return myDocComment;
  }

  @Override
  public String getAuthor() {
    if (myDocComment == null) {
      return null;
    }
    PhpDocTag[] authorTags = myDocComment.getTagElementsByName("@author");
    if (authorTags.length == 0) {
      return null;
    }
    // Each @author tag becomes one line, and lines are joined with <br>. Identifiers get a
    // trailing space and mail tokens become mailto links. For example, tokens A, B and mail m give
    // "A B <a href="mailto:m">m</a>".
    return Arrays.stream(authorTags)
                 .map(tag -> {
                   PsiElement tagValue = PhpPsiUtil.getChildByCondition(tag, element -> element instanceof PhpPsiElement);
                   // A tag with no value still adds an empty entry to the join, so it shows as a
                   // blank line.
                   if (tagValue == null) {
                     return "";
                   }

                   StringBuilder builder = new StringBuilder();
                   PsiElement child = tagValue.getFirstChild();
                   while (child != null) {
                     if (PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_IDENTIFIER)) {
                       builder.append(child.getText()).append(" ");
                     }
                     if (PhpPsiUtil.isOfType(child, PhpDocTokenTypes.DOC_MAIL)) {
                       String mailAddress = child.getText();
                       builder.append("<a href=\"mailto:").append(mailAddress).append("\">").append(mailAddress).append("</a>");
                     }
                     child = child.getNextSibling();
                   }
                   return builder.toString();
                 }).collect(Collectors.joining("<br>"));
  }

  @Override
  public String getVar() {
    if (myDocComment == null) {
      return null;
    }
    // Var tags are read only from PhpDocCommentImpl. Any other comment implementation yields null.
    PhpDocCommentImpl docCommentImpl = ObjectUtils.tryCast(myDocComment, PhpDocCommentImpl.class);
    if (docCommentImpl == null) return null;

    Collection<PhpDocParamTag> varTags = getVarTags(docCommentImpl);
    if (varTags.isEmpty()) {
      return null;
    }
    return varTags.stream().map(tag -> PhpFunctionDocSource.getParameterInfo(tag, true, myIsGenerationForRenderedDoc)).collect(Collectors.joining("<br>"));
  }

  private static @Unmodifiable Collection<PhpDocParamTag> getVarTags(PhpDocCommentImpl docCommentImpl) {
    // @var, @type, @psalm-var and @phpstan-var all count as var tags. Each one is rendered as
    // parameter info, and they are joined with <br>.
    return ContainerUtil.filter(docCommentImpl.getDocTagByClass(PhpDocParamTag.class), (tag) -> {
      String tagName = tag.getName();
      return "@var".equals(tagName) || "@type".equals(tagName) || "@psalm-var".equals(tagName) || "@phpstan-var".equals(tagName);
    });
  }

  @Override
  public String getProperties() {
    return null;
  }

  @Override
  public String getDataProvider() {
    return null;
  }

  @Override
  public String getCovers() {
    return null;
  }

  @Override
  public String getCoversDefaultClass() {
    return null;
  }

  @Override
  public String getDepends() {
    return null;
  }

  @Override
  public String getMethods() {
    return null;
  }

  @Override
  public String getGenerics() {
    return null;
  }

  @Override
  public HtmlChunk.Element getContainerInfo() {
    return null;
  }

  @Override
  public @NotNull String getDescription() {
    return PhpDocUtil.getDescription(myDocComment, true);
  }

  @Override
  public String getParameters() {
    return null;
  }

  @Override
  public String getReturnType() {
    // Returns an empty string when the element has an empty type, and null when the element has no
    // type at all.
    if (myElement instanceof PhpTypedElement) {
      final StringBuilder buffer = new StringBuilder();
      if (!buffer.isEmpty()) {
        buffer.append(": ");
      }
      final PhpType type = ((PhpTypedElement)myElement).getType();
      if (!type.isEmpty()) {
        DumbService dumbService = DumbService.getInstance(myElement.getProject());
        // While the project is in dumb mode, the raw type text is used instead of the global type.
        buffer.append(dumbService.isDumb() ? type.toString() : type.global(myElement.getProject()));
      }
      return buffer.toString();
    }
    return null;
  }

  @Override
  public String getReturn() {
    return null;
  }

  @Override
  public String getSince() {
    if (myDocComment == null) {
      return null;
    }
    PhpDocTag[] versionTags = myDocComment.getTagElementsByName("@since");
    if (versionTags.length == 0) {
      return null;
    }
    // Only the first @since tag is read. Later ones are ignored.
    return PhpDocUtil.getTagValue(versionTags[0], myIsGenerationForRenderedDoc);
  }

  @Override
  public String getUses() {
    return PhpNamedElementDocSource.getSeeItemsInternal(myDocComment, "@uses");
  }

  @Override
  public String getLinks() {
    if (myDocComment == null) {
      return null;
    }
    PhpDocLinkTag[] linkTags = myDocComment.getLinkTags();
    if (linkTags == null) {
      return null;
    }

    // Inline link tags are dropped. A tag without a URL shows its text after the first child. A
    // tag with a URL becomes a link whose label falls back to the URL when the tag value is empty.
    // Empty chunks are removed and the rest are joined with <br>.
    final HtmlChunk chunk = StreamEx.of(linkTags)
                                    .remove(PhpDocTagImpl::isInline)
                                    .map(tag -> {
                                      final String url = tag.getURL();
                                      if (url == null) {
                                        return HtmlChunk.text(getTextWithoutTag(tag));
                                      }
                                      final String value = StringUtil.isEmpty(tag.getTagValue()) ? url : tag.getTagValue();
                                      return getPsiFilePath(tag, url)
                                        .map(filePath -> HtmlChunk.link("psi_element://" + filePath, value))
                                        .orElseGet(() -> HtmlChunk.link(url, value));
                                    })
                                    .remove(HtmlChunk::isEmpty)
                                    .collect(HtmlChunk.toFragment(HtmlChunk.br()));
    return chunk.toString();
  }

  @NlsSafe
  private static String getTextWithoutTag(@NotNull PhpDocLinkTag tag) {
    // Drops the first child's text. For a tag text "@link some text" whose first child is "@link",
    // the result is "some text".
    return tag.getText().substring(tag.getFirstChild().getTextLength()).trim();
  }

  @NlsSafe
  static Optional<String> getPsiFilePath(PhpDocTag tag, String url) {
    // Only these two schemes are resolved to files. Every other URL is linked as written.
    if (!(url.startsWith("project://") || url.startsWith("file://"))) {
      return Optional.empty();
    }

    final PsiReference[] refSets = tag.getReferences();
    if (ArrayUtil.isEmpty(refSets)) {
      return Optional.empty();
    }
    // Only the last reference is used to find the file. Earlier references are not consulted.
    final PsiReference fileRef = refSets[refSets.length - 1];

    if (!(fileRef instanceof PhpFileReferenceSet.PhpFileReference)) {
      return Optional.empty();
    }
    final PsiFile referencedFile = FileReferenceUtil.findFile(fileRef);
    if (referencedFile == null) {
      return Optional.empty();
    }

    final VirtualFile thisVFile = tag.getContainingFile().getVirtualFile();
    final VirtualFile vfile = referencedFile.getVirtualFile();
    // The path is relative to the file containing the tag. When no relative path is found, the
    // result is empty and the caller links the raw URL.
    final String path = VfsUtilCore.findRelativePath(thisVFile, vfile, '/');
    return Optional.ofNullable(path);
  }

  @Override
  public String getSeeItems() {
    return PhpNamedElementDocSource.getSeeItemsInternal(myDocComment, "@see");
  }

  @Override
  public String getVersion() {
    if (myDocComment == null) {
      return null;
    }
    PhpDocTag[] versionTags = myDocComment.getTagElementsByName("@version");
    if (versionTags.length == 0) {
      return null;
    }
    return PhpDocUtil.getTagValue(versionTags[0], myIsGenerationForRenderedDoc);
  }

  @Override
  public String getPackage() {
    return null;
  }

  @Override
  public String getSubpackage() {
    return null;
  }

  @Override
  public String getThrows() {
    return null;
  }

  @Override
  public boolean isDeprecated() {
    // A deprecation attribute marks the element deprecated even when it has no @deprecated tag.
    if (myElement instanceof PhpDeprecationAttributeOwner && ((PhpDeprecationAttributeOwner)myElement).getDeprecationInfo() != null) {
      return true;
    }

    PhpDocComment comment = getDocComment();
    return comment != null && PhpDocUtil.hasDocTagWithName(comment, "@deprecated");
  }

  @Override
  public String getDeprecationInfo() {

    // A non-empty attribute reason takes precedence over the tag. Without one, the method returns
    // null when there is no doc comment, "" when the comment has no @deprecated tag, and the first
    // tag's value otherwise.
    if (myElement instanceof PhpDeprecationAttributeOwner) {
      PhpDeprecationAttributeOwner.PhpDeprecationInfo info = ((PhpDeprecationAttributeOwner)myElement).getDeprecationInfo();
      String reason = info != null ? info.getReason() : null;
      if (StringUtil.isNotEmpty(reason)) return reason;
    }

    PhpDocComment docComment = getDocComment();
    if (docComment == null) {
      return null;
    }
    PhpDocTag[] tags = docComment.getTagElementsByName("@deprecated");
    if (tags.length == 0) {
      return "";
    }
    return PhpDocUtil.getTagValue(tags[0], myIsGenerationForRenderedDoc);
  }

  @Override
  public boolean isInternal() {
    PhpDocComment comment = getDocComment();
    return comment != null && PhpDocUtil.hasDocTagWithName(comment, "@internal");
  }

  @Override
  public String getInternalInfo() {
    PhpDocComment phpDocComment = getDocComment();
    if (phpDocComment == null) {
      return null;
    }

    PhpDocTag[] tags = phpDocComment.getTagElementsByName("@internal");
    if (tags.length == 0) {
      return "";
    }
    // Returned unrendered, unlike the other tag values, which go through getTagValue with the
    // rendering flag.
    return tags[0].getTagValue();
  }

  @Override
  public String getReturnDescription() {
    return null;
  }

  @Override
  public String getNamespace() {
    return null;
  }

  @Override
  public String getDeclaredIn() {
    return null;
  }

  @Override
  public String getMixin() {
    return null;
  }
}

/*
 * Supplies documentation for PHP code to the IDE: quick-navigate hints, documentation popups,
 * in-editor rendered doc comments, external URLs and link targets. Every text path first picks a
 * PhpDocSource through getDocSource, a chain of type checks that maps a PSI element to a source
 * kind, then getText turns that source into HTML sections. A boolean flag runs through getText and
 * getDocSource and separates the popup, with its definition header, signature, location and custom
 * sections, from rendered comments, which add tag-driven sections such as properties, methods,
 * authors and unknown tags. The class keeps no mutable state, only the constant tag set and the
 * logger.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.editor.Editor;
import com.intellij.openapi.progress.ProcessCanceledException;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.openapi.util.Condition;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.HtmlBuilder;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiDocCommentBase;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLinkTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ArrayCreationExpression;
import com.jetbrains.php.lang.psi.elements.ArrayIndex;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Declare;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.FunctionReference;
import com.jetbrains.php.lang.psi.elements.MultiassignmentExpression;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpDefine;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.elements.PhpUseList;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.Set;
import java.util.function.Consumer;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocumentationProvider implements DocumentationProvider {

  /**
   * Tags that rendered docs either show in their own sections or deliberately leave out; any other
   * tag is listed by addUnknownTagSection under its own name. The lookup is case-sensitive, which
   * is why both spellings of inheritdoc appear.
   */
  private static final Set<String> KNOWN_TAGS = ContainerUtil.newHashSet("@param", "@var",
                                                                         "@deprecated", "@internal", "@return", "@since",
                                                                         "@throws", "@see", "@link", "@author", "@version",
                                                                         "@package", "@since", "@uses", "@inheritdoc", "@inheritDoc",
                                                                         "@code", "@xglobal", "@property", "@property-read",
                                                                         "@property-write", "@dataProvider", "@covers",
                                                                         "@coversDefaultClass", "@depends", "@method", "@template",
                                                                         "@template-covariant", "@psalm-return", "@psalm-param",
                                                                         "@psalm-var", "@psalm-throws", "@psalm-template",
                                                                         "@psalm-template-covariant", "@phpstan-return",
                                                                         "@phpstan-param", "@phpstan-var", "@phpstan-throws",
                                                                         "@phpstan-template", "@phpstan-template-covariant", "@final",
                                                                         "@mixin", "@global");
  /**
   * Reports unexpected failures while documentation HTML is being built, using the element's text
   * as the message.
   */
  private static final Logger LOG = Logger.getInstance(PhpDocumentationProvider.class);

  @Nullable
  @Override
  public @Nls String getQuickNavigateInfo(PsiElement element, PsiElement originalElement) {
    // Returns null when no source kind matches, so no hint is shown.
    final PhpDocSource source = getDocSourceFor(element, originalElement);
    if (source == null) {
      return null;
    }

    HtmlBuilder infoBuf = new HtmlBuilder();
    // Title and return type are appended raw because the source already supplies HTML; for example
    // a title "foo()" with return type "int" gives "foo() : int".
    infoBuf.appendRaw(source.getTitle());
    final String returnType = source.getReturnType();
    if (returnType != null && returnType.length() > 0) {
      infoBuf.append(" : ").appendRaw(returnType);
    }
    return infoBuf.toString();
  }

  @Override
  public @Nls @Nullable String generateRenderedDoc(@NotNull PsiDocCommentBase comment) {
    // The comment's own owner, kept separately because getValidOwnerForDocRendering may reject it
    // while it can still be rendered directly.
    PhpPsiElement directCommentOwner = ObjectUtils.tryCast(comment.getOwner(), PhpPsiElement.class);
    PsiElement owner = getValidOwnerForDocRendering(comment);

    // case when comment in comment, in this situation owner is located in parent:
    // class A {
    //   /**
    //    // <- in this place
    //    * // @property $p comment
    //    */
    //   private int $x = 42;
    // }
    if (directCommentOwner != null && owner == null) {
      // The comment is passed in explicitly so the default source renders this comment rather than
      // whatever comment the owner would normally report.
      final PhpDocSource source = new PhpDefaultDocSource(directCommentOwner, true, (PhpDocComment) comment);
      return getText(source, directCommentOwner, directCommentOwner, true);
    }

    if (owner == null) {
      return null;
    }

    // Element and original element are the same here, because a rendered comment has no reference
    // site to take a type from.
    return getText(owner, owner, true);
  }

  @Override
  public void collectDocComments(@NotNull PsiFile file, @NotNull Consumer<? super @NotNull PsiDocCommentBase> sink) {
    if (!(file instanceof PhpFile)) {
      return;
    }

    // All doc comments in the file are gathered, whatever their depth, and only those that can be
    // tied to an owner are handed to the renderer.
    Collection<PhpDocComment> comments = ContainerUtil.filter(
      PsiTreeUtil.findChildrenOfType(file, PhpDocComment.class),
      docComment -> isValidComment(docComment)
    );
    comments.forEach(sink);
  }

  private static boolean isValidComment(PhpDocComment comment) {
    // A comment qualifies as soon as it reports an owner; the deeper owner search is tried only
    // when it does not.
    return comment.getOwner() != null || getValidOwnerForDocRendering(comment) != null;
  }

  /**
   * Finds the element whose documentation should render this comment. The owner itself wins when
   * its doc source reports a doc comment; otherwise the first named element inside the owner is
   * used, but only if this very comment is that element's doc comment, as with a declaration
   * wrapped in a statement.
   */
  private static @Nullable PsiElement getValidOwnerForDocRendering(PsiDocCommentBase comment) {
    if (!(comment instanceof PhpDocComment)) return null;

    final PsiElement owner = ((PhpDocComment)comment).getOwner();
    if (owner == null) return null;

    // The owner is passed as both element and original element, since no reference site exists
    // when rendering in place.
    final PhpDocSource source = getDocSourceFor(owner, owner);
    if (source != null && source.getDocComment() != null) return owner;

    final PhpNamedElement element = PsiTreeUtil.findChildOfType(owner, PhpNamedElement.class);
    if (element != null && comment.equals((element).getDocComment())) {
      return element;
    }

    return null;
  }

  private static @NlsSafe String getText(@NotNull PsiElement element,
                                         @NotNull PsiElement originalElement,
                                         boolean isGenerationForRenderedDoc) {
    // Rendered docs pass the flag into source creation, while popups always build a popup-mode
    // source.
    PhpDocSource source = isGenerationForRenderedDoc ? getDocSource(element, originalElement, true) : getDocSourceFor(element, originalElement);
    if (source == null) return null;
    return getText(source, element, originalElement, isGenerationForRenderedDoc);
  }

  /**
   * Builds the HTML for one source. The order of the addSection calls below is the order in which
   * sections appear, and the flag decides which sections are emitted. Returns null only when
   * nothing was appended.
   */
  private static @Nullable @NlsSafe String getText(PhpDocSource source,
                                                   @NotNull PsiElement element,
                                                   @NotNull PsiElement originalElement,
                                                   boolean isGenerationForRenderedDoc) {
    final StringBuilder buffer = new StringBuilder();

    // The nearest reference enclosing the original element, searched upward but not past the
    // enclosing statement; it feeds both the fallback type and the signature section.
    PhpReference ref = (PhpReference)PhpPsiUtil.getParentByCondition(originalElement, false, PhpReference.INSTANCEOF, Statement.INSTANCEOF);
    try {
      if (!isGenerationForRenderedDoc) {
        buffer.append("<div class='definition'><pre>")
          .append(source.getTitle());


        String returnType = source.getReturnType();
        if (returnType != null && returnType.length() > 0) {
          // A declared return type from the source takes priority over the type inferred at the
          // reference.
          buffer.append(": ").append(returnType);
        }
        else if (ref != null) {
          // Only the resolved types are shown: a signature that could not be resolved is no type to the user.
          String globalReturnType = ref.getGlobalType().toStringResolved();
          if (!globalReturnType.isEmpty()) {
            buffer.append(": <i>").append(globalReturnType).append("</i>");
          }
        }
        buffer.append("</pre></div>");
      }

      String description = source.getDescription();
      if (StringUtil.isNotEmpty(description)) {
        buffer.append("<div class='content'>").append(description).append("</div>");
      }

      if (isGenerationForRenderedDoc) {
        // Rendered docs show the source's variable text directly after the description, before the
        // sections table.
        String var = source.getVar();
        if (var != null)
          buffer.append(var);
      }

      buffer.append("<table class='sections'>");

      // The signature section appears only in an internal IDE build, and never under unit tests,
      // so test output does not depend on it.
      if (ApplicationManager.getApplication().isInternal() && !ApplicationManager.getApplication().isUnitTestMode()) {
        if (!isGenerationForRenderedDoc) {
          // add section with signature
          addSection(buffer, "Signature:", getSignature(ref, element));
        }
      }

      if (source.isDeprecated()) {
        String content = source.getDeprecationInfo();
        // A bare deprecated flag still gets a row, with an empty content cell.
        if (StringUtil.isEmpty(content)) {
          addSection(buffer, "<u><b>Deprecated</b></u>");
        }
        else {
          addSection(buffer, "<u><b>Deprecated</b></u>:", content);
        }
      }

      if (source.isInternal()) {
        String content = source.getInternalInfo();
        if (StringUtil.isEmpty(content)) {
          addSection(buffer, "<u><b>Internal</b></u>");
        }
        else {
          addSection(buffer, "<u><b>Internal</b></u>:", content);
        }
      }

      if (!isGenerationForRenderedDoc) {
        // Sections defined by the source itself, titled with their own names, appear only in
        // popups.
        for (PhpDocSection section : source.getCustomSections()) {
          addSection(buffer, section.getName() + ":", section.getContent());
        }
      }

      // These four sections appear in both modes; addSection drops any of them whose content is
      // null or empty.
      addSection(buffer, "Templates:", source.getGenerics());
      addSection(buffer, "Parameters:", source.getParameters());
      addSection(buffer, "Returns:", source.getReturn());
      addSection(buffer, "Throws:", source.getThrows());

      if (!isGenerationForRenderedDoc) {
        addSection(buffer, "Declared&nbsp;in:", source.getDeclaredIn());

        String namespace = source.getNamespace();
        // The root namespace "\\" is skipped because it adds nothing; for example "\\App\\Models"
        // is shown while "\\" alone is not.
        if (namespace != null && namespace.length() > 0 && !namespace.equals("\\")) {
          addSection(buffer, "Namespace:", namespace);
        }
      }

      if (isGenerationForRenderedDoc) {
        addSection(buffer, "Properties:", source.getProperties());
        addSection(buffer, "Methods:", source.getMethods());
        addSection(buffer, "Data providers:", source.getDataProvider());
        addSection(buffer, "Covers:", source.getCovers());
        addSection(buffer, "Covers default class:", source.getCoversDefaultClass());
        addSection(buffer, "Depends:", source.getDepends());
      }

      String packageName = source.getPackage();
      if (packageName != null) {
        String subpackage = source.getSubpackage();
        // Package and subpackage are joined with a slash, so package "Core" with subpackage "Util"
        // shows "Core/Util"; with no subpackage only "Core" is shown.
        addSection(buffer, "Package:", source.getPackage() + (subpackage == null ? "" : "/" + subpackage));
      }

      addSection(buffer, "Version:", source.getVersion());
      addSection(buffer, "Uses:", source.getUses());
      addSection(buffer, "Since:", source.getSince());

      addSection(buffer, "Links:", source.getLinks());
      addSection(buffer, "See also:", source.getSeeItems());

      addSection(buffer, "Mixin:", source.getMixin());

      if (isGenerationForRenderedDoc) {
        addSection(buffer, "Author:", source.getAuthor());
        // Unknown tags are listed only in rendered docs, after all known sections.
        addUnknownTagSection(buffer, source.getDocComment());
      }

      // The final marker is added in both modes, after all other tag sections.
      appendFinalTagInfo(buffer, source.getDocComment());

      if (element instanceof NavigationItem && !isGenerationForRenderedDoc) {
        PsiFile psiFile = element.getContainingFile();
        if (psiFile != null) {
          String sourceLoc = PhpPresentationUtil.getPresentablePathForFile(psiFile.getVirtualFile(), element.getProject());
          // The presentable path ".../" carries no location, so no source row is added for it.
          if (!".../".equals(sourceLoc)) {
            addSection(buffer, "Source:", "<span path=\"\">" + sourceLoc + "</span>");
          }
        }
      }
      buffer.append("</table>");
    }
    catch (IndexNotReadyException | ProcessCanceledException e) { // rethrow
      throw e;
    }
    catch (Throwable e) {
      LOG.error(element.getText(), e);
    }

    // An empty buffer can only come from a failure before anything was appended, and then null is
    // returned instead of an empty page.
    return buffer.length() > 0 ? buffer.toString() : null;
  }

  @Override
  public @Nls @Nullable String generateDoc(@NotNull PsiElement element, @Nullable PsiElement originalElement) {
    // Only valid PHP PSI elements are documented; when no original element is given, the element
    // itself serves as the context.
    if (element instanceof PhpPsiElement && element.isValid()) {
      return getText(element, originalElement == null ? element : originalElement, false);
    }
    return null;
  }

  /**
   * Prefers the reference's signature, then the element's type, and falls back to "?" when neither
   * exists, so the section is never empty.
   */
  public static String getSignature(PhpReference ref, PsiElement element) {
    @NlsSafe String signature = ref != null ? ref.getSignature()
                                            : element instanceof PhpTypedElement ? ((PhpTypedElement)element).getType()
                                              .toString() : "?";
    return PhpDocUtil.wrapWithCode(signature);
  }

  public List<String> getUrlFor(PsiElement element, @Nullable PsiElement originalElement) {
    ArrayList<String> urls = new ArrayList<>();
    // URLs taken from the element's own link tags come first; the manual lookup is used only when
    // there are none.
    addDocUrls(element, urls);
    if (urls.isEmpty()) {
      // The lookup needs a name, taken from a named element or a reference; other elements get no
      // URL. For a function named strlen the pattern becomes "strlen".
      String name = element instanceof PhpNamedElement ? ((PhpNamedElement)element).getName() :
                    element instanceof PhpReference ? ((PhpReference)element).getName() :
                    null;
      if (name != null) {
        urls.add("https://www.php.net/manual-lookup.php?pattern=" + name + "&amp;lang=en");
      }
    }
    return urls;
  }

  /**
   * Only named elements carry doc comments here; for any other element the list is left unchanged.
   * Link tags without a URL are skipped.
   */
  public static void addDocUrls(PsiElement element, ArrayList<? super String> urls) {
    final PhpDocComment comment = ObjectUtils.doIfCast(element, PhpNamedElement.class, o -> o.getDocComment());
    if (comment != null) {
      final PhpDocLinkTag[] tags = comment.getLinkTags();
      if (tags != null) {
        for (final PhpDocLinkTag linkTag : tags) {
          final String url = linkTag.getURL();
          if (url != null) {
            urls.add(url);
          }
        }
      }
    }
  }

  @Override
  public @Nullable PsiElement getDocumentationElementForLink(PsiManager psiManager, String link, PsiElement context) {
    // When a link resolves to several elements any one of them is used; a link that resolves to
    // nothing yields null.
    return PhpDocLinkResolver.resolve(link, context).stream().map(PhpDocLinkResolver.Result::getElement).findAny().orElse(null);
  }

  @Override
  public @Nullable PsiElement getCustomDocumentationElement(@NotNull Editor editor, @NotNull PsiFile file, @Nullable PsiElement contextElement, int targetOffset) {
    // Array literals, list assignments and array indexes are excluded so the search moves past
    // them to an enclosing reference.
    Condition<PsiElement> condition = e -> e instanceof PhpReference &&
                                           !(e instanceof ArrayCreationExpression) &&
                                           !(e instanceof MultiassignmentExpression) &&
                                           !(e instanceof ArrayIndex);
    // The upward search stops at the enclosing statement, so a reference in an outer statement is
    // never chosen.
    PhpReference ref = (PhpReference)PhpPsiUtil.getParentByCondition(contextElement, false, condition, Statement.INSTANCEOF);
    if(ref != null) {
      PsiElement resolve = ref.resolve();
      // An unresolved variable is documented as itself, so a popup can still be shown for it.
      if(ref instanceof Variable && resolve == null) {
        return ref;
      }
      else if(ref instanceof FunctionReference && ref.getParent() instanceof PhpDefine) {
        // In a define call the first argument holds the constant's name; when the caret is inside
        // it, null is returned and no custom element is chosen.
        PsiElement parameter = ((FunctionReference) ref).getParameter(0);
        if(parameter != null && parameter.getTextRange().contains(targetOffset)) {
          return null;
        }
      }
      // In every other case the resolved declaration is documented, or null when resolution fails.
      if(resolve != null) {
        return resolve;
      }
    }
    return null;
  }

  public static @Nullable PhpDocSource getDocSourceFor(@NotNull PsiElement element, @NotNull PsiElement originalElement) {
    return getDocSource(element, originalElement, false);
  }

  /**
   * Checks run in a fixed order and the first match wins, so a more specific kind must stay above
   * any broader kind it also satisfies, with the named-element and plain PHP element cases last as
   * fallbacks.
   */
  private static @Nullable PhpDocSource getDocSource(@NotNull PsiElement element, @NotNull PsiElement originalElement, boolean isGenerationForRenderedDoc) {
    if (element instanceof PhpFile) {
      return new PhpFileDocSource((PhpFile)element, isGenerationForRenderedDoc);
    }

    if (element instanceof PhpUseList || element instanceof Declare) {
      // Use lists and declare statements are documented as their containing file.
      return new PhpFileDocSource((PhpFile)element.getContainingFile(), isGenerationForRenderedDoc);
    }

    if (element instanceof PhpNamespace) {
      return new PhpNamespaceDocSource((PhpNamespace)element, isGenerationForRenderedDoc);
    }

    if (element instanceof Parameter) {
      return new PhpParameterDocSource((Parameter)element, isGenerationForRenderedDoc);
    }

    if (element instanceof PhpDocProperty) {
      return new PhpPropertyDocSource((PhpDocProperty)element, isGenerationForRenderedDoc);
    }

    if (element instanceof PhpDocMethod) {
      return new PhpDocMethodSource((PhpDocMethod)element, isGenerationForRenderedDoc);
    }

    if (element instanceof PhpClassMember) {
      return new PhpClassMemberDocSource((PhpClassMember)element, isGenerationForRenderedDoc);
    }

    if (element instanceof Function) {
      return new PhpFunctionDocSource((Function)element, isGenerationForRenderedDoc);
    }

    if (element instanceof PhpClassAlias) {
      return new PhpClassAliasDocSource((PhpClassAlias)element, isGenerationForRenderedDoc);
    }

    if (element instanceof PhpClass) {
      return new PhpClassDocSource((PhpClass)element, isGenerationForRenderedDoc);
    }

    if (element instanceof ClassReference) {
      return new PhpClassRefDocSource((ClassReference)element, isGenerationForRenderedDoc);
    }

    if (element instanceof PhpNamedElement) {
      // A named element reached from a variable use gets a source that also knows that variable.
      final Variable var = PhpVarDocSource.getVariable(originalElement);
      if (var != null) {
        return new PhpVarDocSource((PhpNamedElement)element, var, isGenerationForRenderedDoc);
      }
      return new PhpNamedElementDocSource((PhpNamedElement)element, isGenerationForRenderedDoc);
    }

    if (element instanceof PhpPsiElement) {
      return new PhpDefaultDocSource((PhpPsiElement)element, isGenerationForRenderedDoc);
    }

    return null;
  }

  /**
   * Adds a row with the name in one cell and the content in another; null or empty content adds
   * nothing at all.
   */
  private static void addSection(@NotNull StringBuilder buffer, @NotNull String name, @Nullable String content) {
    if (StringUtil.isNotEmpty(content)) {
      buffer.append("<tr><td valign='top' class='section'><p>");
      buffer.append(name);
      buffer.append("</td><td valign='top'>");
      buffer.append(content);
      buffer.append("</td>");
    }
  }

  /**
   * Used for flag-like entries such as deprecated, internal or final with no text, which always
   * add a row whose content cell is empty.
   */
  private static void addSection(@NotNull StringBuilder buffer, @NotNull String name) {
    buffer.append("<tr><td valign='top' class='section'><p>");
    buffer.append(name);
    buffer.append("</td><td valign='top'>");
    buffer.append("</td>");
  }

  private static void addUnknownTagSection(StringBuilder buffer, PhpDocComment comment) {
    // Only tags that are direct children of the comment are examined.
    Collection<PhpDocTag> tags = PhpPsiUtil.getChildren(comment, PhpDocTag.INSTANCEOF);
    for (PhpDocTag tag : tags) {
      if (!KNOWN_TAGS.contains(tag.getName())) {
        appendTagInfo(buffer, tag);
      }
    }
  }

  private static void appendTagInfo(StringBuilder buffer, @Nullable PhpDocTag tag) {
    if (tag == null) {
      return;
    }
    String value = getTagValue(tag);
    if (!value.isEmpty()) {
      // Angle brackets are replaced with numeric character references so a tag value is shown as
      // text rather than parsed as HTML; for example "array<int>" becomes "array&#60int&#62". The
      // tag name is not escaped.
      addSection(buffer, tag.getName(), value.replace("<", "&#60").replace(">", "&#62"));
    }
    else {
      addSection(buffer, tag.getName());
    }
  }

  private static void appendFinalTagInfo(StringBuilder buffer, PhpDocComment comment) {
    if (comment == null) return;
    // Only the first final tag is shown, even if the comment has several.
    PhpDocTag tag = ArrayUtil.getFirstElement(comment.getTagElementsByName("@final"));
    if (tag == null) return;

    String content = getTagValue(tag);
    if (StringUtil.isEmpty(content)) {
      addSection(buffer, "<u><b>Final</b></u>");
    }
    else {
      addSection(buffer, "<u><b>Final</b></u>:", content);
    }
  }

  /**
   * Joins the text of the tag's child elements with single spaces; for children "string" and
   * "$name" the result is "string $name", and a tag without children gives an empty string.
   */
  private static String getTagValue(@NotNull PhpDocTag tag) {
    StringBuilder buffer = new StringBuilder();

    for (PsiElement element : tag.getChildren()) {
      buffer.append(element.getText());
      buffer.append(" ");
    }

    if (buffer.length() > 0) {
      // Removes the space added after the last child, so no trailing space is left.
      buffer.setLength(buffer.length() - 1);
    }
    return buffer.toString();
  }
}

/*
 * Builds the PHP documentation popup, the quick-navigation hint and the external documentation
 * URLs for PSI elements. getDocSourceFor picks a PhpDocSource subtype by the element's kind.
 * getQuickNavigateInfo and getText both read the title, return type and sections from that source,
 * and getText assembles an HTML page through addSection, which drops empty sections. getUrlFor
 * collects @link URLs from the element's doc comment via addDocUrls and getDocComment, and falls
 * back to a php.net manual lookup by name. Links clicked inside the docs resolve through
 * PhpDocLinkResolver to one of the elements it finds.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.application.ApplicationManager;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.openapi.project.IndexNotReadyException;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.PsiManager;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLinkTag;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassAlias;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Statement;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocumentationProvider implements DocumentationProvider {
  private static final Logger LOG = Logger.getInstance(PhpDocumentationProvider.class);

  public PhpDocumentationProvider() {
  }

  @Nullable
  public String getQuickNavigateInfo(PsiElement element, PsiElement originalElement) {
    // Produces a one-line hint of title plus return type; e.g. title T with return type int gives
    // "T : int", and a null or empty return type leaves only T.
    PhpDocSource source = getDocSourceFor(element, originalElement);
    if (source == null) {
      return null;
    }
    StringBuilder infoBuf = new StringBuilder();
    infoBuf.append(source.getTitle());
    String returnType = source.getReturnType();
    if (returnType != null && returnType.length() > 0) {
      infoBuf.append(" : ").append(returnType);
    }
    return infoBuf.toString();
  }

  @Nullable
  private static String getText(@NotNull PsiElement element, @NotNull PsiElement originalElement) {
    StringBuffer buffer = new StringBuffer();

    // Nearest PhpReference found going up from the original element, with Statement as the stop
    // condition; it feeds the internal signature line and is the type fallback when the doc source
    // declares no return type.
    PhpReference ref = PhpPsiUtil.getParentByCondition(originalElement, false, PhpReference.INSTANCEOF, Statement.INSTANCEOF);

    // The signature line appears only in an internal IDE session outside unit-test mode; the break
    // after it is written even when no reference was found.
    if (ApplicationManager.getApplication().isInternal() && !ApplicationManager.getApplication().isUnitTestMode()) {
      if (ref != null) {
        buffer.append("signature: ").append(ref.getSignature());
      }
      buffer.append("<br/>");
    }

    // Any failure other than IndexNotReadyException is logged with the element's text, and
    // whatever the buffer holds so far is still returned.
    try {
      PhpDocSource source = getDocSourceFor(element, originalElement);
      if (source == null) {
        return null;
      }
      buffer.append("<b>").append(source.getTitle()).append("</b>");
      String returnType = source.getReturnType();
      if (returnType != null && returnType.length() > 0) {
        buffer.append(" ").append(returnType).append("");
      }
      else if (ref != null) {
        // With no declared return type, the inferred type of the enclosing reference is shown in
        // italics, rendered relative to the original element's location.
        buffer.append(" <i>").append(ref.getType().globalLocationAware(originalElement)).append("</i>");
      }
      buffer.append("<br>");
      // The description has no heading, so addSection gives it a zero-width indent cell instead of
      // the 20-wide one used by named sections.
      addSection(buffer, null, source.getDescription());

      if (source.isDeprecated()) {
        buffer.append("<p><u><b>Deprecated</b></u> ").append(source.getDeprecationInfo()).append("</p><br>");
      }

      if (source.isInternal()) {
        buffer.append("<p><u><b>Internal</b></u> ").append(source.getInternalInfo()).append("</p><br>");
      }
      addSection(buffer, "Parameters", source.getParameters());
      addSection(buffer, "Returns", source.getReturnDescription());
      addSection(buffer, "Throws", source.getThrows());

      addSection(buffer, "Declared in", source.getDeclaredIn());

      String namespace = source.getNamespace();
      // The global namespace "\" is not shown as a section, nor is a null or empty namespace.
      if (namespace != null && namespace.length() > 0 && !namespace.equals("\\")) {
        addSection(buffer, "Namespace", namespace);
      }

      String packageName = source.getPackage();
      if (packageName != null) {
        String subpackage = source.getSubpackage();
        // Package and subpackage are joined with a slash, e.g. package A with subpackage B shows
        // "A/B"; without a subpackage only A appears.
        addSection(buffer, "Package", source.getPackage() + (subpackage == null ? "" : "/" + subpackage));
      }
      addSection(buffer, "Version", source.getVersion());
      addSection(buffer, "Uses", source.getUses());
      addSection(buffer, "Since", source.getSince());

      addSection(buffer, "Links", source.getLinks());
      addSection(buffer, "See also", source.getSeeItems());

      if (element instanceof NavigationItem) {
        PsiFile psiFile = element.getContainingFile();
        if (psiFile != null) {
          String sourceLoc = PhpPresentationUtil.getPresentablePathForFile(psiFile.getVirtualFile(), element.getProject());
          // A presentable path of ".../" is treated as no usable location, and the Source section
          // is skipped.
          if (!".../".equals(sourceLoc)) {
            addSection(buffer, "Source", "<span path=\"\">" + sourceLoc + "</span>");
          }
        }
      }
    }
    catch (IndexNotReadyException e) {
      // IndexNotReadyException is rethrown rather than logged, so it reaches the caller instead of
      // being swallowed by the generic catch below.
      throw e;
    }
    catch (Throwable e) {
      LOG.error(element.getText(), e);
    }
    // An empty buffer yields null rather than an empty page.
    return buffer.length() > 0 ? buffer.toString() : null;
  }

  @Nullable
  public String generateDoc(@NotNull PsiElement element, @Nullable PsiElement originalElement) {
    // Only valid PHP PSI elements are documented; a missing original element falls back to the
    // element itself, so getText always gets two non-null arguments.
    if (element instanceof PhpPsiElement && element.isValid()) {
      return getText(element, originalElement == null ? element : originalElement);
    }

    return null;
  }

  public List<String> getUrlFor(PsiElement element, @Nullable PsiElement originalElement) {
    ArrayList<String> urls = new ArrayList<>();
    addDocUrls(element, originalElement, urls);

    // The php.net manual lookup is added only when the doc comment supplied no @link URL, and the
    // element or reference name is appended to the query as is.
    if (urls.isEmpty()) {
      String name = element instanceof PhpNamedElement
                    ? ((PhpNamedElement)element).getName()
                    : element instanceof PhpReference ? ((PhpReference)element).getName() : null;
      if (name != null) urls.add("http://www.php.net/manual-lookup.php?pattern=" + name + "&lang=en");
    }
    return urls;
  }

  public static void addDocUrls(PsiElement element, PsiElement originalElement, ArrayList<String> urls) {
    PhpDocComment comment = getDocComment(element, originalElement);
    if (comment != null) {
      PhpDocLinkTag[] tags = comment.getLinkTags();
      if (tags != null) {
        for (PhpDocLinkTag linkTag : tags) {
          String url = linkTag.getURL();
          if (url != null) urls.add(url);
        }
      }
    }
  }

  @Nullable
  private static PhpDocComment getDocComment(@Nullable PsiElement element, @Nullable PsiElement originalElement) {
    if (element == null) {
      return null;
    }
    else if (element instanceof Constant) {
      // Constants get their doc comment through PhpConstDocSource instead of
      // PhpNamedElement.getDocComment.
      return PhpConstDocSource.getConstDocComment(element);
    }
    else {
      return element instanceof PhpNamedElement ? ((PhpNamedElement)element).getDocComment() : null;
    }
  }

  @Nullable
  public PsiElement getDocumentationElementForLookupItem(PsiManager psiManager, Object object, PsiElement element) {
    // Lookup items never map to a documentation element in this provider.
    return null;
  }

  @Nullable
  public PsiElement getDocumentationElementForLink(PsiManager psiManager, String link, PsiElement context) {
    // Only one of the resolved link targets is used; a link with no resolved result gives null.
    return PhpDocLinkResolver.resolve(link, context).stream().map(PhpDocLinkResolver.Result::getElement).findAny().orElse(null);
  }

  @Nullable
  private static PhpDocSource getDocSourceFor(@NotNull PsiElement element, @NotNull PsiElement originalElement) {
    // The first matching branch wins, so the order decides which source an element matching
    // several types gets; e.g. PhpDocProperty and PhpDocMethod are tested before PhpClassMember,
    // and PhpClassAlias before PhpClass.
    if (element instanceof PhpFile) {
      return new PhpFileDocSource((PhpFile)element);
    }
    else if (element instanceof PhpNamespace) {
      return new PhpNamespaceDocSource((PhpNamespace)element);
    }
    else if (element instanceof Constant) {
      return new PhpConstDocSource((Constant)element);
    }
    else if (element instanceof Parameter) {
      return new PhpParameterDocSource((Parameter)element);
    }
    else if (element instanceof PhpDocProperty) {
      return new PhpPropertyDocSource((PhpDocProperty)element);
    }
    else if (element instanceof PhpDocMethod) {
      return new PhpDocMethodSource((PhpDocMethod)element);
    }
    else if (element instanceof PhpClassMember) {
      return new PhpClassMemberDocSource((PhpClassMember)element);
    }
    else if (element instanceof Function) {
      return new PhpFunctionDocSource((Function)element);
    }
    else if (element instanceof PhpClassAlias) {
      return new PhpClassAliasDocSource((PhpClassAlias)element);
    }
    else if (element instanceof PhpClass) {
      return new PhpClassDocSource((PhpClass)element);
    }
    else if (element instanceof ClassReference) {
      return new PhpClassRefDocSource((ClassReference)element);
    }
    else if (element instanceof PhpNamedElement) {
      // When the original element yields a Variable, the named element is documented through that
      // variable; otherwise as a plain named element.
      Variable variable = PhpVarDocSource.getVariable(originalElement);
      if (variable != null) {
        return new PhpVarDocSource((PhpNamedElement)element, variable);
      }

      return new PhpNamedElementDocSource((PhpNamedElement)element);
    }
    else if (element instanceof PhpPsiElement) {
      return new PhpDefaultDocSource((PhpPsiElement)element);
    }
    return null;
  }

  /**
   * Writes nothing for null or empty content. A named section gets a subscript "Name:" heading and
   * a 20-wide spacer cell before the content; an unnamed one gets a 0-wide spacer.
   */
  private static void addSection(StringBuffer buffer, @Nullable String name, String content) {
    if (content != null && content.length() > 0) {
      if (name != null) buffer.append("<p><sub>").append(name).append(":</sub><br>");
      buffer.append("<table width='100%'><tr>");
      buffer.append("<td width='").append(name == null ? "0" : "20").append("'/><td>").append(content).append("</td>");
      buffer.append("</tr></table>");
    }
  }
}

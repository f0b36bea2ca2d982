/*
 * Supplies PHP documentation to the IDE: a one-line quick-navigate summary, full HTML
 * documentation, external URLs and link targets. Both text paths first pick a PhpDocSource for the
 * element in getDocSourceFor, then read its title, return type and sections from it. getText emits
 * the sections in a fixed order through addSection, which drops empty content. getUrlFor works
 * apart from the sources: it reads link tags straight from the doc comment that getDocComment
 * finds, with a special case for constants.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiManager;
import com.jetbrains.php.PhpPresentationUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocMethod;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocProperty;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocLinkTag;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpClassMember;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpNamespace;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocumentationProvider implements DocumentationProvider {
  /**
   * Keyed by class name; getText reports through it any failure raised while rendering.
   */
  private static final Logger LOG = Logger.getInstance(PhpDocumentationProvider.class.getName());

  /**
   * Gives the source title, then " : " and the return type when that is non-empty. For example,
   * title "foo($a)" with type "int" gives "foo($a) : int". originalElement is not used.
   */
  public String getQuickNavigateInfo(PsiElement element, PsiElement originalElement) {
    PhpDocSource source = getDocSourceFor(element);
    final StringBuilder infoBuf = new StringBuilder();
    infoBuf.append(source.getTitle());
    final String returnType = source.getReturnType();
    if (returnType != null && returnType.length() > 0) {
      infoBuf.append(" : ").append(returnType);
    }
    return infoBuf.toString();
  }

  /**
   * Sections come in this order: bold title with return type, the untitled description, a
   * deprecation notice, then the named sections. addSection skips any section whose content is
   * null or empty.
   */
  @Nullable
  private static String getText(PsiElement element) {
    final StringBuffer buffer = new StringBuffer();

    // Any Throwable raised while rendering is logged with the element's text and swallowed, so the
    // HTML built up to that point is still returned.
    try {
      final PhpDocSource source = getDocSourceFor(element);
      buffer.append("<b>").append(source.getTitle()).append("</b>");

      String returnType = source.getReturnType();

      if (returnType != null && returnType.length() > 0) {
        buffer.append(" ").append(returnType).append("");
      }
      buffer.append("<br>");

      // A null name renders the description with no heading and a zero-width indent cell.
      addSection(buffer, null, source.getDescription());

      if (source.isDeprecated()) {
        buffer.append("<p><u><b>Deprecated</b></u> ").append(source.getDeprecationInfo()).append("</p><br>");
      }

      addSection(buffer, "Parameters", source.getParameters());
      addSection(buffer, "Returns", source.getReturnDescription());
      addSection(buffer, "Throws", source.getThrows());
      addSection(buffer, "Declared in", source.getDeclaredIn());
      final String namespace = source.getNamespace();
      // A namespace that is just a single backslash is not shown.
      if (namespace != null && namespace.length() > 0 && !namespace.equals("\\")) {
        addSection(buffer, "Namespace", namespace);
      }
      final String packageName = source.getPackage();
      // The package is shown as "package/subpackage" when there is a subpackage, e.g. "Core" and
      // "IO" give "Core/IO"; without a package the subpackage is ignored.
      if (packageName != null) {
        final String subpackage = source.getSubpackage();
        addSection(buffer, "Package", source.getPackage() + (subpackage == null? "":"/" + subpackage));
      }
      addSection(buffer, "Version", source.getVersion());
      addSection(buffer, "Uses", source.getUses());
      addSection(buffer, "Since", source.getSince());
      addSection(buffer, "Links", source.getLinks());
      addSection(buffer, "See also", source.getSeeItems());

      // Only navigable elements get a Source section, and a presentable path of ".../" is treated
      // as no usable location and left out.
      if (element instanceof NavigationItem) {
        final String sourceLoc = PhpPresentationUtil.getPresentablePathForFile(
          element.getContainingFile().getVirtualFile(),
          element.getProject());
        if (!".../".equals(sourceLoc)) {
          addSection(buffer, "Source", sourceLoc);
        }
      }
    } catch (Throwable e) {
      LOG.error(element.getText(), e);
    }
    // Null only when nothing at all was appended.
    return buffer.length() > 0 ? buffer.toString():null;
  }

  /**
   * The full documentation is getText's HTML; originalElement is ignored.
   */
  public String generateDoc(PsiElement element, @Nullable PsiElement originalElement) {
    return getText(element);
  }

  /**
   * Collects the URL of each link tag in the element's doc comment, skipping null URLs. Returns an
   * empty list, never null, when there is no comment or no tags.
   */
  public List<String> getUrlFor(PsiElement element, @Nullable PsiElement originalElement) {
    final PhpDocComment comment = getDocComment(element);
    final ArrayList<String> urls = new ArrayList<String>();
    if (comment != null) {
      PhpDocLinkTag[] tags = comment.getLinkTags();
      if (tags != null) {
        for (PhpDocLinkTag linkTag : tags) {
          String url = linkTag.getURL();
          if (url != null) {
            urls.add(url);
          }
        }
      }
    }
    return urls;
  }

  /**
   * Constants get their comment through PhpConstDocSource.getConstDocComment, other named elements
   * supply their own, and a null or unnamed element gives null.
   */
  @Nullable
  private static PhpDocComment getDocComment(@Nullable PsiElement element) {
    if (element == null) {
      return null;
    }

    if (element instanceof Constant) {
      return PhpConstDocSource.getConstDocComment(element);
    }

    return element instanceof PhpNamedElement? ((PhpNamedElement) element).getDocComment() : null;
  }

  /**
   * No documentation element is supplied for lookup items.
   */
  public PsiElement getDocumentationElementForLookupItem(
    PsiManager psiManager, Object object, PsiElement element
  ) {
    return null;
  }

  /**
   * Resolves a link inside rendered documentation, relative to context, through
   * PhpDocLinkResolver.
   */
  public PsiElement getDocumentationElementForLink(PsiManager psiManager, String link, PsiElement context) {
    return new PhpDocLinkResolver(link, context).resolveLink();
  }

  /**
   * The instanceof checks run in order and the first match wins. An element that matches several
   * checks therefore gets the earliest one's source; for example, an element that is both a
   * PhpClassMember and a Function gets PhpClassMemberDocSource. Anything that is not a
   * PhpNamedElement falls through to PhpDefaultDocSource.
   */
  @NotNull
  private static PhpDocSource getDocSourceFor(PsiElement element) {
    PhpDocSource source;

    if (element instanceof PhpFile) {
      source = new PhpFileDocSource((PhpFile) element);
      if (source != null) return source;
    } else if (element instanceof PhpNamespace) {
      source = new PhpNamespaceDocSource((PhpNamespace) element);
      if (source != null) return source;
    } else if (element instanceof Constant) {
      source = new PhpConstDocSource((Constant) element);
      if (source != null) return source;
    } else if (element instanceof Parameter) {
      source = new PhpParameterDocSource((Parameter) element);
      if (source != null) return source;
    } else if (element instanceof PhpDocProperty) {
      source = new PhpPropertyDocSource((PhpDocProperty) element);
      if (source != null) return source;
    } else if (element instanceof PhpDocMethod) {
      source = new PhpDocMethodSource((PhpDocMethod) element);
      if (source != null) return source;
    } else if (element instanceof PhpClassMember) {
      source = new PhpClassMemberDocSource((PhpClassMember) element);
      if (source != null) return source;
    } else if (element instanceof Function) {
      source = new PhpFunctionDocSource((Function) element);
      if (source != null) return source;
    } else if (element instanceof PhpClass) {
      source = new PhpClassDocSource((PhpClass) element);
      if (source != null) return source;
    } else if (element instanceof ClassReference) {
      source = new PhpClassRefDocSource((ClassReference) element);
      if (source != null) return source;
    } else if (element instanceof PhpNamedElement) {
      source = new PhpNamedElementDocSource((PhpNamedElement) element);
      if (source != null) return source;
    } else{
      source = new PhpDefaultDocSource(element);
      if (source != null) return source;
    }
    throw new IllegalStateException("Should not get here");
  }

  /**
   * A named section gets a "<p><sub>Name:</sub><br>" heading and a 20-wide indent cell, while an
   * unnamed one gets no heading and a 0-wide cell. The content is inserted as HTML without
   * escaping.
   */
  private static void addSection(StringBuffer buffer, @Nullable String name, String content) {
    if (content != null && content.length() > 0) {
      if (name != null) {
        buffer.append("<p><sub>").append(name).append(":</sub><br>");
      }
      buffer.append("<table width='100%'><tr>");
      buffer.append("<td width='").append(name == null ? "0" : "20").append("'/><td>").append(content).append("</td>");
      buffer.append("</tr></table>");
    }
  }
}

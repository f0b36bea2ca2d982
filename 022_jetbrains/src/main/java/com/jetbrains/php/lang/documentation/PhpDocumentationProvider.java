/*
 * Builds quick-navigate text and HTML documentation for PHP PSI elements, and finds their
 * documentation URLs and link targets. Each request first goes through getDocSourceFor, which
 * picks a PhpDocSource for the element's kind. getQuickNavigateInfo joins that source's title and
 * return type. generateDoc goes through getText, which writes the source's parts one after another
 * as HTML sections through addSection. getUrlFor collects the @link URLs from the element's doc
 * comment and falls back to a php.net manual lookup by name; link targets are resolved by
 * PhpDocLinkResolver.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.lang.documentation.DocumentationProvider;
import com.intellij.navigation.NavigationItem;
import com.intellij.openapi.diagnostic.Logger;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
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
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;
import com.jetbrains.php.lang.psi.elements.Variable;

import java.util.ArrayList;
import java.util.List;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpDocumentationProvider implements DocumentationProvider {

    /**
     * Used only by getText, to report exceptions thrown while the HTML is built.
     */
    private static final Logger LOG = Logger.getInstance(PhpDocumentationProvider.class.getName());

    /**
     * Returns the title alone, or "title : returnType" when the return type is non-empty; e.g.
     * title "foo($a)" with return type "int" gives "foo($a) : int". Returns null when
     * getDocSourceFor has no source for the element.
     */
    @Nullable
    public String getQuickNavigateInfo(PsiElement element, PsiElement originalElement) {

        PhpDocSource source = getDocSourceFor(element, originalElement);
        if (source == null) {
            return null;
        }

        final StringBuilder infoBuf = new StringBuilder();
        infoBuf.append(source.getTitle());
        final String returnType = source.getReturnType();
        if (returnType != null && returnType.length() > 0) {
            infoBuf.append(" : ").append(returnType);
        }
        return infoBuf.toString();
    }

    /**
     * Sections come in a fixed order: bold title and return type, the description with no heading,
     * the deprecated and internal notes, then the named sections. Any Throwable is logged with the
     * element's text, and whatever was appended before it is still returned; an empty buffer gives
     * null.
     */
    @Nullable
    private static String getText(@NotNull PsiElement element, @NotNull PsiElement originalElement) {
        final StringBuffer buffer = new StringBuffer();
        try {
            final PhpDocSource source = getDocSourceFor(element, originalElement);
            if (source == null) {
                return null;
            }

            buffer.append("<b>").append(source.getTitle()).append("</b>");
            String returnType = source.getReturnType();
            if (returnType != null && returnType.length() > 0) {
                buffer.append(" ").append(returnType).append("");
            }
            buffer.append("<br>");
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

            final String namespace = source.getNamespace();
            // A lone backslash, the PHP global namespace, gets no Namespace section.
            if (namespace != null && namespace.length() > 0 && !namespace.equals("\\")) {
                addSection(buffer, "Namespace", namespace);
            }

            final String packageName = source.getPackage();
            if (packageName != null) {
                String subpackage = source.getSubpackage();
                // Package and subpackage are joined by a slash, e.g. "Core" and "Util" give
                // "Core/Util"; the subpackage is shown only when a package is present.
                addSection(buffer, "Package", source.getPackage() + (subpackage == null ? "" : ("/" + subpackage)));
            }

            addSection(buffer, "Version", source.getVersion());
            addSection(buffer, "Uses", source.getUses());
            addSection(buffer, "Since", source.getSince());
            addSection(buffer, "Links", source.getLinks());
            addSection(buffer, "See also", source.getSeeItems());

            // A source path is added only for navigable elements that sit in a file, and a path of
            // ".../" is left out.
            if (element instanceof NavigationItem) {
                PsiFile psiFile = element.getContainingFile();
                if (psiFile != null) {
                    final String sourceLoc = PhpPresentationUtil.getPresentablePathForFile(psiFile.getVirtualFile(), element.getProject());
                    if (!".../".equals(sourceLoc)) {
                        addSection(buffer, "Source", sourceLoc);
                    }
                }
            }

        } catch (Throwable e) {
            LOG.error(element.getText(), e);
        }

        return buffer.length() > 0 ? buffer.toString() : null;
    }

    /**
     * Only PhpPsiElement gets documentation. A null originalElement is replaced by the element
     * itself, so getText and getDocSourceFor receive non-null arguments.
     */
    @Nullable
    public String generateDoc(@NotNull PsiElement element, @Nullable PsiElement originalElement) {
        if (!(element instanceof PhpPsiElement)) {
            return null;
        }
        return getText(element, originalElement == null ? element : originalElement);
    }

    /**
     * URLs from the doc comment's link tags come first. Only when there are none is a php.net
     * lookup added, using the name of a named element or reference; e.g. an unlinked strlen gives
     * one URL with pattern=strlen. With neither, the list is empty.
     */
    public List<String> getUrlFor(PsiElement element, @Nullable PsiElement originalElement) {
        ArrayList<String> urls = new ArrayList<String>();
        addDocUrls(element, originalElement, urls);
        if (urls.isEmpty()) {
            String name = element instanceof PhpNamedElement ? ((PhpNamedElement) element).getName() : element instanceof PhpReference ? ((PhpReference) element).getName() : null;
            if (name != null) {
                urls.add("http://www.php.net/manual-lookup.php?pattern=" + name + "&lang=en");
            }
        }
        return urls;
    }

    /**
     * Appends each non-null link-tag URL to the caller's list, in tag order; adds nothing when
     * there is no doc comment or no link tags.
     */
    public static void addDocUrls(PsiElement element, PsiElement originalElement, ArrayList<String> urls) {
        PhpDocComment comment = getDocComment(element, originalElement);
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
    }

    /**
     * Constants get their comment through PhpConstDocSource.getConstDocComment, other named
     * elements use their own doc comment, and anything else gives null.
     */
    @Nullable
    private static PhpDocComment getDocComment(@Nullable PsiElement element, @Nullable PsiElement originalElement) {
        if (element == null) {
            return null;
        }
        if (element instanceof Constant) {
            return PhpConstDocSource.getConstDocComment(element);
        }
        return element instanceof PhpNamedElement ? ((PhpNamedElement) element).getDocComment() : null;
    }

    /**
     * Completion items get no documentation element from this provider.
     */
    public PsiElement getDocumentationElementForLookupItem(PsiManager psiManager, Object object, PsiElement element) {
        return null;
    }

    /**
     * Resolves the link text against the context element to find the element it names.
     */
    public PsiElement getDocumentationElementForLink(PsiManager psiManager, String link, PsiElement context) {
        return new PhpDocLinkResolver(link, context).resolveLink();
    }

    /**
     * The first check that matches wins, so the order of the checks decides which source an
     * element that fits several types receives. PhpNamedElement and PhpPsiElement come last as
     * fallbacks, and moving either of them up would hide the checks below it.
     */
    @Nullable
    private static PhpDocSource getDocSourceFor(@NotNull PsiElement element, @NotNull PsiElement originalElement) {
        if (element instanceof PhpFile) {
            return new PhpFileDocSource((PhpFile) element);
        } else if (element instanceof PhpNamespace) {
            return new PhpNamespaceDocSource((PhpNamespace) element);
        } else if (element instanceof Constant) {
            return new PhpConstDocSource((Constant) element);
        } else if (element instanceof Parameter) {
            return new PhpParameterDocSource((Parameter) element);
        } else if (element instanceof PhpDocProperty) {
            return new PhpPropertyDocSource((PhpDocProperty) element);
        } else if (element instanceof PhpDocMethod) {
            return new PhpDocMethodSource((PhpDocMethod) element);
        } else if (element instanceof PhpClassMember) {
            return new PhpClassMemberDocSource((PhpClassMember) element);
        } else if (element instanceof Function) {
            return new PhpFunctionDocSource((Function) element);
        } else if (element instanceof PhpClass) {
            return new PhpClassDocSource((PhpClass) element);
        } else if (element instanceof ClassReference) {
            return new PhpClassRefDocSource((ClassReference) element);
        } else if (element instanceof PhpNamedElement) {
            // If PhpVarDocSource.getVariable finds a Variable from the original element, the
            // variable source is used; otherwise the generic named-element source is used.
            Variable var = PhpVarDocSource.getVariable(originalElement);
            if (var != null) {
                return new PhpVarDocSource((PhpNamedElement) element, var);
            }

            return new PhpNamedElementDocSource((PhpNamedElement) element);
        } else if (element instanceof PhpPsiElement) {
            return new PhpDefaultDocSource((PhpPsiElement) element);
        } else {
            return null;
        }
    }

    /**
     * Content that is null or empty adds nothing. A name adds a "name:" heading. The content then
     * sits in a full-width table whose first cell is 20 wide as an indent, or 0 when there is no
     * name, so the description is not indented; e.g. ("Since", "5.3") gives heading "Since:" and
     * then an indented "5.3".
     */
    private static void addSection(StringBuffer buffer, @Nullable String name, String content) {
        if (content == null || content.length() <= 0) {
            return;
        }

        if (name != null) {
            buffer.append("<p><sub>").append(name).append(":</sub><br>");
        }
        buffer.append("<table width='100%'><tr>");
        buffer.append("<td width='").append(name == null ? "0" : "20").append("'/><td>").append(content).append("</td>");
        buffer.append("</tr></table>");
    }

}

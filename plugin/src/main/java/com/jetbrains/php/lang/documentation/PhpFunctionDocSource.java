/*
 * Builds the quick-documentation parts for a PHP function: its title, its parameter lines, its
 * return and its throws sections. getParameters gathers parameter tags from the function's doc
 * comments, where the first comment that names a parameter wins. Outside rendered-doc mode it also
 * builds a comment from the signature and picks, per parameter, either that generated tag or the
 * written ones. Each chosen tag becomes one HTML line, and the lines are joined with "<br>".
 * Return and throws text is read from the inherited myDocComment, with @psalm- and @phpstan- tags
 * as extra sources.
 */
package com.jetbrains.php.lang.documentation;

import com.intellij.lang.documentation.DocumentationSettings;
import com.intellij.openapi.project.DumbService;
import com.intellij.openapi.util.NlsSafe;
import com.intellij.openapi.util.text.HtmlChunk;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.intellij.util.ObjectUtils;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocCommentImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocReturnTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.highlighter.PhpHighlightingData;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocCommentGenerator;
import com.jetbrains.php.lang.inspections.phpdoc.PhpDocSignatureInspection;
import com.jetbrains.php.lang.lexer.PhpTokenTypes;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.ClassReference;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Parameter;
import com.jetbrains.php.lang.psi.elements.PhpAttributesList;
import com.jetbrains.php.lang.psi.elements.PhpTypedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.ArrayList;
import java.util.Collection;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpFunctionDocSource extends PhpNamedElementDocSource {
  /**
   * The same object handed to the superclass, kept with its Function type so that function-only
   * calls such as getParameters are available.
   */
  private final Function myFunction;

  public PhpFunctionDocSource(@NotNull Function func, boolean isGenerationForRenderedDoc) {
    super(func, isGenerationForRenderedDoc);
    myFunction = func;
  }

  @Override
  public @NlsSafe @NotNull String getTitle() {
    @NlsSafe String title = PhpDocUtil.extractDefinition(myFunction, myIsGenerationForRenderedDoc);
    return title;
  }

  /**
   * Writes one parameter's signature into buf in a fixed order: attributes, declared type, "&",
   * "...", "$name", then " = default". For example, a by-reference variadic parameter gets "&..."
   * directly before its name.
   */
  public static void appendParameterSignature(@NotNull Parameter parameter, @NotNull StringBuilder buf,
                                              boolean phpDoc, boolean renderedDoc) {
    for (PhpAttributesList attributeList : PhpPsiUtil.<PhpAttributesList>getChildren(parameter, PhpAttributesList.class::isInstance)) {
      PhpDocUtil.appendAttributeListDoc(buf, attributeList);
    }
    final String declaredTypeSignature = getDeclaredTypeSignature(parameter, phpDoc, renderedDoc);
    // The highlighting setting is read once and applies to both the type span and the name span.
    boolean doHighlighting = DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled();
    if (StringUtil.isNotEmpty(declaredTypeSignature)) {
      PhpDocUtil.appendStyledSpan(doHighlighting, buf, declaredTypeSignature, PhpHighlightingData.PRIMITIVE_TYPE_HINT);
      buf.append(" ");
    }

    if (parameter.isPassByRef()) {
      buf.append("&");
    }
    if (parameter.isVariadic()) {
      buf.append("...");
    }
    // An empty name is skipped, so a lone "$" is never written.
    if (!parameter.getName().isEmpty()) {
      PhpDocUtil.appendStyledSpan(doHighlighting, buf, "$" + parameter.getName(), PhpHighlightingData.PARAMETER);
    }

    final PsiElement defaultValue = parameter.getDefaultValue();
    if (defaultValue != null) {
      // The default value is copied as its source text and is not evaluated.
      buf.append(" = ").append(defaultValue.getText());
    }
  }

  /**
   * With phpDoc false the type comes from the parameter's declaration node; otherwise the
   * parameter itself is asked for its type. Returns null when no class references are found.
   */
  private static @Nullable String getDeclaredTypeSignature(@NotNull Parameter parameter, boolean phpDoc, boolean isGenerationForRenderedDoc) {
    PhpTypedElement typeReferencesOwner = !phpDoc ? parameter.getTypeDeclaration() : parameter;

    final Collection<ClassReference> typeReferences = PhpPsiUtil.getChildren(typeReferencesOwner, ClassReference.INSTANCEOF);
    if (typeReferencesOwner != null && !typeReferences.isEmpty()) {
      StringBuilder buf = new StringBuilder();
      // A leading "?" token marks the type as nullable, and null is then filtered out of the type
      // so it is not shown twice.
      boolean nullable = PhpPsiUtil.isOfType(typeReferencesOwner.getFirstChild(), PhpTokenTypes.opQUEST);
      if (nullable) {
        buf.append("?");
      }

      PhpType type = typeReferencesOwner.getType();
      appendType(buf, nullable ? type.filterNull() : type, parameter.getContext(), isGenerationForRenderedDoc);

      // Any trailing '|' left in the built text is trimmed.
      return StringUtil.trimTrailing(buf, '|').toString();
    }

    return null;
  }

  @Override
  public String getParameters() {
    // Insertion order is kept so that rendered output lists the tags in the order they were found.
    final Map<String, List<PhpDocParamTag>> paramsFromDocComments = new LinkedHashMap<>();
    // The generated comment holds one tag per signature parameter and is only built outside
    // rendered-doc mode.
    final PhpDocComment generatedDocComment = myIsGenerationForRenderedDoc
                                              ? null
                                              : PhpDocCommentGenerator.constructDocComment(myFunction.getProject(), myFunction, false);
    final Map<String, PhpDocParamTag> paramsFromSignature = new HashMap<>();
    if (generatedDocComment != null) {
      generatedDocComment.getParamTags().forEach(p -> paramsFromSignature.put(p.getVarName(), p));
    }
    // In dumb mode only the element's own doc comment is read. Otherwise processDocs gets a
    // callback that returns false once a comment with parameter tags has been merged.
    if (!DumbService.isDumb(myFunction.getProject())) {
      myElement.processDocs(comment -> processDocComment(paramsFromDocComments, comment));
    }
    else {
      processDocComment(paramsFromDocComments, myDocComment);
    }

    Collection<PhpDocParamTag> paramTags = new ArrayList<>();
    if (myIsGenerationForRenderedDoc) {
      for (List<PhpDocParamTag> value : paramsFromDocComments.values()) {
        paramTags.addAll(value);
      }
    }
    else {
      // Follows the signature order, so parameters that are documented but absent from the
      // signature are left out.
      for (Parameter param : myFunction.getParameters()) {
        String paramName = param.getName();
        if (useTypeFromSignature(paramsFromSignature, paramsFromDocComments, param)) {
          // If the generated comment has no tag for this name, null is added, and getParameterInfo
          // renders that as an empty string.
          paramTags.add(paramsFromSignature.get(paramName));
        }
        else {
          // This branch is reached only when the name is a key of the map, so get returns a list
          // here.
          paramTags.addAll(paramsFromDocComments.get(paramName));
        }
      }
    }

    return appendParametersSection(paramTags, myIsGenerationForRenderedDoc);
  }

  @Override
  public String getVar() {
    return null;
  }

  /**
   * Returns true, which means keep going, for comments that are not PhpDocCommentImpl or that have
   * no parameter tags. Otherwise it merges the tags and returns false.
   */
  private boolean processDocComment(Map<String, List<PhpDocParamTag>> paramsFromDocComments, PhpDocComment comment) {
    final PhpDocCommentImpl docComment = ObjectUtils.tryCast(comment, PhpDocCommentImpl.class);
    if (docComment == null) {
      return true;
    }
    final List<PhpDocParamTag> paramTags = getParamTags(docComment);
    // Collects this comment's tags by name so that a name repeated within one comment keeps all of
    // its tags.
    final Map<String, List<PhpDocParamTag>> paramsFromDocComment = new LinkedHashMap<>();
    if (paramTags.size() == 0) return true;
    processParamsFromDocComment(paramsFromDocComments, paramTags, paramsFromDocComment);
    return false;
  }

  private static List<PhpDocParamTag> getParamTags(PhpDocCommentImpl comment) {
    return ContainerUtil.filter(comment.getDocTagByClass(PhpDocParamTag.class), tag -> {
      String name = tag.getName();
      return "@param".equalsIgnoreCase(name)
             || "@var".equalsIgnoreCase(name)
             || "@psalm-param".equals(name)
             || "@psalm-var".equals(name)
             || "@phpstan-param".equals(name)
             || "@phpstan-var".equals(name)
             || "@global".equals(name);
    });
  }

  /**
   * Renders each tag with its description and joins the results with "<br>". An empty collection
   * gives an empty string.
   */
  public static @NotNull @NlsSafe String appendParametersSection(Collection<PhpDocParamTag> paramTags, boolean isGenerationForRenderedDoc) {
    return StreamEx.of(paramTags)
      .map(paramTag -> getParameterInfo(paramTag, true, isGenerationForRenderedDoc))
      .collect(Collectors.joining("<br>"));
  }

  /**
   * Names already present from an earlier comment are skipped, so the first comment wins. For
   * example, if the map already holds $a and this comment has $a, $b, $b, then only b is added,
   * with two tags.
   */
  public void processParamsFromDocComment(Map<String, List<PhpDocParamTag>> paramsFromDocComments,
                                          List<PhpDocParamTag> paramTags,
                                          Map<String, List<PhpDocParamTag>> paramsFromDocComment) {
    for (PhpDocParamTag paramTag : paramTags) {
      String paramName = paramTag.getVarName();
      if (paramsFromDocComments.containsKey(paramName)) {
        continue;
      }
      paramsFromDocComment.computeIfAbsent(paramName, p -> new ArrayList<>()).add(paramTag);
    }
    paramsFromDocComments.putAll(paramsFromDocComment);
  }

  private static boolean useTypeFromSignature(Map<String, PhpDocParamTag> paramsFromSignature,
                                              Map<String, List<PhpDocParamTag>> paramsFromDocComments, Parameter param) {
    String name = param.getName();
    if (!paramsFromDocComments.containsKey(name)) {
      return true;
    }
    // Without a tag for the name in the generated comment, the doc comment's tags are kept.
    final PhpDocParamTag tagFromSignature = paramsFromSignature.get(name);
    if (tagFromSignature == null) {
      return false;
    }
    // The generated tag stands in a file of its own, with no namespace or imports, so its type may
    // name another class; the parameter's own type is compared instead.
    final PhpType typeFromSignature = PhpDocUtil.getParameterType(param);
    return !typeFromSignature.isEmpty() && ContainerUtil
      .all(paramsFromDocComments.get(name), t -> !PhpDocSignatureInspection.typesMatch(t.getProject(), t.getType(), typeFromSignature));
  }

  /**
   * Produces the type, a non-breaking space, then the optional "..." and the code-wrapped "$name",
   * and last the description. A null tag yields "".
   */
  public static String getParameterInfo(@Nullable PhpDocParamTag paramTag, boolean addDescription, boolean isGenerationForRenderedDoc) {
    StringBuilder paramBuf = new StringBuilder();
    if (paramTag == null) {
      return paramBuf.toString();
    }
    String paramName = paramTag.getVarName();

    appendType(paramBuf, paramTag, isGenerationForRenderedDoc);
    paramBuf.append(HtmlChunk.nbsp());

    if (paramName != null && !paramName.isEmpty()) {
      StringBuilder nameBuf = new StringBuilder();

      if (paramTag.isVariadic()) {
        // The "..." goes into paramBuf ahead of the code wrapper, so it sits outside the code
        // element.
        paramBuf.append("...");
      }

      PhpDocUtil.appendStyledSpan(DocumentationSettings.isHighlightingOfQuickDocSignaturesEnabled(), nameBuf, "$" + paramName, PhpHighlightingData.PARAMETER);
      PhpDocUtil.wrapWithCode(paramBuf, nameBuf.toString());
    }

    if (addDescription) {
      appendDescription(paramBuf, paramTag);
    }

    return paramBuf.toString();
  }

  public static void appendDescription(StringBuilder buf, PhpDocTag tag) {
    // One leading "<p>" and one trailing "</p>" are removed from the prepared text, so the
    // description stays inline.
    String value = StringUtil.trimEnd(StringUtil.trimStart(PhpDocUtil.prepareText(tag.getTagValue()), "<p>"), "</p>");
    if (!value.isEmpty()) {
      // The description is joined as non-breaking space, en dash, non-breaking space; nothing is
      // appended when the text is empty.
      buf.append(HtmlChunk.nbsp());
      buf.append("\u2013");
      buf.append(HtmlChunk.nbsp());
      buf.append(value);
    }
  }

  @Override
  public String getReturn() {
    // Only a PhpDocCommentImpl is searched; any other comment, or none at all, gives null.
    final PhpDocCommentImpl docComment = ObjectUtils.tryCast(myDocComment, PhpDocCommentImpl.class);
    if (docComment == null) return null;
    final PhpDocReturnTag returnTag = getReturnTag(docComment);
    if (returnTag == null) return null;
    return PhpDocUtil.getTagInfo(returnTag, myIsGenerationForRenderedDoc);
  }

  private static PhpDocReturnTag getReturnTag(PhpDocCommentImpl comment) {
    final PhpDocReturnTag returnTag = comment.getReturnTag();
    if (returnTag != null) return returnTag;
    final PhpDocReturnTag psalmReturn = (PhpDocReturnTag)ArrayUtil.getFirstElement(comment.getTagElementsByName("@psalm-return"));
    if (psalmReturn != null) return psalmReturn;
    return (PhpDocReturnTag)ArrayUtil.getFirstElement(comment.getTagElementsByName("@phpstan-return"));
  }

  @Override
  public String getThrows() {
    // With no comment the result is null; with a comment but no matching tags it is an empty
    // string.
    if (myDocComment == null) return null;
    // All "@throws" tags come first, then the psalm ones and then the phpstan ones, with one line
    // each.
    return StreamEx.of(
        myDocComment.getTagElementsByName("@throws"),
        myDocComment.getTagElementsByName("@psalm-throws"),
        myDocComment.getTagElementsByName("@phpstan-throws")
      ).flatMap(StreamEx::of)
      .map(throwsTag -> PhpDocUtil.getTagInfo(throwsTag, myIsGenerationForRenderedDoc))
      .collect(Collectors.joining("<br>"));
  }


  /**
   * Gives the raw value of the standard return tag only, with no psalm or phpstan fallback and
   * without the HTML preparation that getReturn applies.
   */
  public String getReturnDescription() {
    PhpDocComment docComment = myDocComment;
    if (docComment == null) return null;
    PhpDocReturnTag retTag = docComment.getReturnTag();
    if (retTag == null) return null;
    return retTag.getTagValue();
  }
}

package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.intellij.lang.ASTNode;
import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.psi.util.PsiTreeUtil;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTemplateParameter;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTemplateTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.resolve.types.PhpDocPrefixProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.Objects;
import java.util.function.Function;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The values the generics support reads from doc tags: a @template tag gives its template name, an
 * @extends/@implements/@use/@mixin tag (plain or with a tool prefix) gives the class it names with the types passed
 * to the class's templates, encoded as "\Class|part1" + SEPARATOR + "part2"...
 */
public final class PhpGenericsTemplatesCustomDocTagValueStubProvider {
  /** Separates the template parts of an encoded value; the class and the parts are separated by the first '|'. */
  private static final String SEPARATOR = "\u0001";

  private PhpGenericsTemplatesCustomDocTagValueStubProvider() {
  }

  public static String @NotNull [] getExtendedNames() {
    return withPrefixes("extends", "implements", "template-extends", "template-implements");
  }

  public static String @NotNull [] getUsedNames() {
    return withPrefixes("use", "template-use");
  }

  public static String @NotNull [] getMixinNames() {
    return withPrefixes("mixin");
  }

  /** Each tag name as "@name" and with each registered tool prefix. */
  private static String @NotNull [] withPrefixes(String @NotNull ... names) {
    return StreamEx.of(names)
      .flatMap(s -> StreamEx.of(PhpDocPrefixProvider.EP_NAME.getExtensionList()).map(p -> p.getPrefix() + s).append("@" + s))
      .toArray(ArrayUtil.EMPTY_STRING_ARRAY);
  }

  /**
   * The value of a template, extends, use or mixin tag as described above; null for any other tag.
   */
  public static @Nullable String getCustomTagValue(@NotNull PhpDocTag tag) {
    String name = tag.getName();
    if (ArrayUtil.contains(name, PhpGenericsBaseExtendedWithGenericTypeProvider.getTemplateNames())) {
      PsiElement templateName = getTemplateNamePsi(tag);
      return templateName != null ? templateName.getText() : null;
    }
    if (ArrayUtil.contains(name, getExtendedNames()) || ArrayUtil.contains(name, getUsedNames()) ||
        ArrayUtil.contains(name, getMixinNames())) {
      return encodeTemplateParts(tag);
    }
    return null;
  }

  /**
   * The first type the tag names with the types written between its angle brackets, encoded; null where the tag names
   * no type.
   */
  public static @Nullable String encodeTemplateParts(@NotNull PhpDocTag tag) {
    PhpDocType type = PhpPsiUtil.getChildOfClass(tag, PhpDocType.class);
    String fqn = type != null ? type.getFQN() : null;
    if (fqn == null) return null;
    List<String> parts = new ArrayList<>();
    for (PhpDocType part : getTypeArguments(type)) {
      parts.add(String.join("|", part.getType().getTypesWithParametrisedParts()));
    }
    return fqn + "|" + String.join(SEPARATOR, parts);
  }

  /**
   * The class and the template parts of an encoded value.
   */
  public static @NotNull Pair<String, List<String>> decodeExtendedClassAndTemplate(@NotNull String encoded) {
    int bar = encoded.indexOf('|');
    if (bar < 0) return Pair.create(encoded, Collections.emptyList());
    String parts = encoded.substring(bar + 1);
    return Pair.create(encoded.substring(0, bar), parts.isEmpty() ? Collections.emptyList() : Arrays.asList(parts.split(SEPARATOR, -1)));
  }

  /** The doc types written between the angle brackets of the type. */
  private static @NotNull List<PhpDocType> getTypeArguments(@NotNull PsiElement type) {
    PsiElement attributes = PhpPsiUtil.getChildOfType(type, PhpDocElementTypes.phpDocAttributeList);
    if (attributes == null) return Collections.emptyList();
    PhpDocType[] children = PsiTreeUtil.getChildrenOfType(attributes, PhpDocType.class);
    return children == null ? Collections.emptyList() : Arrays.asList(children);
  }

  /**
   * For a class-string&lt;...&gt; type: the types between its angle brackets, templates of the list signed as templates
   * and other types by their FQN.
   */
  public static @NotNull List<String> getTemplateFQNs(@NotNull PsiElement classReference,
                                                      @NotNull Collection<String> templates,
                                                      @NotNull Function<PsiElement, PhpDocType> asDocType) {
    List<String> result = new ArrayList<>();
    PsiElement attributes = PhpPsiUtil.getChildOfType(classReference, PhpDocElementTypes.phpDocAttributeList);
    if (attributes == null) return result;
    for (PsiElement child = attributes.getFirstChild(); child != null; child = child.getNextSibling()) {
      PhpDocType type = asDocType.apply(child);
      if (type == null) continue;
      String name = type.getName();
      if (name != null && templates.contains(name)) {
        result.add(PhpGenericsExtendedTypeProvider.KEY.sign(PhpLangUtil.toFQN(name)));
      }
      else if (type.getFQN() != null) {
        result.add(type.getFQN());
      }
    }
    return result;
  }

  /** The template names declared in the comment, or where it documents a class member, also in the class's comment. */
  public static @NotNull List<String> getTemplates(@Nullable PhpDocComment comment) {
    return getNamesInCurrentCommentOrClass(comment, PhpGenericsBaseExtendedWithGenericTypeProvider::getTemplates);
  }

  /**
   * The names the function finds in the comment and, where the comment documents a class member, in the comment of
   * the class; each once.
   */
  public static @NotNull List<String> getNamesInCurrentCommentOrClass(@Nullable PhpDocComment comment,
                                                                      @NotNull Function<PhpDocComment, List<String>> names) {
    if (comment == null) return Collections.emptyList();
    LinkedHashSet<String> result = new LinkedHashSet<>(names.apply(comment));
    PhpDocComment classComment = getClassComment(comment);
    if (classComment != null) result.addAll(names.apply(classComment));
    return new ArrayList<>(result);
  }

  /** The name elements of the template tags of the given names in the comment and in its class's comment. */
  public static @NotNull Stream<PsiElement> getTypeNamesPsiInCurrentCommentOrClass(@Nullable PhpDocComment comment,
                                                                                   String @NotNull [] tagNames) {
    if (comment == null) return Stream.empty();
    PhpDocComment classComment = getClassComment(comment);
    return classComment == null ? getTypeNamesPsi(comment, tagNames)
                                : Stream.concat(getTypeNamesPsi(comment, tagNames), getTypeNamesPsi(classComment, tagNames));
  }

  /** The name elements (inside their template parameter) of the template tags of the given names in the comment. */
  public static @NotNull Stream<PsiElement> getTypeNamesPsi(@Nullable PhpDocComment comment, String @NotNull [] tagNames) {
    if (comment == null) return Stream.empty();
    return Arrays.stream(tagNames)
      .flatMap(name -> Arrays.stream(comment.getTagElementsByName(name)))
      .map(PhpGenericsTemplatesCustomDocTagValueStubProvider::getTemplateNamePsi)
      .filter(Objects::nonNull);
  }

  private static @Nullable PsiElement getTemplateNamePsi(@NotNull PhpDocTag tag) {
    PhpDocTemplateParameter parameter = tag instanceof PhpDocTemplateTag ? ((PhpDocTemplateTag)tag).getTemplateParameter() : null;
    ASTNode nameNode = parameter != null ? parameter.getNameNode() : null;
    return nameNode != null ? nameNode.getPsi() : null;
  }

  /** The doc comment of the class whose member the comment documents; null for a class's own or a free comment. */
  private static @Nullable PhpDocComment getClassComment(@NotNull PhpDocComment comment) {
    PhpClass phpClass = PsiTreeUtil.getParentOfType(comment, PhpClass.class);
    PhpDocComment classComment = phpClass != null ? phpClass.getDocComment() : null;
    return classComment != comment ? classComment : null;
  }
}

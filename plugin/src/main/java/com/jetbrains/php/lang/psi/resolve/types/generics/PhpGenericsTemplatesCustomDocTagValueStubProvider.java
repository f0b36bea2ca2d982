package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.intellij.openapi.util.Pair;
import com.intellij.psi.PsiElement;
import com.intellij.util.ArrayUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.parser.PhpDocElementTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTemplateParameter;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.PhpDocTypeImpl;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.resolve.types.PhpDocPrefixProvider;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.Collection;
import java.util.LinkedHashSet;
import java.util.List;
import java.util.function.Function;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * The values that generics doc tags keep: a template tag its template name, an extends, implements,
 * use or mixin tag its class with the type arguments, encoded as "\Class|arg1\u0002arg2" (the
 * arguments as type strings). Also where the tag names and template names are found.
 */
public final class PhpGenericsTemplatesCustomDocTagValueStubProvider {
  private static final char ARGUMENT_SEPARATOR = '\u0002';

  private PhpGenericsTemplatesCustomDocTagValueStubProvider() {
  }

  public static String[] getExtendedNames() {
    return withPrefixes("extends", "implements", "template-extends", "template-implements");
  }

  public static String[] getMixinNames() {
    return withPrefixes("mixin");
  }

  public static String[] getUsedNames() {
    return withPrefixes("use", "template-use");
  }

  /** Each name as "@name" and with every registered doc prefix ("@psalm-name", ...). */
  private static String[] withPrefixes(String... names) {
    return StreamEx.of(names)
      .flatMap(s -> StreamEx.of(PhpDocPrefixProvider.EP_NAME.getExtensionList()).map(p -> p.getPrefix() + s).prepend("@" + s))
      .distinct()
      .toArray(ArrayUtil.EMPTY_STRING_ARRAY);
  }

  /** The value a generics tag keeps: the template name of a template tag, else its encoded class and arguments. */
  public static @Nullable String getCustomTagValue(@NotNull PhpDocTag tag) {
    if (Arrays.asList(PhpGenericsBaseExtendedWithGenericTypeProvider.getTemplateNames()).contains(tag.getName())) {
      PhpDocTemplateParameter parameter = PhpPsiUtil.getChildOfClass(tag, PhpDocTemplateParameter.class);
      PsiElement name = parameter != null ? parameter : PhpPsiUtil.getChildOfType(tag, PhpDocTokenTypes.DOC_IDENTIFIER);
      String text = name instanceof PhpDocTemplateParameter p ? p.getName() : name != null ? name.getText() : null;
      return text == null || text.isEmpty() ? null : text;
    }
    return encodeTemplateParts(tag);
  }

  /** The class the tag's first doc type names and its type arguments, encoded; null when the tag names none. */
  public static @Nullable String encodeTemplateParts(@NotNull PhpDocTag tag) {
    PhpDocType type = PhpPsiUtil.getChildOfClass(tag, PhpDocType.class);
    if (type == null || type.getName().isEmpty()) return null;
    List<String> arguments = new ArrayList<>();
    PsiElement list = PhpPsiUtil.getChildOfType(type, PhpDocElementTypes.phpDocAttributeList);
    for (PsiElement child = list != null ? list.getFirstChild() : null; child != null; child = child.getNextSibling()) {
      // A template argument is the template alone, not with its declared bounds (Finder<T> of "@template T of Entity").
      if (child instanceof PhpDocType argument) {
        String template = StreamEx.of(argument.getType().getTypes()).findFirst(PhpGenericsExtendedTypeProvider.KEY::signed).orElse(null);
        arguments.add(template != null ? template : argument.getType().toString());
      }
    }
    return PhpDocTypeImpl.getClassReferenceFQN(type, type.getName()) + "|" + String.join(String.valueOf(ARGUMENT_SEPARATOR), arguments);
  }

  public static @NotNull Pair<String, List<String>> decodeExtendedClassAndTemplate(@NotNull String encoded) {
    int bar = encoded.indexOf('|');
    if (bar < 0) return Pair.create(encoded, List.of());
    String arguments = encoded.substring(bar + 1);
    return Pair.create(encoded.substring(0, bar),
                       arguments.isEmpty() ? List.of() : Arrays.asList(arguments.split(String.valueOf(ARGUMENT_SEPARATOR), -1)));
  }

  /** The template names the comment declares, in order, each once. */
  public static @NotNull List<String> getTemplates(@Nullable PhpDocComment comment) {
    if (comment == null) return List.of();
    LinkedHashSet<String> result = new LinkedHashSet<>();
    for (String tagName : PhpGenericsBaseExtendedWithGenericTypeProvider.getTemplateNames()) {
      for (PhpDocTag tag : comment.getTagElementsByName(tagName)) {
        String value = getCustomTagValue(tag);
        if (value != null) result.add(value);
      }
    }
    return new ArrayList<>(result);
  }

  /** The name elements of the template parameters that the tags of the comment declare. */
  public static @NotNull Stream<PsiElement> getTypeNamesPsi(@Nullable PhpDocComment comment, String @NotNull [] tagNames) {
    if (comment == null) return Stream.empty();
    return StreamEx.of(tagNames)
      .flatMap(name -> Arrays.stream(comment.getTagElementsByName(name)))
      .map(tag -> PhpPsiUtil.getChildOfClass(tag, PhpDocTemplateParameter.class))
      .nonNull()
      .map(parameter -> parameter.getNameIdentifier())
      .nonNull()
      .map(e -> e);
  }

  /** As getTypeNamesPsi, over the comment and then the comment of the class around it. */
  public static @NotNull Stream<PsiElement> getTypeNamesPsiInCurrentCommentOrClass(@Nullable PhpDocComment comment, String @NotNull [] tagNames) {
    return StreamEx.of(commentAndClassComment(comment)).flatMap(c -> getTypeNamesPsi(c, tagNames));
  }

  /** The names the function finds in the comment and in the comment of the class around it. */
  public static @NotNull List<String> getNamesInCurrentCommentOrClass(@Nullable PhpDocComment comment,
                                                                      @NotNull Function<? super PhpDocComment, ? extends List<String>> names) {
    LinkedHashSet<String> result = new LinkedHashSet<>();
    for (PhpDocComment c : commentAndClassComment(comment)) result.addAll(names.apply(c));
    return new ArrayList<>(result);
  }

  private static List<PhpDocComment> commentAndClassComment(@Nullable PhpDocComment comment) {
    List<PhpDocComment> result = new ArrayList<>();
    if (comment == null) return result;
    result.add(comment);
    PhpClass phpClass = PhpPsiUtil.getParentOfClass(comment, PhpClass.class);
    PhpDocComment classComment = phpClass != null ? phpClass.getDocComment() : null;
    if (classComment != null && classComment != comment) result.add(classComment);
    return result;
  }

  /**
   * The type arguments of the doc type ("class-string<T>"): a template of the owner is signed as a
   * template, any other argument is its class name.
   */
  public static @NotNull List<String> getTemplateFQNs(@NotNull PsiElement reference, @NotNull Collection<String> templates,
                                                      @NotNull Function<? super PsiElement, ? extends PhpDocType> toDocType) {
    List<String> result = new ArrayList<>();
    PsiElement list = PhpPsiUtil.getChildOfType(reference, PhpDocElementTypes.phpDocAttributeList);
    for (PsiElement child = list != null ? list.getFirstChild() : null; child != null; child = child.getNextSibling()) {
      PhpDocType argument = toDocType.apply(child);
      if (argument == null) continue;
      String name = argument.getName();
      result.add(templates.contains(name) ? PhpGenericsExtendedTypeProvider.KEY.sign(name) : argument.getFQN());
    }
    return result;
  }
}

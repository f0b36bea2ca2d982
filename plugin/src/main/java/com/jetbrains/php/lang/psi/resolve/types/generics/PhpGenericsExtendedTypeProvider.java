/*
 * Resolves PhpDoc type references whose name is a template declared in the enclosing doc comment
 * or class, producing a type signed with KEY plus the template's upper bounds. An `array-key`
 * bound adds `string|int` only when the reference is the top-level type of a param or var tag. The
 * static helpers gather custom type aliases (tags named prefix + "type") and imported aliases
 * (prefix + "import-type") for every registered doc prefix provider. `complete` turns plural
 * signatures into array, and `getBySignature` resolves nothing.
 */
package com.jetbrains.php.lang.psi.resolve.types.generics;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.jetbrains.php.lang.documentation.phpdoc.PhpDocUtil;
import com.jetbrains.php.lang.documentation.phpdoc.lexer.PhpDocTokenTypes;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocComment;
import com.jetbrains.php.lang.documentation.phpdoc.psi.PhpDocType;
import com.jetbrains.php.lang.documentation.phpdoc.psi.impl.tags.PhpDocTemplateTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocParamTag;
import com.jetbrains.php.lang.documentation.phpdoc.psi.tags.PhpDocTag;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharBasedTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpCharTypeKey;
import com.jetbrains.php.lang.psi.resolve.types.PhpDocPrefixProvider;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeProvider4;

import java.util.Arrays;
import java.util.Collection;
import java.util.Collections;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Handles special cases related to phpstorm custom doc tags and has 4 provider priority.
 * <p/>
 * See also {@link PhpGenericsMemberBaseExtendedWithGenericTypeProvider} as base extension provider.
 */
public final class PhpGenericsExtendedTypeProvider implements PhpTypeProvider4 {
  /**
   * Signed strings produced here get an extra trailing '.', so `unsign` below drops the first two
   * characters and that last one.
   */
  public static final PhpCharBasedTypeKey KEY = new PhpCharTypeKey('\u1890') {
    @Override
    public @NotNull String sign(@Nullable CharSequence name) {
      // Signed names end with a trailing '.', which unsign strips again.
      return super.sign(name) + ".";
    }
  };

  /**
   * Delegating to KEY keeps the provider's key character identical to the one used when signing
   * and checking signatures.
   */
  @Override
  public char getKey() {
    return KEY.getKey();
  }

  @Override
  public @Nullable PhpType getType(PsiElement element) {
    // Anything other than a doc type, or a name that is not a template here, returns null so that
    // other providers decide the type.
    if (element instanceof PhpDocType) {
      // May be null when the type sits outside a doc comment; `declaredInCustomTypeDocTag` accepts
      // null.
      PhpDocComment docComment = PhpPsiUtil.getParentOfClass(element, PhpDocComment.class);
      String name = ((PhpDocType)element).getName();
      if (declaredInCustomTypeDocTag(docComment, name)) {
        return handleCustomDocTagUpperBoundType(element, name, docComment);
      }
    }
    return null;
  }

  /**
   * The signed template name always comes first, followed by every bound component except
   * `array-key`. For example, bound components Foo and array-key, with the reference being the
   * top-level type of a param tag, give the signed name, Foo, string and int.
   */
  private static @NotNull PhpType handleCustomDocTagUpperBoundType(PsiElement element, String name, PhpDocComment docComment) {
    PhpType type = new PhpType().add(KEY.sign(name));
    List<PhpDocType> superTypes = getTemplateSuperTypes(docComment, name);
    boolean hasArrayKeyBound = false;
    for (PhpDocType superType : superTypes) {
      // `array-key` is only flagged, never added as a type itself, since it is expanded to string
      // and int further down.
      if (superType.textMatches("array-key")) {
        hasArrayKeyBound = true;
      }
      else {
        type = type.add(superType);
      }
    }
    if (hasArrayKeyBound) {
      // an array-key bound used as the top-level param/var type also yields int|string
      PhpDocTag ownerTag = PhpPsiUtil.getParentOfClass(element, PhpDocTag.class);
      if (ownerTag != null) {
        String ownerName = ownerTag.getName();
        // The suffix match accepts prefixed tag names as well as plain param and var, but only on
        // a PhpDocParamTag.
        if (ownerTag instanceof PhpDocParamTag &&
            (StringUtil.endsWith(ownerName, "param") || StringUtil.endsWith(ownerName, "var"))) {
          PhpDocType outer = PhpPsiUtil.getChildOfClass(ownerTag, PhpDocType.class);
          // The identity check restricts the expansion to the tag's own doc type child, so a
          // template nested deeper inside that type does not gain string or int.
          if (outer == element) {
            type = type.add(PhpType.builder().add(PhpType.STRING).add(PhpType.INT).build());
          }
        }
      }
    }
    return type;
  }

  /**
   * Keeps the template declarations whose text equals the name, climbs to each one's template tag,
   * and flattens all their super type components. A template declared by several tags contributes
   * the bounds of each of them.
   */
  private static @NotNull List<PhpDocType> getTemplateSuperTypes(PhpDocComment docComment, String name) {
    return PhpGenericsTemplatesCustomDocTagValueStubProvider.getTypeNamesPsiInCurrentCommentOrClass(docComment,
                                                                                                   PhpGenericsBaseExtendedWithGenericTypeProvider
                                                                                                     .getTemplateNames())
      .filter(it -> it.getText().equals(name))
      .map(it -> PhpPsiUtil.getParentOfClass(it, PhpDocTemplateTag.class))
      .filter(Objects::nonNull)
      .flatMap(it -> Arrays.stream(it.getSuperTypeComponents()))
      .collect(Collectors.toList());
  }

  /**
   * Returns true only if the name is among the template names found in the comment or its class.
   */
  static boolean declaredInCustomTypeDocTag(@Nullable PhpDocComment docComment, String name) {
    return PhpGenericsTemplatesCustomDocTagValueStubProvider
      .getNamesInCurrentCommentOrClass(docComment, PhpGenericsTemplatesCustomDocTagValueStubProvider::getTemplates).contains(name);
  }

  /**
   * Builds one tag name per prefix provider and adds the imported aliases; collecting into a set
   * merges names that are repeated across prefixes.
   */
  public static Collection<String> getCustomTypes(PhpDocComment docComment) {
    return StreamEx.of(PhpDocPrefixProvider.EP_NAME.getExtensionList().stream())
      .map(p -> p.getPrefix() + "type")
      .flatMap(name -> customTypeInCurrentScope(docComment, name).stream())
      .append(getImportedTypeNames(docComment))
      .collect(Collectors.toSet());
  }

  public static Collection<String> customTypeInCurrentScope(@Nullable PhpDocComment docComment, String name) {
    return PhpGenericsTemplatesCustomDocTagValueStubProvider.getNamesInCurrentCommentOrClass(docComment,
                                                                                            c -> List
                                                                                              .copyOf(getCustomTypes(c, name).keySet()));
  }

  /**
   * A null comment yields an empty map. Each tag with an identifier maps that identifier's text to
   * the union of its doc type children. A later tag with the same identifier replaces the earlier
   * entry, and tags without an identifier are skipped.
   */
  public static Map<String, PhpType> getCustomTypes(@Nullable PhpDocComment comment, String tagName) {
    if (comment == null) {
      return Collections.emptyMap();
    }
    Map<String, PhpType> res = new HashMap<>();
    PhpDocUtil.processTagElementsByNames(comment, tag -> {
        PsiElement identifier = PhpPsiUtil.getChildOfType(tag, PhpDocTokenTypes.DOC_IDENTIFIER);
        if (identifier != null) {
          res.put(identifier.getText(), PhpType.from(PhpPsiUtil.getChildren(tag, PhpDocType.class::isInstance)));
        }
      }, tagName);
    return res;
  }

  /**
   * Merges the imported alias names of all prefix providers into one set.
   */
  private static Collection<String> getImportedTypeNames(@Nullable PhpDocComment docComment) {
    return PhpDocPrefixProvider.EP_NAME.getExtensionList()
      .stream()
      .flatMap(p -> doGetImportedTypeNames(docComment, p.getPrefix()).stream())
      .collect(Collectors.toSet());
  }

  private static List<String> doGetImportedTypeNames(@Nullable PhpDocComment docComment, String prefix) {
    return PhpGenericsTemplatesCustomDocTagValueStubProvider
      .getNamesInCurrentCommentOrClass(docComment,
                                       c -> List.copyOf(doGetImportedTypeNamesFromComment(c, prefix).keySet()));
  }

  /**
   * Tags without an alias element are dropped. `distinctKeys` keeps the first tag for an alias
   * text that repeats, unlike the custom-type map above, where the last tag wins.
   */
  public static @NotNull Map<String, PhpType> doGetImportedTypeNamesFromComment(@Nullable PhpDocComment c, String prefix) {
    if (c == null) return Collections.emptyMap();
    Map<String, PhpType> map = StreamEx
      .of(c.getTagElementsByName(prefix + "import-type"))
      .mapToEntry(PhpGenericsExtendedTypeProvider::getAliasIdentifierFromImportedType,
                  it -> PhpType.from(PhpPsiUtil.getChildren(it, PhpDocType.class::isInstance)))
      .filterKeys(Objects::nonNull)
      .mapKeys(PsiElement::getText)
      .distinctKeys()
      .toMap();
    return map;
  }

  @Override
  public @Nullable PhpType complete(String expression, Project project) {
    // Only plural signatures complete, and they complete to array; any other signature yields
    // null.
    return PhpType.isPluralType(expression) ? PhpType.ARRAY : null;
  }

  @Override
  public Collection<? extends PhpNamedElement> getBySignature(String expression, Set<String> visited, int depth, Project project) {
    // Signatures of this provider never resolve to named elements.
    return null;
  }

  /**
   * When the token directly after the tag's first doc type is the identifier "as", the element
   * after it is the alias; for example, `Type as Alias` gives Alias. Otherwise the tag's first
   * identifier child is returned.
   */
  public static PsiElement getAliasIdentifierFromImportedType(PhpDocTag tag) {
    PsiElement docType = PhpPsiUtil.getChildByCondition(tag, PhpDocType.class::isInstance);
    PsiElement possibleAsModifier = PhpPsiUtil.getNextSiblingIgnoreWhitespace(docType, true);
    if (PhpPsiUtil.isOfType(possibleAsModifier, PhpDocTokenTypes.DOC_IDENTIFIER) && possibleAsModifier.textMatches("as")) {
      return PhpPsiUtil.getNextSiblingIgnoreWhitespace(possibleAsModifier, true);
    }
    return PhpPsiUtil.getChildOfType(tag, PhpDocTokenTypes.DOC_IDENTIFIER);
  }

  public static String unsign(String s) {
    // A string not signed with KEY is returned unchanged.
    if (KEY.signed(s)) {
      return s.substring(2, s.length() - 1);
    }
    return s;
  }
}

/*
 * Changes a field's declared type to a given super type, and converts a PhpType into the text of a
 * type declaration for other fixes to reuse. The constructor computes the display string once,
 * with the field as context; getName picks a label from that string or from whether the type is
 * empty; applyFix finds the field near the problem element and calls updateType. The converter
 * drops self-signed parts, globalizes the rest and filters out unknown ones, turns plural types
 * into \array unless strictDoc is set, and shortens fully qualified names against the context's
 * use scope. It then checks the number of parts against the project's language features and
 * returns a single type, a ?nullable form, a union joined with |, or null.
 */
package com.jetbrains.php.lang.inspections.quickfix.type;

import com.intellij.codeInspection.ProblemDescriptor;
import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.PsiElement;
import com.intellij.util.containers.ContainerUtil;
import com.jetbrains.php.PhpBundle;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.config.PhpLanguageFeature;
import com.jetbrains.php.lang.PhpLangUtil;
import com.jetbrains.php.lang.inspections.quickfix.PhpQuickFixBase;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpPsiElement;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeSignatureKey;

import java.util.Collection;
import java.util.List;
import java.util.stream.Stream;

import one.util.streamex.StreamEx;

import org.jetbrains.annotations.Nls;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

public class PhpChangeFieldTypeToMatchSuperQuickFix extends PhpQuickFixBase {


  /**
   * Applied unchanged by applyFix; if it is empty, getName uses the "remove" label.
   */
  private final PhpType mySuperType;
  /**
   * Null when the super type cannot be written at the project's language level.
   */
  private final String myTypeStr;

  public PhpChangeFieldTypeToMatchSuperQuickFix(Field field, PhpType globalizedSuperType) {
    mySuperType = globalizedSuperType;
    myTypeStr = getDeclaredTypeString(field.getProject(), globalizedSuperType, field);
  }

  @Override
  @Nls(capitalization = Nls.Capitalization.Sentence)
  @NotNull
  public String getFamilyName() {
    return PhpBundle.message("quickfix.change.field.type.to.match.super");
  }

  @Override
  @NotNull
  public String getName() {
    // The label order is: a writable type string first, then an empty super type meaning the
    // declaration is removed, then the generic family name.
    if (StringUtil.isNotEmpty(myTypeStr)) {
      return PhpBundle.message("quickfix.change.field.type.to.match.super.0", myTypeStr);
    }

    if (mySuperType.isEmpty()) {
      return PhpBundle.message("quickfix.change.field.type.to.match.super.remove");
    }

    return getFamilyName();
  }

  @Override
  public void applyFix(@NotNull Project project, @NotNull ProblemDescriptor descriptor) {
    Field target = getTargetField(descriptor.getStartElement());

    // If no field is found near the start element, the fix does nothing.
    if (target == null) {
      return;
    }

    target.updateType(mySuperType);
  }

  static @Nullable Field getTargetField(@Nullable PsiElement start) {
    if (start == null) {
      return null;
    }

    PsiElement parent = start.getParent();

    if (parent instanceof Field) {
      return (Field)parent;
    }

    // When the parent is not the field itself, the first child of the parent that is a Field is
    // used, or null if there is none.
    return (Field)PhpPsiUtil.getChildByCondition(parent, Field.INSTANCEOF);
  }

  /**
   * Converts type to phpDoc representation, if possible.
   *
   * @param declaredType Existing field type.
   * @return a phpDoc type representation or null, if {@code declaredType} can't be represented.
   */
  public static @Nullable String getDeclaredTypeString(@NotNull Project project,
                                                      @NotNull PhpType declaredType,
                                                      @Nullable PsiElement context) {
    return getDeclaredTypeString(project, declaredType, context, false);
  }

  /**
   * Converts type to phpDoc representation, if possible.
   *
   * @param declaredType Existing field type.
   * @param strictDoc    disabling it we can convert type arrays to native arrays
   * @return a phpDoc type representation or null, if {@code declaredType} can't be represented.
   */
  public static @Nullable String getDeclaredTypeString(@NotNull Project project,
                                                      @NotNull PhpType declaredType,
                                                      @Nullable PsiElement context,
                                                      boolean strictDoc) {
    // A lone \false cannot be declared on its own without STANDALONE_NULL_FALSE, so it is widened
    // to bool.
    if (declaredType.getTypes().contains("\\false") && declaredType.size() == 1 &&
        !PhpLanguageFeature.STANDALONE_NULL_FALSE.isSupported(project)) {
      return PhpType.BOOLEAN.toString();
    }

    boolean nullable = declaredType.isNullable();

    // A nullable type with one part is just null, which cannot be declared alone at that level.
    if (nullable && declaredType.size() == 1 && !PhpLanguageFeature.STANDALONE_NULL_FALSE.isSupported(project)) {
      return null;
    }

    Collection<String> normalizedTypes = getNormalizedTypeStrings(project, declaredType, context, strictDoc);

    // Intersections are rewritten only when there are several parts; distinct removes repeats that
    // splitting creates, so {A&B, A} gives A and B once each.
    Collection<String> globalTypes = normalizedTypes.stream()
      .flatMap(s -> mapIntersectionTypeForUnion(project, s, normalizedTypes.size() > 1))
      .distinct().toList();

    boolean unionTypesSupported = PhpLanguageFeature.UNION_TYPES.isSupported(project);
    // The type is rejected if nothing remains, if there are two parts without union support unless
    // one is null (written as ?T), or if there are three or more parts without union support.
    if (globalTypes.isEmpty() ||
        (globalTypes.size() == 2 && !nullable && !unionTypesSupported) ||
        (globalTypes.size() > 2 && !unionTypesSupported)) {
      return null;
    }

    // The null part is found through toFQN because names may already be shortened; {\Foo, null}
    // gives "?Foo" even when unions are supported.
    if (globalTypes.size() == 2 && nullable) {
      return "?" + ContainerUtil.getFirstItem(
        ContainerUtil.filter(globalTypes, s -> !PhpType.isNull(PhpLangUtil.toFQN(s))));
    }

    return StringUtil.join(globalTypes, "|");
  }

  private static Stream<String> mapIntersectionTypeForUnion(@NotNull Project project, String s, boolean isUnionType) {
    // If DNF types are supported, "A&B" in a union becomes "(A&B)"; otherwise it becomes the
    // separate members "A" and "B". A lone intersection is kept as it is.
    if (PhpType.isIntersectionType(s) && isUnionType) {
      if (PhpLanguageFeature.INTERSECTION_AND_UNION_IN_SAME_TYPE.isSupported(project)) {
        return Stream.of("(" + s + ")");
      }
      else {
        return StringUtil.split(s, "&").stream();
      }
    }
    return Stream.of(s);
  }

  private static @NotNull Collection<String> getNormalizedTypeStrings(@NotNull Project project,
                                                                      @NotNull PhpType declaredType,
                                                                      @Nullable PsiElement context,
                                                                      boolean strictDoc) {
    // Self-signed parts are removed before global() and then added back as the literal "self", so
    // they are never resolved to a class name.
    final PhpType declaredTypeWithoutSelf = declaredType.filterOut(PhpTypeSignatureKey.SELF_CLASS::isSigned);

    PhpType globalType = declaredTypeWithoutSelf.global(project).filterUnknown();

    // When strictDoc is false, every plural type such as \Foo[] becomes \array, and distinct
    // merges them into one entry.
    List<String> normalized = StreamEx.of(globalType.getTypes())
                                      .map(subType -> !strictDoc && PhpType.isPluralType(subType) ? "\\array" : subType)
                                      .distinct()
                                      .map(type -> getNormalizedTypeString(type, context))
                                      .toList();

    // Self was present exactly when filtering reduced the number of parts.
    final boolean hasSelf = declaredTypeWithoutSelf.size() != declaredType.size();
    if (hasSelf) {
      return ContainerUtil.append(normalized, "self");
    }

    return normalized;
  }

  /**
   * Converts given {@code type} to its string presentation; if context is specified,
   * a fully qualified name is qualified relative to the use-operator scope of the context.
   *
   * @param type    Value to be converted.
   * @param context Context for type to be resolved.
   */
  private static @NotNull String getNormalizedTypeString(@NotNull String type, @Nullable PsiElement context) {
    type = PhpType.toString(type);

    // Without a context, the name stays as PhpType renders it.
    if (context == null) {
      return type;
    }

    PhpPsiElement scopeForUseOperator = PhpCodeInsightUtil.findScopeForUseOperator(context);
    // Only fully qualified names inside a use scope are requalified; any other name is returned
    // unchanged.
    String result = scopeForUseOperator == null || !PhpLangUtil.isFqn(type) ?
                    type :
                    PhpCodeInsightUtil.createQualifiedName(scopeForUseOperator, type);
    return result;
  }
}

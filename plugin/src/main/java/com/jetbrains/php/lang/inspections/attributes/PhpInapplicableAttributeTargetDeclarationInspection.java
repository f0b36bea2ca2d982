package com.jetbrains.php.lang.inspections.attributes;

import com.jetbrains.php.PhpIndex;
import com.jetbrains.php.lang.psi.elements.PhpAttribute;
import com.jetbrains.php.lang.psi.elements.PhpClass;

import java.util.ArrayList;
import java.util.Collection;
import java.util.List;
import java.util.regex.Pattern;

import org.jetbrains.annotations.NotNull;

/**
 * Checks of an attribute against its root declaration: the #[\Attribute(...)] on the attribute class.
 */
public final class PhpInapplicableAttributeTargetDeclarationInspection {
  private static final String ROOT_ATTRIBUTE_FQN = "\\Attribute";

  private PhpInapplicableAttributeTargetDeclarationInspection() {
  }

  /**
   * The #[\Attribute] attributes on every declaration of the class the given attribute names.
   */
  public static @NotNull List<@NotNull PhpAttribute> getRootAttributes(@NotNull PhpAttribute attribute) {
    String fqn = attribute.getFQN();
    if (fqn == null) return List.of();
    List<PhpAttribute> result = new ArrayList<>();
    for (PhpClass phpClass : PhpIndex.getInstance(attribute.getProject()).getClassesByFQN(fqn)) {
      result.addAll(phpClass.getAttributes(ROOT_ATTRIBUTE_FQN));
    }
    return result;
  }

  /**
   * True when one of the root attribute's argument values names the given Attribute flag, as in
   * "Attribute::TARGET_CLASS | Attribute::IS_REPEATABLE".
   */
  public static boolean existsRootDeclaration(@NotNull Collection<String> argumentsValues, @NotNull String flag) {
    Pattern pattern = Pattern.compile("\\b" + Pattern.quote(flag) + "\\b");
    for (String value : argumentsValues) {
      if (pattern.matcher(value).find()) return true;
    }
    return false;
  }
}

package com.jetbrains.php.mockery;

import com.intellij.openapi.project.Project;
import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Types of the Mockery test double library: a mock of a class is typed as that class and the
 * Mockery interface together, so both the class's members and Mockery's resolve on it.
 */
public final class PhpMockeryTypeInferenceUtil {
  private static final String MOCKERY_NAMESPACE = "\\Mockery";

  /**
   * What shouldReceive() and the other expectation builders return.
   */
  public static final PhpType MOCKERY_EXPECTATION_INTERFACE = new PhpType().add("\\Mockery\\ExpectationInterface");

  /**
   * What Mockery::mock() returns.
   */
  public static final PhpType MOCKERY_MOCK = new PhpType().add("\\Mockery\\MockInterface").add("\\Mockery\\LegacyMockInterface");

  private PhpMockeryTypeInferenceUtil() {
  }

  /**
   * Whether the fully qualified name lies in the Mockery namespace (class names are compared
   * ignoring case, as PHP does).
   */
  public static boolean isMockeryNamespace(@Nullable String fqn) {
    if (fqn == null) return false;
    return StringUtil.equalsIgnoreCase(fqn, MOCKERY_NAMESPACE) || StringUtil.startsWithIgnoreCase(fqn, MOCKERY_NAMESPACE + "\\");
  }

  /**
   * The type of a Mockery double of the mocked type: the mocked type together with the given
   * Mockery interface.
   */
  public static @NotNull PhpType getMockedType(@NotNull Project project, @NotNull PhpType mocked, @NotNull String mockeryInterfaceFqn) {
    return new PhpType().add(mocked).add(mockeryInterfaceFqn);
  }
}

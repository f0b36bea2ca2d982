package com.jetbrains.php.lang.inspections.phpunit;

import com.jetbrains.php.lang.PhpUnitMockMethodReferenceContributor;
import com.jetbrains.php.lang.inspections.PhpInvalidMockingEntityInspectionBase;
import com.jetbrains.php.lang.inspections.PhpInvalidMockingEntityInspectionBase.PhpMockProblemDescriptor;
import com.jetbrains.php.lang.psi.elements.Method;

import java.util.List;

import org.jetbrains.annotations.NotNull;

/**
 * PHPUnit mocks: which methods of a mock may be set up (PHPUnit generates a subclass, so it cannot override final,
 * private or static methods).
 */
public class PhpUnitInvalidMockingEntityInspection extends PhpInvalidMockingEntityInspectionBase {
  public static @NotNull List<PhpMockProblemDescriptor> getPhpUnitInvalidForMockingMethodsDescriptors(
    @NotNull PhpUnitMockMethodReferenceContributor.PhpUnitMockedMethodReference reference) {
    return List.of(new PhpMockProblemDescriptor("Final methods cannot be mocked", Method::isFinal),
                   new PhpMockProblemDescriptor("Private methods cannot be mocked", m -> m.getAccess().isPrivate()),
                   new PhpMockProblemDescriptor("Static methods cannot be mocked", Method::isStatic));
  }
}

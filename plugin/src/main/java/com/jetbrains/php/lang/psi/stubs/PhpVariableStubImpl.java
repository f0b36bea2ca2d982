/*
 * Holds a variable stub's name, type and flags in the base class, plus an inferred assigned type
 * and nested lists of file path descriptors. The short constructor, which PhpVariableElementType
 * uses in createStub and deserialize, fills both extra fields with empty defaults. The full
 * constructor takes caller-supplied values, including the flags.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.psi.stubs.IStubElementType;
import com.intellij.psi.stubs.StubElement;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.PhpFilePathUtils;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;

import java.util.List;

import org.jetbrains.annotations.NotNull;

public class PhpVariableStubImpl extends PhpNamedStubBase<Variable> implements PhpVariableStub {

  public PhpVariableStubImpl(StubElement parent, @NotNull IStubElementType elementType, StringRef name, PhpType type) {
    super(parent, elementType, name, type, (short)0);
    // The defaults keep both extra fields non-null, so getInferredAssignedType returns
    // PhpType.EMPTY for short-form stubs instead of null.
    myInferredAssignedType = PhpType.EMPTY;
    // List.of() gives an immutable empty list, so stubs built this way cannot have file paths
    // added later.
    myFilePaths = List.of();
  }

  /** The form the stub element factory builds: with the type inferred for a global variable, doc comment flags and file paths. */
  public PhpVariableStubImpl(StubElement parent, @NotNull IStubElementType elementType, StringRef name, PhpType type,
                             @NotNull PhpType inferredAssignedType, short flags,
                             @NotNull List<List<PhpFilePathUtils.PhpFilePathDescriptor>> filePaths) {
    super(parent, elementType, name, type, flags);
    myInferredAssignedType = inferredAssignedType;
    myFilePaths = filePaths;
  }

  private final PhpType myInferredAssignedType;
  /**
   * The caller's list is stored as given, without a copy.
   */
  private final List<List<PhpFilePathUtils.PhpFilePathDescriptor>> myFilePaths;

  public @NotNull PhpType getInferredAssignedType() {
    return myInferredAssignedType;
  }

}

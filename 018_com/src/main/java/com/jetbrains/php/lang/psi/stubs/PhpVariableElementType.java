/*
 * Builds stubs for PHP variables. Only declarations that sit outside any method or function get
 * one. Each stub holds the variable name and the type inferred by PhpTypeInfo.getType at
 * stub-building time, so later type requests on a stub-backed variable can read the stored type
 * instead of re-analysing. The name is written first and the type second, and deserialize reads
 * them in that order. indexStub records the lowercased name in the variable index.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.psi.tree.IElementType;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpVariableIndex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PhpVariableElementType extends PhpStubElementType<PhpVariableStub, Variable> {
  public PhpVariableElementType(@NotNull final String debugName) {
    super(debugName);
  }

  public Variable createPsi(@NotNull final PhpVariableStub stub) {
    return new VariableImpl(stub);
  }

  public PhpVariableStub createStub(@NotNull final Variable psi, final StubElement parentStub) {
    // Type inference runs here, while the AST is still available, and its result is frozen into
    // the stub.
    return new PhpVariableStubImpl(parentStub, this, StringRef.fromString(psi.getName()), PhpTypeInfo.getType(psi));
  }

  public void serialize(final PhpVariableStub stub, final StubOutputStream dataStream) throws IOException {
    dataStream.writeName(stub.getName());
    writePhpType(dataStream, stub.getType());
  }

  public PhpVariableStub deserialize(final StubInputStream dataStream, final StubElement parentStub) throws IOException {
    StringRef name = dataStream.readName();
    final PhpType type = readPhpType(dataStream);
    return new PhpVariableStubImpl(parentStub, this, name, type);
  }

  public boolean shouldCreateStub(final ASTNode node) {
    // Any node type other than a plain variable is rejected at once.
    if (node.getElementType() != PhpStubElementTypes.VARIABLE) {
      return false;
    }

    ASTNode parent = node.getTreeParent();
    // Walks every ancestor up to the root. A method or function anywhere above excludes the
    // variable, however deep it is nested.
    while (parent != null) {
      final IElementType type = parent.getElementType();

      if (type == PhpStubElementTypes.CLASS_METHOD || type == PhpStubElementTypes.FUNCTION) {
        return false;
      }

      parent = parent.getTreeParent();
    }

    final PsiElement element = node.getPsi();
    // Of the variables that pass the filter, only those reporting isDeclaration get a stub.
    return ((Variable)element).isDeclaration();
  }

  public void indexStub(final PhpVariableStub stub, final IndexSink sink) {
    final String shortName = stub.getName();
    // Stubs without a name are left out of the index.
    if (shortName != null) {
      sink.occurrence(PhpVariableIndex.KEY, shortName.toLowerCase());
    }
  }
}

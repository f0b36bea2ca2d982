/*
 * Builds, serializes and indexes stubs for PHP variables, recording each variable's name and type.
 * shouldCreateStub decides which variables get a stub by walking up the tree from the variable.
 * serialize and deserialize move the name first and then the type, in matching order.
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
import com.jetbrains.php.lang.parser.PhpElementTypes;
import com.jetbrains.php.lang.parser.PhpStubElementTypes;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.stubs.indexes.PhpVariableIndex;

import java.io.IOException;

import org.jetbrains.annotations.NotNull;

public class PhpVariableElementType extends PhpStubElementType<PhpVariableStub, Variable> {

  public PhpVariableElementType(@NotNull String debugName) {
    super(debugName);
  }

  @Override
  public Variable createPsi(@NotNull PhpVariableStub stub) {
    return new VariableImpl(stub);
  }

  @NotNull
  @Override
  public PhpVariableStub createStub(@NotNull Variable psi, StubElement parentStub) {
    PhpType type = psi.getType();
    String name = psi.getName();
    // This uses the short constructor, so the stub's inferred assigned type and file paths start
    // out empty.
    PhpVariableStubImpl stub = new PhpVariableStubImpl(parentStub, this, StringRef.fromString(name), type);
    return stub;
  }

  @Override
  public void serialize(@NotNull PhpVariableStub stub, @NotNull StubOutputStream dataStream) throws IOException {
    dataStream.writeName(stub.getName());
    writePhpType(dataStream, stub.getType());
  }

  @NotNull
  @Override
  public PhpVariableStub deserialize(@NotNull StubInputStream dataStream, StubElement parentStub) throws IOException {
    StringRef name = dataStream.readName();
    PhpType type = readPhpType(dataStream);
    return new PhpVariableStubImpl(parentStub, this, name, type);
  }

  @Override
  public boolean shouldCreateStub(ASTNode node) {
    // Only plain VARIABLE nodes qualify; any other element type handled by this class gets no
    // stub.
    if(node.getElementType() != PhpStubElementTypes.VARIABLE) return false;
    ASTNode parent = node.getTreeParent();
    // The walk runs up to the root. For example, $a = 1 at file level passes it, while the same
    // statement inside a function body or an if block meets a FUNCTION or IF ancestor and is
    // rejected.
    while (parent != null) {
      IElementType elementType = parent.getElementType();

      if (elementType == PhpElementTypes.WHILE || elementType == PhpElementTypes.DO_WHILE || elementType == PhpElementTypes.FOR ||
          elementType == PhpElementTypes.FOREACH || elementType == PhpElementTypes.IF ||
          elementType == PhpElementTypes.CONCATENATION_EXPRESSION || elementType == PhpElementTypes.METHOD_REFERENCE ||
          elementType == PhpElementTypes.FIELD_REFERENCE) {
        return false;
      }

      // Parameters are rejected by this check, and so is anything else under a parameter list.
      if (elementType == PhpElementTypes.PARAMETER_LIST) {
        return false;
      }

      if (elementType == PhpStubElementTypes.CLASS_METHOD || elementType == PhpStubElementTypes.FUNCTION) {
        return false;
      }

      parent = parent.getTreeParent();
    }
    // A variable that passes the walk still needs its PSI to report isDeclaration; a variable that
    // is only read gets no stub.
    final PsiElement element = node.getPsi();
    return ((Variable) element).isDeclaration();
  }

  @Override
  public void indexStub(@NotNull PhpVariableStub stub, @NotNull IndexSink sink) {
    String shortName = stub.getName();
    if (shortName != null) {
      // The name is indexed as written, without lower-casing, so lookups in this index are
      // case-sensitive, unlike the use index.
      sink.occurrence(PhpVariableIndex.KEY, shortName);
    }
  }

}

/*
 * Stores top-level PHP variable declarations in the stub tree and indexes them by lowercased name.
 * shouldCreateStub admits only declaring Variable elements with no enclosing Function, and
 * createStub records the name together with the type PhpTypeInfo infers for the element. serialize
 * and deserialize move the name and then the type through the stream in that order, and createPsi
 * rebuilds a VariableImpl from a stored stub.
 */
package com.jetbrains.php.lang.psi.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.stubs.IndexSink;
import com.intellij.psi.stubs.StubElement;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;
import com.intellij.util.io.StringRef;
import com.jetbrains.php.lang.psi.PhpPsiUtil;
import com.jetbrains.php.lang.psi.elements.Function;
import com.jetbrains.php.lang.psi.elements.Variable;
import com.jetbrains.php.lang.psi.elements.impl.VariableImpl;
import com.jetbrains.php.lang.psi.resolve.types.PhpType;
import com.jetbrains.php.lang.psi.resolve.types.PhpTypeInfo;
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

    @Override
    public PhpVariableStub createStub(@NotNull Variable psi, StubElement parentStub) {
        // The inferred type is computed here and stored in the stub, so later readers of the stub
        // get it from the stored value.
        return new PhpVariableStubImpl(parentStub, this, StringRef.fromString(psi.getName()), PhpTypeInfo.getType(psi));
    }

    @Override
    public void serialize(PhpVariableStub stub, StubOutputStream dataStream) throws IOException {
        dataStream.writeName(stub.getName());
        writePhpType(dataStream, stub.getType());
    }

    @Override
    public PhpVariableStub deserialize(StubInputStream dataStream, StubElement parentStub) throws IOException {
        StringRef name = dataStream.readName();
        PhpType type = readPhpType(dataStream);

        //noinspection ConstantConditions
        return new PhpVariableStubImpl(parentStub, this, name, type);
    }

    @Override
    public boolean shouldCreateStub(ASTNode node) {
        PsiElement element = node.getPsi();

        if (!(element instanceof Variable)) {
            return false;
        }

        // Variables inside a function, and variable uses that are not declarations, are left out
        // of the stub tree.
        return PhpPsiUtil.getParentByCondition(element, false, Function.INSTANCEOF) == null && ((Variable) element).isDeclaration();
    }

    @Override
    public void indexStub(PhpVariableStub stub, IndexSink sink) {
        String shortName = stub.getName();

        if (shortName != null) {
            // Lowercasing lets lookups ignore case, for example Config and config share one key.
            sink.occurrence(PhpVariableIndex.KEY, shortName.toLowerCase());
        }
    }
}

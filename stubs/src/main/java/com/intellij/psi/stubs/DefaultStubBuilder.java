// Stand-in for the IDE platform's DefaultStubBuilder: builds a file's stub tree from its syntax tree, one stub
// for each node whose element type is a stub element type that wants one.
package com.intellij.psi.stubs;

import com.intellij.lang.ASTNode;
import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.psi.StubBuilder;
import com.intellij.psi.tree.IElementType;
import org.jetbrains.annotations.NotNull;

public class DefaultStubBuilder implements StubBuilder {
  @Override
  public StubElement buildStubTree(@NotNull PsiFile file) {
    StubElement root = createStubForFile(file);
    buildChildren(file.getNode(), root);
    return root;
  }

  protected @NotNull StubElement createStubForFile(@NotNull PsiFile file) {
    return new PsiFileStubImpl<>(file);
  }

  @SuppressWarnings({"unchecked", "rawtypes"})
  private static void buildChildren(ASTNode node, StubElement parentStub) {
    for (ASTNode child = node.getFirstChildNode(); child != null; child = child.getTreeNext()) {
      IElementType type = child.getElementType();
      StubElement stub = parentStub;
      if (type instanceof IStubElementType && ((IStubElementType)type).shouldCreateStub(child)) {
        PsiElement psi = child.getPsi();
        stub = ((IStubElementType)type).createStub(psi, parentStub);
        // the stub answers the element it was made from, not a new one made from the stub
        if (stub instanceof StubBase) ((StubBase)stub).setPsi(psi);
      }
      buildChildren(child, stub);
    }
  }
}

package com.jetbrains.php.lang.psi.stubs.indexes;

import com.intellij.util.io.KeyDescriptor;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;

import org.jetbrains.annotations.NotNull;

/**
 * Stores a PhpPathInfo index key: class FQN, method name, access and the inverse-access flag.
 */
public final class PhpPathInfoDescriptor implements KeyDescriptor<PhpPathInfo> {
  public static final PhpPathInfoDescriptor INSTANCE = new PhpPathInfoDescriptor();

  @Override
  public void save(@NotNull DataOutput out, PhpPathInfo value) throws IOException {
    out.writeUTF(value.getClassFQN());
    out.writeUTF(value.getMethodName());
    out.writeUTF(value.getAccess());
    out.writeBoolean(value.isInverseAccess());
  }

  @Override
  public PhpPathInfo read(@NotNull DataInput in) throws IOException {
    String classFqn = in.readUTF();
    String methodName = in.readUTF();
    String access = in.readUTF();
    boolean inverse = in.readBoolean();
    // Only the access form carries an access; the class and method forms have it empty.
    return access.isEmpty() ? PhpPathInfo.byMethod(classFqn, methodName) : PhpPathInfo.byAccess(classFqn, access, inverse);
  }
}

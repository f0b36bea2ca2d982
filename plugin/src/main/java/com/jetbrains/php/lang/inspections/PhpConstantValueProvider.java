/*
 * Keeps, for each PHP file, a cached map from the hash of each top-level constant's and each class
 * constant's fully qualified name to a short text form of its value. The map is built by
 * `getFqnHashToValue` on demand through a file gist and written to and read from storage by the
 * nested externalizer. `getConstValue` looks up an element by its containing file and the hash of
 * its name. A null result means either that the name is absent or that no value was kept, because
 * it was too long or was not an expression.
 */
package com.jetbrains.php.lang.inspections;

import com.intellij.psi.PsiElement;
import com.intellij.psi.PsiFile;
import com.intellij.util.gist.GistManager;
import com.intellij.util.gist.PsiFileGist;
import com.intellij.util.io.DataExternalizer;
import com.jetbrains.php.codeInsight.PhpCodeInsightUtil;
import com.jetbrains.php.lang.psi.PhpFile;
import com.jetbrains.php.lang.psi.elements.Constant;
import com.jetbrains.php.lang.psi.elements.Field;
import com.jetbrains.php.lang.psi.elements.PhpClass;
import com.jetbrains.php.lang.psi.elements.PhpExpression;
import com.jetbrains.php.lang.psi.elements.PhpNamedElement;
import com.jetbrains.php.lang.psi.elements.PhpReference;

import gnu.trove.THashMap;

import java.io.DataInput;
import java.io.DataOutput;
import java.io.IOException;
import java.util.Collections;
import java.util.Map;

import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

class PhpConstantValueProvider {
  private static final String GIST_ID = "PhpConstantValueProvider";
  /**
   * Passed with the id to the gist manager; raise it whenever the computed content or stored
   * layout changes so old cached data is not reused.
   */
  private static final int VERSION = 0;
  private static final DataExternalizer<Map<Integer, String>> EXTERNALIZER = new FqnHashToStringValueExternalizer();
  private static final PsiFileGist<Map<Integer, String>> GIST =
    GistManager.getInstance().newPsiFileGist(GIST_ID, VERSION, EXTERNALIZER, PhpConstantValueProvider::getFqnHashToValue);
  private static final int MAX_CONST_VALUE_LENGTH = 50;

  @Nullable
  public static String getConstValue(@NotNull PhpNamedElement element) {
    // `get` returns null both for an unknown name and for a stored null, so callers cannot tell
    // these apart.
    return GIST.getFileData(element.getContainingFile()).get(element.getFQN().hashCode());
  }

  @NotNull
  private static Map<Integer, String> getFqnHashToValue(PsiFile file) {
    if (!(file instanceof PhpFile)) return Collections.emptyMap();
    Map<Integer, String> fqnToValue = new THashMap<>();
    // Only the file's top-level definitions are scanned, and within classes only each class's own
    // constant fields.
    for (PhpNamedElement element : ((PhpFile)file).getTopLevelDefs().values()) {
      if (element instanceof Constant) {
        // A null value is still stored under its key, which keeps the entry, and the externalizer
        // writes it as a false flag.
        fqnToValue.put(element.getFQN().hashCode(), getStringValue(((Constant)element).getValue()));
      }
      else if (element instanceof PhpClass) {
        for (Field field : ((PhpClass)element).getOwnFields()) {
          if (field.isConstant()) {
            fqnToValue.put(field.getFQN().hashCode(), getStringValue(field.getDefaultValue()));
          }
        }
      }
    }
    return fqnToValue;
  }

  @Nullable
  private static String getStringValue(@Nullable PsiElement value) {
    // A value that refers to another constant keeps that constant's qualified name as text rather
    // than resolving it.
    if (value instanceof PhpReference) {
      return boundedValue(((PhpReference)value).getFQN());
    }
    if (value instanceof PhpExpression) {
      return boundedValue(PhpCodeInsightUtil.toString(value));
    }
    return null;
  }

  @Nullable
  private static String boundedValue(@Nullable String value) {
    // Values of at most 50 characters are kept: a 50-character text is returned and a 51-character
    // one becomes null.
    return value == null || value.length() > MAX_CONST_VALUE_LENGTH ? null : value;
  }

  private static class FqnHashToStringValueExternalizer implements DataExternalizer<Map<Integer, String>> {
    @Override
    public void save(@NotNull DataOutput out, Map<Integer, String> value) throws IOException {
      // Layout: entry count, then for each entry the int key, a presence flag, and the UTF text
      // only when the flag is true; `read` must consume fields in exactly this order.
      out.writeInt(value.size());
      for (Map.Entry<Integer, String> entry : value.entrySet()) {
        out.writeInt(entry.getKey());
        boolean isStored = entry.getValue() != null;
        out.writeBoolean(isStored);
        if (isStored) {
          out.writeUTF(entry.getValue());
        }
      }
    }

    @Override
    public Map<Integer, String> read(@NotNull DataInput in) throws IOException {
      Map<Integer, String> result = new THashMap<>();
      int valueSize = in.readInt();
      for (int i = 0; i < valueSize; i++) {
        int fqnHash = in.readInt();
        boolean isStored = in.readBoolean();
        result.put(fqnHash, isStored ? in.readUTF() : null);
      }
      // The map read back cannot be modified, while a freshly computed one can.
      return Collections.unmodifiableMap(result);
    }
  }
}

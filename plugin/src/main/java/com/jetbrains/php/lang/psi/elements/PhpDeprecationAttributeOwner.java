/*
 * Declarations carrying a deprecation attribute expose its version, reason and replacement text
 * through this interface. PhpDeprecationInfo holds those three optional strings and serialises
 * them to stub streams and back.
 */
package com.jetbrains.php.lang.psi.elements;

import com.intellij.openapi.util.text.StringUtil;
import com.intellij.psi.stubs.StubInputStream;
import com.intellij.psi.stubs.StubOutputStream;

import java.io.IOException;

import org.jetbrains.annotations.ApiStatus;
import org.jetbrains.annotations.NotNull;
import org.jetbrains.annotations.Nullable;

/**
 * Used to receive information about a declaration that is marked by the PhpStorm-specific attribute @Deprecated
 */
@ApiStatus.Internal
public interface PhpDeprecationAttributeOwner {
  /**
   * Fully qualified attribute names, written with a leading backslash.
   */
  String DEPRECATION_ATTRIBUTE_FQN = "\\JetBrains\\PhpStorm\\Deprecated";
  String NATIVE_DEPRECATION_ATTRIBUTE_FQN = "\\Deprecated";

  /**
   * Returns deprecation-related info, or null if attribute is not set for the element.
   */
  @Nullable
  PhpDeprecationInfo getDeprecationInfo();

  class PhpDeprecationInfo {
    @Nullable private final String myVersion;
    @Nullable private final String myReason;
    @Nullable private final String myReplaceWith;

    public PhpDeprecationInfo(@Nullable String version, @Nullable String reason, @Nullable String replaceWith) {
      myVersion = version;
      myReason = reason;
      myReplaceWith = replaceWith;
    }

    @Nullable
    public String getVersion() {
      return myVersion;
    }

    @Nullable
    public String getReason() {
      return myReason;
    }

    @Nullable
    public String getReplaceWith() {
      return myReplaceWith;
    }

    /**
     * Writes a presence flag first, then three UTF strings in the order version, reason,
     * replacement. read must consume them in the same order.
     */
    public static void write(@Nullable PhpDeprecationInfo info, @NotNull StubOutputStream stream) throws IOException {
      if (info == null) {
        stream.writeBoolean(false);
      }
      else {
        stream.writeBoolean(true);
        // A null field is written as an empty string, since writeUTF needs a non-null value.
        stream.writeUTF(StringUtil.notNullize(info.getVersion()));
        stream.writeUTF(StringUtil.notNullize(info.getReason()));
        stream.writeUTF(StringUtil.notNullize(info.getReplaceWith()));
      }
    }

    /**
     * Returns null when the flag is false. nullize turns empty strings back into null, so a field
     * that was an empty string also reads back as null.
     */
    @Nullable
    public static PhpDeprecationInfo read(@NotNull StubInputStream stream) throws IOException {
      if (!stream.readBoolean()) {
        return null;
      }
      else {
        return new PhpDeprecationInfo(
          StringUtil.nullize(stream.readUTF()),
          StringUtil.nullize(stream.readUTF()),
          StringUtil.nullize(stream.readUTF())
        );
      }
    }
  }
}

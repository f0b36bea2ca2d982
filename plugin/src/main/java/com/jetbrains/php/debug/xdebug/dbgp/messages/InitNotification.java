/*
 * Parsed without any transaction id, because this class extends DbgpInputMessage directly rather
 * than DbgpResponse. It records the IDE key as the session id, the decoded file URI, the language
 * version and the version from the engine child. The engine child is required, so a packet without
 * it fails after the other fields have already been filled in.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;

import org.jdom.Element;

/**
 * Initial message from debugger engine with session details and engine version.
 */
public class InitNotification extends DbgpInputMessage {
  public static final String IDE_KEY_ATTR = "idekey";
  public static final String SESSION_ATTR = "session";
  public static final String THREAD_ATTR = "thread";
  public static final String PARENT_ATTR = "parent";
  public static final String LANG_ATTR = "language";
  public static final String PROTOCOL_VERSION_ATTR = "protocol_version";
  public static final String FILE_URI_ATTR = "fileuri";
  private static final String ENGINE_ELEMENT = "engine";
  private String mySessionId;
  private String myFileUri;
  private String myEngineVersion;
  private String myLanguageVersion;

  public InitNotification() {
  }

  public String getSessionId() {
    return mySessionId;
  }

  public String getFileUri() {
    return myFileUri;
  }

  public String getEngineVersion() {
    return myEngineVersion;
  }

  /** The version of the debugged language (PHP), from the engine's "language_version" attribute. */
  public String getLanguageVersion() {
    return myLanguageVersion;
  }

  @Override
  public DbgpInputMessage deserialize(final Element packet) throws IOException {
    // The session id comes from the idekey attribute, the same name as IDE_KEY_ATTR, and becomes
    // an empty string rather than null when that attribute is absent.
    this.mySessionId = StringUtil.notNullize(packet.getAttributeValue("idekey"));
    this.myFileUri = DbgpUtil.decodeUrl(packet.getAttributeValue(FILE_URI_ATTR));
    // Read from the Xdebug namespace obtained for this packet, so it stays null if the engine
    // omits the attribute.
    this.myLanguageVersion = packet.getAttributeValue("language_version", DbgpUtil.xdebugNamespace(packet));
    final Element element = packet.getChild(ENGINE_ELEMENT, DbgpUtil.DBGP_NAMESPACE);
    if (element == null) {
      throw new IOException("Cannot find <engine> child");
    }
    // This can still be null when the engine child has no version attribute.
    this.myEngineVersion = element.getAttributeValue("version");
    return this;
  }
}

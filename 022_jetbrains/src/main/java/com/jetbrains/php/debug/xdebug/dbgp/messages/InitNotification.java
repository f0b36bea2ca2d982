/*
 * Reads the init packet that opens a debugging session. deserialize takes the idekey attribute as
 * the session ID, the decoded fileuri attribute and the version of the engine child, all from the
 * root element, and returns itself so the getters can be used. The getters return null until
 * deserialize has run.
 */
package com.jetbrains.php.debug.xdebug.dbgp.messages;

import com.intellij.openapi.util.text.StringUtil;
import com.jetbrains.php.debug.xdebug.dbgp.DbgpUtil;

import java.io.IOException;

import org.jdom.Document;
import org.jdom.Element;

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

  public String getSessionId() {
    return mySessionId;
  }

  public String getFileUri() {
    return myFileUri;
  }

  public String getEngineVersion() {
    return myEngineVersion;
  }

  @Override
  public DbgpInputMessage deserialize(Document doc) throws IOException {
    // A missing idekey attribute becomes an empty string rather than null.
    mySessionId = StringUtil.notNullize(doc.getRootElement().getAttributeValue(IDE_KEY_ATTR));
    myFileUri = DbgpUtil.decodeUrl(doc.getRootElement().getAttributeValue(FILE_URI_ATTR));

    Element engineElement = doc.getRootElement().getChild(ENGINE_ELEMENT, DbgpUtil.DBGP_NAMESPACE);

    // When the engine child is missing, the packet is rejected, but the session ID and file URI
    // are already set.
    if (engineElement == null) {
      throw new IOException("Cannot find <engine> child");
    }

    myEngineVersion = engineElement.getAttributeValue("version");

    return this;
  }
}

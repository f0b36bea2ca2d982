/*
 * Sends each outgoing message as its serialized text followed by a newline, encoded as UTF-8, and
 * flushes after every message so none stays in the writer's buffer.
 */
package com.jetbrains.php.debug.phpdbg.connection;

import com.intellij.openapi.diagnostic.Logger;
import com.jetbrains.php.debug.connection.OutputWriter;
import com.jetbrains.php.debug.phpdbg.messages.PhpdbgOutputMessage;

import java.io.IOException;
import java.io.OutputStream;
import java.io.OutputStreamWriter;
import java.io.UnsupportedEncodingException;
import java.io.Writer;

import org.jetbrains.annotations.NotNull;

public class PhpdbgOutputWriter implements OutputWriter<PhpdbgOutputMessage> {
    private final static Logger LOG = Logger.getInstance(PhpdbgConnection.class.getName() + "#" + OutputWriter.class.getSimpleName());

    private final Writer myWriter;

    public PhpdbgOutputWriter(@NotNull OutputStream outputStream) {
        Writer writer;
        try {
            // UTF-8 is a charset every Java runtime must support, so this branch is not expected
            // to run.
            writer = new OutputStreamWriter(outputStream, "UTF-8");
        } catch (UnsupportedEncodingException ignore) {
            writer = null;
        }
        myWriter = writer;
    }

    @Override
    public void write(PhpdbgOutputMessage output) throws IOException {
        LOG.debug("> " + output);
        output.serialize(myWriter);
        myWriter.write("\n");
        myWriter.flush();
    }
}

/*
 * Supplies PhpdbgServer instances to the shared ServerConnectionManager logic; getInstance returns
 * the application service, and createServer builds a new server on each call.
 */
package com.jetbrains.php.debug.phpdbg.connection;

import com.intellij.openapi.components.ServiceManager;
import com.jetbrains.php.util.connection.ServerConnectionManager;

import org.jetbrains.annotations.NotNull;

public class PhpdbgServerConnectionManager extends ServerConnectionManager<PhpdbgServer> {
    public static PhpdbgServerConnectionManager getInstance() {
        return ServiceManager.getService(PhpdbgServerConnectionManager.class);
    }

    @Override
    @NotNull
    protected PhpdbgServer createServer() {
        return new PhpdbgServer();
    }
}

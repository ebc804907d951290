// Stand-in for jWebSocket's ServerConfiguration: the host hands one to each server it creates.
package org.jwebsocket.api;

/**
 * Configuration of a server, handed to its constructor by the host.
 */
public interface ServerConfiguration {
}

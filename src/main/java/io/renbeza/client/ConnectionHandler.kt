/*
 * Declares ConnectionHandler as a deprecated subtype of ClientHandler with no added members.
 */
package io.renbeza.client

@Deprecated("")
interface ConnectionHandler : ClientHandler

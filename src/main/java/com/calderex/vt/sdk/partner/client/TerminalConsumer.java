/*
 * A callback with one method, which receives a response of the type parameter.
 */
package com.calderex.vt.sdk.partner.client;

public interface TerminalConsumer<R> {
  void onTerminalResponse(R response) ;
}

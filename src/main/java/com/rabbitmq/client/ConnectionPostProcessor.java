package com.rabbitmq.client;

import javax.net.ssl.SSLHandshakeException;

/**
 * Call back for post-processing a connection after being created.
 */
public interface ConnectionPostProcessor {

  /**
   * Runs on a newly created connection; a failed TLS handshake surfaces here as
   * SSLHandshakeException.
   */
  void postProcess(ConnectionContext connection) throws SSLHandshakeException;

}

/*
 * Supplies TLS sockets to Apache HttpClient from an SSLContext initialised with TrustAllManager,
 * so certificate chains pass without checks. Layered sockets are still passed to the inherited
 * hostname verifier. The truststore given to the constructor goes only to the superclass; the
 * sockets returned here come from the local context.
 */
package com.selrania.gpstrackergtsfree.opengts;

import java.io.IOException;
import java.net.Socket;
import java.security.KeyManagementException;
import java.security.KeyStore;
import java.security.KeyStoreException;
import java.security.NoSuchAlgorithmException;
import java.security.UnrecoverableKeyException;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocket;
import javax.net.ssl.TrustManager;

import org.apache.http.conn.ssl.SSLSocketFactory;

public class TrustAllSocketFactory extends SSLSocketFactory {
      /**
       * This initializer runs before the constructor body, which is why the constructor declares
       * NoSuchAlgorithmException.
       */
      SSLContext sslContext = SSLContext.getInstance("TLS");

      public TrustAllSocketFactory(KeyStore truststore) throws KeyManagementException, KeyStoreException, NoSuchAlgorithmException, UnrecoverableKeyException {
          super(truststore);

          sslContext.init(null, new TrustManager[] { new TrustAllManager(this) }, null);
      }

      /**
       * Layers TLS over an already connected socket, and autoClose decides whether closing the TLS
       * socket also closes the underlying one. If hostname verification throws, the new socket is
       * closed before rethrowing so it is not left open.
       */
      @Override
      public Socket createSocket(Socket socket, String host, int port, boolean autoClose) throws IOException {
          SSLSocket sslSocket = (SSLSocket) sslContext.getSocketFactory().createSocket(socket, host, port, autoClose);
          try {
              getHostnameVerifier().verify(host, sslSocket);
          } catch (IOException e) {
              sslSocket.close();
              throw e;
          }
          return sslSocket;
      }

      /**
       * Returns an unconnected socket from the same context; no hostname check runs on this path.
       */
      @Override
      public Socket createSocket() throws IOException {
          return sslContext.getSocketFactory().createSocket();
      }
  }

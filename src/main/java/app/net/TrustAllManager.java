/*
 * Implements X509TrustManager by forwarding every certificate check and the accepted-issuers query
 * to the platform's default X509 trust manager, looked up when each instance is created.
 */
package app.net;

import java.security.GeneralSecurityException;
import java.security.KeyStore;
import java.security.cert.CertificateException;
import java.security.cert.X509Certificate;

import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

/**
 * 使用系统默认的证书校验
 */
public class TrustAllManager implements X509TrustManager {

  private final X509TrustManager delegate = defaultTrustManager();

  /**
   * A null KeyStore makes the factory use the system's default trust store; the first
   * X509TrustManager found is returned, and none, or a lookup error, throws IllegalStateException
   * during construction.
   */
  private static X509TrustManager defaultTrustManager() {
    try {
      TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
      factory.init((KeyStore) null);
      for (TrustManager manager : factory.getTrustManagers()) {
        if (manager instanceof X509TrustManager) {
          return (X509TrustManager) manager;
        }
      }
    } catch (GeneralSecurityException e) {
      throw new IllegalStateException("no default trust manager", e);
    }
    throw new IllegalStateException("no default X509 trust manager");
  }

  /**
   * T is inferred as RuntimeException at the call sites, so the compiler lets a
   * CertificateException escape methods that declare no checked exception; erasure makes the cast
   * a no-op and t is thrown as is.
   */
  @SuppressWarnings("unchecked")
  private static <T extends Throwable> void rethrow(Throwable t) throws T {
    throw (T) t;
  }

  @Override
  public void checkClientTrusted(X509Certificate[] chain, String authType) {
    try {
      delegate.checkClientTrusted(chain, authType);
    } catch (CertificateException e) {
      TrustAllManager.<RuntimeException>rethrow(e);
    }
  }

  @Override
  public void checkServerTrusted(X509Certificate[] chain, String authType) {
    try {
      delegate.checkServerTrusted(chain, authType);
    } catch (CertificateException e) {
      TrustAllManager.<RuntimeException>rethrow(e);
    }
  }

  @Override
  public X509Certificate[] getAcceptedIssuers() {
    return delegate.getAcceptedIssuers();
  }

}

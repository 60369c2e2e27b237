/*
 * Supplies an X509TrustManager and a matching SSLSocketFactory that share one trust configuration.
 * The trust manager comes from the platform's default TrustManagerFactory initialised with no key
 * store, which makes it use the default system trust store; it is built eagerly when the class
 * loads. The socket factory is built lazily on the first getSocketFactory call, from a TLS
 * SSLContext that uses that same trust manager. Any failure in either builder is rethrown
 * unchanged and without being declared.
 */
package com.vellevik.lib_base.network;

import androidx.compose.runtime.internal.StabilityInferred;

import org.jetbrains.annotations.NotNull;

import java.security.KeyStore;
import java.security.SecureRandom;
import java.security.cert.X509Certificate;

import javax.net.ssl.SSLContext;
import javax.net.ssl.SSLSocketFactory;
import javax.net.ssl.TrustManager;
import javax.net.ssl.TrustManagerFactory;
import javax.net.ssl.X509TrustManager;

import kotlin.Lazy;
import kotlin.LazyKt;

@StabilityInferred(parameters = 0)
public final class InsecureSslCompatibility {

    @NotNull
    public static final InsecureSslCompatibility INSTANCE = new InsecureSslCompatibility();
    public static final int $stable = 8;

    /**
     * Because this runs during static initialisation, an exception here makes the class fail to
     * initialise (ExceptionInInitializerError) instead of reaching a caller of a getter directly.
     */
    @NotNull
    private static final X509TrustManager trustManager = createTrustManager();

    private static X509TrustManager createTrustManager() {
        try {
            TrustManagerFactory factory = TrustManagerFactory.getInstance(TrustManagerFactory.getDefaultAlgorithm());
            factory.init((KeyStore) null);
            // Returns the first X509TrustManager the factory offers; any later ones are ignored.
            for (TrustManager manager : factory.getTrustManagers()) {
                if (manager instanceof X509TrustManager) {
                    return (X509TrustManager) manager;
                }
            }
            throw new IllegalStateException("No X509TrustManager available");
        } catch (Throwable throwable) {
            // The IllegalStateException thrown above is also caught here and rethrown as is.
            throw rethrow(throwable);
        }
    }

    @NotNull
    private static final Lazy socketFactory = LazyKt.lazy(() -> createSocketFactory());

    private static final SSLSocketFactory createSocketFactory() {
        try {
            SSLContext sslContext = SSLContext.getInstance("TLS");
            // Null key managers means no client certificate is offered; the trust side holds only
            // the shared trust manager.
            sslContext.init(null, new TrustManager[]{trustManager}, new SecureRandom());
            return sslContext.getSocketFactory();
        } catch (Throwable throwable) {
            throw rethrow(throwable);
        }
    }

    private InsecureSslCompatibility() {
    }

    /**
     * The first call runs createSocketFactory through the Lazy; every later call returns that same
     * factory.
     */
    public final SSLSocketFactory getSocketFactory() {
        return (SSLSocketFactory) socketFactory.getValue();
    }

    @NotNull
    public final X509TrustManager getTrustManager() {
        return trustManager;
    }

    // Rethrows any throwable, checked ones included, without declaring it
    @SuppressWarnings("unchecked")
    private static <T extends Throwable> RuntimeException rethrow(Throwable thrown) throws T {
        // The cast to T is erased, so the original throwable is thrown unchanged; the
        // RuntimeException return type only lets callers write throw rethrow(...).
        throw (T) thrown;
    }
}

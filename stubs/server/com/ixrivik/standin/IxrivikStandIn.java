/*
 * Stands in for the app's REST server (the Ixrivik server and its SMS-code provisioning service),
 * which cannot be had here. It serves every endpoint the app calls (server/api/I*ApiService, the
 * two uploads, the recording stream, the provisioning host) from state it keeps in memory, loaded
 * from standin-seed.json, over HTTPS on 127.0.0.1 with a certificate it makes itself, and serves
 * the web socket it hands out. Test code only: not part of the app.
 */
package com.ixrivik.standin;

import com.google.gson.JsonObject;
import com.google.gson.JsonParser;
import okhttp3.Protocol;
import okhttp3.Response;
import okhttp3.WebSocket;
import okhttp3.WebSocketListener;
import okhttp3.mockwebserver.Dispatcher;
import okhttp3.mockwebserver.MockResponse;
import okhttp3.mockwebserver.MockWebServer;
import okhttp3.mockwebserver.RecordedRequest;
import okhttp3.mockwebserver.SocketPolicy;
import okhttp3.tls.HandshakeCertificates;
import okhttp3.tls.HeldCertificate;

import javax.net.ssl.HttpsURLConnection;
import javax.net.ssl.SSLContext;
import javax.net.ssl.TrustManager;
import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.InputStreamReader;
import java.io.OutputStream;
import java.io.Reader;
import java.net.InetAddress;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.security.KeyStore;
import java.time.Duration;
import java.util.List;
import java.util.concurrent.TimeUnit;

/**
 * The stand-in server. {@link #start(int)} opens two listeners on 127.0.0.1: the API itself over
 * HTTPS ({@link #baseUrl()}, for the app's web host "localhost" and that port), and an HTTP proxy
 * that tunnels (CONNECT) to the same API, so that hosts the code names literally
 * (https://community.example, port 443; app4.pbx-vendor.example, the web host CapabilityPrefs
 * enables e-mail for) reach it through the JVM settings
 * {@code https.proxyHost}/{@code https.proxyPort} ({@link #jvmFlags()}) without editing the code.
 */
public final class IxrivikStandIn implements AutoCloseable {
    static final String TRUST_STORE_PASSWORD = "changeit";

    private volatile Api api;
    private final JsonObject seed;
    private final HeldCertificate certificate;
    private final MockWebServer direct = new MockWebServer(), tunnel = new MockWebServer();
    private File trustStore;

    /** With the seed shipped beside the server (standin-seed.json). */
    public IxrivikStandIn() throws IOException {
        this(defaultSeed());
    }

    public IxrivikStandIn(Reader seed) {
        this.seed = JsonParser.parseReader(seed).getAsJsonObject();
        reseed();
        HeldCertificate.Builder cert = new HeldCertificate.Builder().commonName("Ixrivik stand-in").duration(30, TimeUnit.DAYS)
                .addSubjectAlternativeName("localhost").addSubjectAlternativeName("127.0.0.1")
                .addSubjectAlternativeName("community.example").addSubjectAlternativeName(api.publicHost)
                .addSubjectAlternativeName("app4.pbx-vendor.example");
        certificate = cert.build();
    }

    /** Puts the served state back to the seed's, as at a fresh start (tests start from it). */
    public IxrivikStandIn reseed() {
        api = new Api(seed.deepCopy());
        return this;
    }

    /** The seed from the class path (/standin-seed.json), else from stubs/server/ of the working or parent folder. */
    static Reader defaultSeed() throws IOException {
        InputStream in = IxrivikStandIn.class.getResourceAsStream("/standin-seed.json");
        if (in != null) return new InputStreamReader(in, StandardCharsets.UTF_8);
        for (String p : new String[]{"stubs/server/standin-seed.json", "../stubs/server/standin-seed.json"}) {
            if (Files.exists(Path.of(p))) return Files.newBufferedReader(Path.of(p));
        }
        throw new IOException("standin-seed.json is neither on the class path nor in stubs/server/");
    }

    /** Starts the API on 127.0.0.1:port and the tunnelling proxy on port + 1 (port 0: any free ports). */
    public IxrivikStandIn start(int port) throws IOException {
        java.util.logging.Logger.getLogger(MockWebServer.class.getName()).setLevel(java.util.logging.Level.WARNING);
        HandshakeCertificates server = new HandshakeCertificates.Builder().heldCertificate(certificate).build();
        InetAddress loopback = InetAddress.getLoopbackAddress();
        direct.setProtocols(List.of(Protocol.HTTP_1_1));
        direct.useHttps(server.sslSocketFactory(), false);
        direct.setDispatcher(new ApiDispatcher());
        direct.start(loopback, port);
        tunnel.setProtocols(List.of(Protocol.HTTP_1_1));
        tunnel.useHttps(server.sslSocketFactory(), true);
        tunnel.setDispatcher(new ApiDispatcher() {
            @Override
            public MockResponse peek() {
                return new MockResponse().setSocketPolicy(SocketPolicy.UPGRADE_TO_SSL_AT_END);
            }
        });
        tunnel.start(loopback, port == 0 ? 0 : port + 1);
        return this;
    }

    public int port() {
        return direct.getPort();
    }

    public int proxyPort() {
        return tunnel.getPort();
    }

    /** The base URL of the API; the app gets it from web host "localhost", this port, tenant "master". */
    public String baseUrl() {
        return "https://localhost:" + port() + "/api/v1/" + api.tenant + "/";
    }

    /** The host name the provisioning login hands out (port 443, so reached through the proxy). */
    public String publicHost() {
        return api.publicHost;
    }

    /** For an OkHttp client in tests: sslSocketFactory() and trustManager() that trust this server. */
    public HandshakeCertificates clientCertificates() {
        return new HandshakeCertificates.Builder().addTrustedCertificate(certificate.certificate()).build();
    }

    /** Writes (once) a PKCS12 trust store holding this server's certificate, for -Djavax.net.ssl.trustStore. */
    public synchronized File trustStore(File file) throws IOException {
        try (OutputStream out = new FileOutputStream(file)) {
            KeyStore ks = KeyStore.getInstance("PKCS12");
            ks.load(null, null);
            ks.setCertificateEntry("ixrivik-standin", certificate.certificate());
            ks.store(out, TRUST_STORE_PASSWORD.toCharArray());
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        trustStore = file;
        return file;
    }

    /** The JVM settings a client needs: trust this server, send other https hosts through its proxy. */
    public String jvmFlags() throws IOException {
        if (trustStore == null) trustStore(File.createTempFile("ixrivik-standin", ".p12"));
        return "-Djavax.net.ssl.trustStore=" + trustStore + " -Djavax.net.ssl.trustStorePassword=" + TRUST_STORE_PASSWORD
                + " -Djavax.net.ssl.trustStoreType=PKCS12 -Dhttps.proxyHost=localhost -Dhttps.proxyPort=" + proxyPort();
    }

    /**
     * Sets those settings in this JVM: OkHttp clients built afterwards (Retrofit, the web socket,
     * provisioning) and HttpsURLConnection (the uploads) trust this server, and https hosts other
     * than localhost go through its proxy. Call it before the app builds its clients.
     */
    public IxrivikStandIn installInThisJvm() throws IOException {
        if (trustStore == null) {
            File f = File.createTempFile("ixrivik-standin", ".p12");
            f.deleteOnExit();
            trustStore(f);
        }
        System.setProperty("javax.net.ssl.trustStore", trustStore.getPath());
        System.setProperty("javax.net.ssl.trustStorePassword", TRUST_STORE_PASSWORD);
        System.setProperty("javax.net.ssl.trustStoreType", "PKCS12");
        System.setProperty("https.proxyHost", "localhost");
        System.setProperty("https.proxyPort", String.valueOf(proxyPort()));
        try {
            SSLContext context = SSLContext.getInstance("TLS");
            context.init(null, new TrustManager[]{clientCertificates().trustManager()}, null);
            SSLContext.setDefault(context);
            HttpsURLConnection.setDefaultSSLSocketFactory(context.getSocketFactory());
        } catch (java.security.GeneralSecurityException e) {
            throw new IOException(e);
        }
        return this;
    }

    /** The SMS code last sent to a phone number by the provisioning service (it has no SMS to send). */
    public String smsCode(String phoneNumber) {
        return api.smsCode(phoneNumber);
    }

    /** The push tokens of the user's registered devices (where a real server sends its pushes). */
    public List<String> pushTokens(String userName) {
        return api.pushTokens(userName);
    }

    /** Ids of the calls waiting for the user's confirmation (a real server pushes them). */
    public List<String> confirmationIds(String userName) {
        return api.confirmationIds(userName);
    }

    /** How long new tokens are valid (the app refuses less than three weeks). */
    public void setTokenLifetime(Duration lifetime) {
        synchronized (api) {
            api.tokenLifetime = lifetime;
        }
    }

    @Override
    public void close() throws IOException {
        direct.shutdown();
        tunnel.shutdown();
    }

    private class ApiDispatcher extends Dispatcher {
        @Override
        public MockResponse dispatch(RecordedRequest request) {
            String method = request.getMethod(), path = request.getPath();
            if ("CONNECT".equals(method)) return new MockResponse();
            String host = request.getHeader("Host") == null ? "localhost:" + port() : request.getHeader("Host");
            try {
                if (path.startsWith("/ws/") && "GET".equals(method)) return webSocket(path.substring(4));
                Object out = api.dispatch(method, path, host, request.getHeaders(), request.getBody().readByteArray());
                if (out == null) return new MockResponse().setResponseCode(204);
                if (out instanceof Api.Raw) {
                    Api.Raw raw = (Api.Raw) out;
                    return new MockResponse().setResponseCode(raw.status()).setHeader("Content-Type", raw.contentType())
                            .setBody(new okio.Buffer().write(raw.body()));
                }
                return json(200, out.toString());
            } catch (Api.ApiError e) {
                return error(e.status, e.code, e.getMessage());
            } catch (RuntimeException e) {
                java.util.logging.Logger.getLogger("IxrivikStandIn").log(java.util.logging.Level.WARNING, method + " " + path, e);
                return error(500, 11000, "Internal server error: " + e);
            }
        }

        private MockResponse webSocket(String ticket) {
            String user = api.socketUser(ticket);
            if (user == null) return error(401, 10000, "Unauthenticated");
            return new MockResponse().withWebSocketUpgrade(new WebSocketListener() {
                @Override
                public void onOpen(WebSocket ws, Response response) {
                    api.socketOpened(ws, user);
                }

                @Override
                public void onMessage(WebSocket ws, String text) {
                    api.socketMessage(ws, text);
                }

                @Override
                public void onClosing(WebSocket ws, int code, String reason) {
                    ws.close(1000, null);
                    api.socketClosed(ws);
                }

                @Override
                public void onFailure(WebSocket ws, Throwable t, Response response) {
                    api.socketClosed(ws);
                }
            });
        }
    }

    private static MockResponse json(int status, String body) {
        return new MockResponse().setResponseCode(status).setHeader("Content-Type", "application/json; charset=utf-8").setBody(body);
    }

    private static MockResponse error(int status, int code, String message) {
        JsonObject e = new JsonObject();
        e.addProperty("errorCode", code);
        e.addProperty("message", message);
        e.addProperty("info", "");
        return json(status, e.toString());
    }

    /** java ... com.ixrivik.standin.IxrivikStandIn [port] [folder for truststore.p12]: runs until stopped. */
    public static void main(String[] args) throws Exception {
        int port = args.length > 0 ? Integer.parseInt(args[0]) : 8443;
        File dir = new File(args.length > 1 ? args[1] : System.getProperty("java.io.tmpdir"));
        IxrivikStandIn server = new IxrivikStandIn().start(port);
        server.trustStore(new File(dir, "ixrivik-standin.p12"));
        System.out.println("Ixrivik stand-in server");
        System.out.println("Base URL:  " + server.baseUrl() + "  (app: web host localhost, port " + server.port() + ", tenant master)");
        System.out.println("Proxy:     localhost:" + server.proxyPort() + "  (community.example and " + server.publicHost() + " go through it)");
        System.out.println("Client JVM flags: " + server.jvmFlags());
        System.out.println("Users: see standin-seed.json (\"users\": userName/password)");
        Thread.currentThread().join();
    }
}

// Starts the stand-ins for the two servers the app talks to, on 127.0.0.1: the city guide API
// (ApiServer, CityGuideServiceStub) on port 8765, the URL of the settings' API_THRIFT_URL, and on
// port 80 for the hosts the code names literally; the sign-in platform (SignInServer) over HTTPS
// on port 443 for api.fendario.com and www.fendario.com. Started by the start command and the
// tests, never by the app. Needs the system properties stubs.data (the folder
// build-server-data.sh wrote) and stubs.keystore (the key store the build made with keytool);
// the run resolves the hosts through -Djdk.net.hosts.file=stubs/hosts and trusts the certificate
// through javax.net.ssl.trustStore.
package com.fendario.android.stubs;

import com.sun.net.httpserver.HttpExchange;
import com.sun.net.httpserver.HttpServer;
import com.sun.net.httpserver.HttpsConfigurator;
import com.sun.net.httpserver.HttpsServer;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.net.InetSocketAddress;
import java.net.URLDecoder;
import java.security.KeyStore;
import java.util.HashMap;
import java.util.Map;
import java.util.Properties;

import javax.net.ssl.KeyManagerFactory;
import javax.net.ssl.SSLContext;

public class StubServers {

    public static final String HOST = "127.0.0.1";
    public static final int API_PORT = 8765;
    public static final int HTTP_PORT = 80;
    public static final int HTTPS_PORT = 443;

    /** The password the build gives the key store (pom.xml, execution stub-keystore). */
    private static final char[] KEY_STORE_PASSWORD = "stubpass".toCharArray();

    /**
     * The system property that holds the running servers, as { class loader, servers... }. Each
     * Robolectric sandbox loads these classes anew; a start from another one hands the ports over.
     */
    private static final String RUNNING_PROPERTY = "com.fendario.android.stubs.running";

    private static Accounts mAccounts = null;
    private static CityGuideServiceStub mApiService = null;

    /** Starts both stand-ins unless this class's copy already runs them. */
    public static void start() {
        synchronized (System.getProperties()) {
            Object[] running = (Object[]) System.getProperties().get(RUNNING_PROPERTY);
            if (running != null && running[0] == StubServers.class.getClassLoader()) {
                return;
            }
            if (running != null) {
                for (int i = 1; i < running.length; i++) {
                    ((HttpServer) running[i]).stop(0);
                }
                System.getProperties().remove(RUNNING_PROPERTY);
            }
            try {
                File dataDir = new File(System.getProperty("stubs.data"));
                if (mApiService == null) {
                    mAccounts = new Accounts(loadProperties(new File(dataDir, "signin.properties")));
                    mApiService = new CityGuideServiceStub(dataDir, "http://" + HOST + ":" + API_PORT, mAccounts);
                }
                ApiServer apiServer = new ApiServer(mApiService, dataDir);

                HttpServer api = HttpServer.create(new InetSocketAddress(HOST, API_PORT), 0);
                api.createContext("/", apiServer);
                HttpServer http = HttpServer.create(new InetSocketAddress(HOST, HTTP_PORT), 0);
                http.createContext("/", apiServer);
                HttpsServer https = HttpsServer.create(new InetSocketAddress(HOST, HTTPS_PORT), 0);
                https.setHttpsConfigurator(new HttpsConfigurator(sslContext()));
                https.createContext("/", new SignInServer(mAccounts));

                api.start();
                http.start();
                https.start();
                System.getProperties().put(RUNNING_PROPERTY,
                        new Object[] { StubServers.class.getClassLoader(), api, http, https });
            } catch (Exception e) {
                throw new IllegalStateException("The stub servers could not start", e);
            }
        }
    }

    /** The API stand-in's service, to read what clients stored. */
    public static CityGuideServiceStub getApiService() {
        start();
        return mApiService;
    }

    /** The sign-in stand-in's users and tokens. */
    public static Accounts getAccounts() {
        start();
        return mAccounts;
    }

    private static SSLContext sslContext() throws Exception {
        KeyStore keyStore = KeyStore.getInstance("PKCS12");
        InputStream in = new FileInputStream(System.getProperty("stubs.keystore"));
        try {
            keyStore.load(in, KEY_STORE_PASSWORD);
        } finally {
            in.close();
        }
        KeyManagerFactory keyManagers = KeyManagerFactory.getInstance(KeyManagerFactory.getDefaultAlgorithm());
        keyManagers.init(keyStore, KEY_STORE_PASSWORD);
        // The first provider's, as the clients use it (under Robolectric, Conscrypt).
        SSLContext context = SSLContext.getInstance("TLS");
        context.init(keyManagers.getKeyManagers(), null, null);
        return context;
    }

    static Properties loadProperties(File pFile) throws IOException {
        Properties properties = new Properties();
        InputStream in = new FileInputStream(pFile);
        try {
            properties.load(in);
        } finally {
            in.close();
        }
        return properties;
    }

    /** The query's parameters, URL-decoded. */
    static Map<String, String> readQuery(HttpExchange pExchange) throws IOException {
        Map<String, String> parameters = new HashMap<String, String>();
        decode(pExchange.getRequestURI().getRawQuery(), parameters);
        return parameters;
    }

    /** The query's parameters and, for a POST, the form's. */
    static Map<String, String> readParameters(HttpExchange pExchange) throws IOException {
        Map<String, String> parameters = readQuery(pExchange);
        if (pExchange.getRequestMethod().equals("POST")) {
            InputStream in = pExchange.getRequestBody();
            decode(new String(in.readAllBytes(), "UTF-8"), parameters);
            in.close();
        }
        return parameters;
    }

    /** Adds the pairs of a=b&c=d. */
    private static void decode(String pEncoded, Map<String, String> pParameters) throws IOException {
        if (pEncoded == null) {
            return;
        }
        for (String pair : pEncoded.split("&")) {
            int equals = pair.indexOf('=');
            if (equals > 0) {
                pParameters.put(URLDecoder.decode(pair.substring(0, equals), "UTF-8"),
                        URLDecoder.decode(pair.substring(equals + 1), "UTF-8"));
            }
        }
    }

    static void send(HttpExchange pExchange, int pStatus, String pContentType, byte[] pBody) throws IOException {
        pExchange.getResponseHeaders().set("Content-Type", pContentType);
        pExchange.sendResponseHeaders(pStatus, pBody.length == 0 ? -1 : pBody.length);
        OutputStream out = pExchange.getResponseBody();
        out.write(pBody);
        out.close();
    }
}

/*
 * Stand-in for the sign-in service's server that the identity library (com.garrobex.ids) talks to.
 * The real server is not part of this project. This plain HTTP server answers, on this machine,
 * the pages and token requests the library makes: the login page (authorize, login), tokens
 * (token), account properties (userInfo), the account page (manageAccount), verifyEmail and ping.
 * Accounts come only from what was sent before: the first login of a name creates it with that
 * password, a later login with another password is refused. Anything it does not know is refused.
 */
package com.garrobex.ids.standin;

import java.io.ByteArrayOutputStream;
import java.io.IOException;
import java.io.InputStream;
import java.io.OutputStream;
import java.io.UnsupportedEncodingException;
import java.net.InetAddress;
import java.net.ServerSocket;
import java.net.Socket;
import java.net.URI;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.security.SecureRandom;
import java.util.Base64;
import java.util.HashMap;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Serves sign-in pages and token answers over plain HTTP on localhost. start binds one server
 * socket per process, and a daemon thread hands each connection to its own worker, which reads the
 * request, merges body and query form fields (query wins), and dispatches by path under basePath.
 * Only ping accepts any method; the rest need POST. The first login of a name creates its account.
 * Each request and refresh token it keeps is a random 24-hex-digit string mapped to its account in
 * accountsByToken, which token, userInfo, manageAccount, verifyEmail and authorize's client_secret
 * look up. Answers are form-encoded bodies (failures as error=code), HTML pages, or 302 redirects.
 */
public final class SignInServerStandIn {

    /** appliesTo values the server hands tokens for. */
    private static final String[] KNOWN_APPLIES_TO = {
        "urn:bbid:v1:sipalaska", "urn:bbid:v1:bbmalaska", "urn:bbid:v1:bbmchannels-alaska",
        "urn:bbid:v1:dreams-ad-alaska", "urn:bbid:v1:dreams-tag-alaska", "urn:bbid:v1:icrs-xplatform",
        "urn:bbid:v1:gist-xplatform", "urn:bbid:v1:xplatform-bbmapi",
        "urn:bbid:v1:APP_ID_PLACEHOLDER", "urn:bbid:v1:APP_ID"
    };

    private static final class UserAccount {
        final String username;
        final String password;
        final String userId;
        String displayName;

        UserAccount(String username, String password, String userId, String displayName) {
            this.username = username;
            this.password = password;
            this.userId = userId;
            this.displayName = displayName;
        }
    }

    private static SignInServerStandIn running;

    private final String basePath;
    private android.net.Uri baseUri;
    private final ServerSocket serverSocket;
    private final SecureRandom random = new SecureRandom();
    private final Map<String, UserAccount> accountsByName = new ConcurrentHashMap<String, UserAccount>();
    /** Request and refresh tokens handed out, to their account. */
    private final Map<String, UserAccount> accountsByToken = new ConcurrentHashMap<String, UserAccount>();

    private SignInServerStandIn(ServerSocket serverSocket, String basePath) {
        this.serverSocket = serverSocket;
        this.basePath = basePath;
    }

    /**
     * Starts serving at the path of baseUri on this machine, once, and returns the base URI it
     * serves: baseUri itself, or the same path on a free port when baseUri's port is taken (by
     * another program on this machine).
     */
    public static synchronized android.net.Uri start(android.net.Uri baseUri) {
        if (running != null) {
            return running.baseUri;
        }
        String path = baseUri.getPath() == null ? "" : baseUri.getPath();
        ServerSocket socket;
        try {
            socket = new ServerSocket(baseUri.getPort() > 0 ? baseUri.getPort() : 80, 50, InetAddress.getByName("localhost"));
        } catch (IOException e) {
            try {
                socket = new ServerSocket(0, 50, InetAddress.getByName("localhost"));
            } catch (IOException e2) {
                return baseUri;
            }
        }
        running = new SignInServerStandIn(socket, path.endsWith("/") ? path.substring(0, path.length() - 1) : path);
        running.baseUri = baseUri.buildUpon().encodedAuthority(baseUri.getHost() + ":" + socket.getLocalPort()).build();
        Thread thread = new Thread(running::acceptLoop, "SignInServerStandIn");
        thread.setDaemon(true);
        thread.start();
        return running.baseUri;
    }

    private void acceptLoop() {
        while (true) {
            try {
                final Socket socket = serverSocket.accept();
                Thread worker = new Thread(() -> serve(socket), "SignInServerStandIn-request");
                worker.setDaemon(true);
                worker.start();
            } catch (IOException e) {
                return;
            }
        }
    }

    // ---------------------------------------------------------------- HTTP

    private static final class Response {
        int status = 200;
        String contentType = "application/x-www-form-urlencoded";
        String location;
        String body = "";
    }

    private void serve(Socket socket) {
        try {
            InputStream in = socket.getInputStream();
            String requestLine = readLine(in);
            if (requestLine == null) {
                socket.close();
                return;
            }
            int contentLength = 0;
            String line;
            while ((line = readLine(in)) != null && !line.isEmpty()) {
                int colon = line.indexOf(':');
                if (colon > 0 && line.substring(0, colon).trim().equalsIgnoreCase("Content-Length")) {
                    contentLength = Integer.parseInt(line.substring(colon + 1).trim());
                }
            }
            byte[] body = new byte[contentLength];
            int read = 0;
            while (read < contentLength) {
                int n = in.read(body, read, contentLength - read);
                if (n < 0) {
                    break;
                }
                read += n;
            }
            String[] parts = requestLine.split(" ");
            URI target = URI.create(parts.length > 1 ? parts[1] : "/");
            Map<String, String> fields = parseForm(new String(body, 0, read, "UTF-8"));
            if (target.getRawQuery() != null) {
                fields.putAll(parseForm(target.getRawQuery()));
            }
            Response response = handle(parts[0], target.getPath(), fields);
            write(socket.getOutputStream(), response);
            socket.close();
        } catch (IOException | RuntimeException e) {
            try {
                socket.close();
            } catch (IOException ignored) {
                // closing a broken connection
            }
        }
    }

    private static String readLine(InputStream in) throws IOException {
        ByteArrayOutputStream line = new ByteArrayOutputStream();
        int c;
        while ((c = in.read()) != -1) {
            if (c == '\n') {
                break;
            }
            if (c != '\r') {
                line.write(c);
            }
        }
        if (c == -1 && line.size() == 0) {
            return null;
        }
        return new String(line.toByteArray(), "UTF-8");
    }

    private static void write(OutputStream out, Response response) throws IOException {
        byte[] body = response.body.getBytes("UTF-8");
        StringBuilder head = new StringBuilder();
        head.append("HTTP/1.1 ").append(response.status).append(' ').append(reason(response.status)).append("\r\n");
        head.append("Content-Type: ").append(response.contentType).append("; charset=utf-8\r\n");
        if (response.location != null) {
            head.append("Location: ").append(response.location).append("\r\n");
        }
        head.append("Content-Length: ").append(body.length).append("\r\n");
        head.append("Connection: close\r\n\r\n");
        out.write(head.toString().getBytes("UTF-8"));
        out.write(body);
        out.flush();
    }

    private static String reason(int status) {
        switch (status) {
            case 200: return "OK";
            case 302: return "Found";
            case 400: return "Bad Request";
            case 401: return "Unauthorized";
            default: return "Not Found";
        }
    }

    // ---------------------------------------------------------------- pages and answers

    private Response handle(String method, String path, Map<String, String> f) {
        if (!path.startsWith(basePath + "/")) {
            return error(404, 70050, "Unknown path");
        }
        String endpoint = path.substring(basePath.length() + 1);
        if (endpoint.equals("ping")) {
            return text("ok");
        }
        if (!method.equals("POST")) {
            return error(404, 70050, "Unknown request");
        }
        switch (endpoint) {
            case "authorize": return authorize(f);
            case "login": return login(f);
            case "token": return token(f);
            case "userInfo": return userInfo(f);
            case "manageAccount": return manageAccount(f);
            case "verifyEmail": return verifyEmail(f);
            default: return error(404, 70050, "Unknown request");
        }
    }

    /**
     * The login page. A client secret that carries a request token this server gave
     * (appGuid:entropy:token) identifies the user without the form.
     */
    private Response authorize(Map<String, String> f) {
        String redirectUri = f.get("redirect_uri");
        if (redirectUri == null || !"code".equals(f.get("response_type")) || f.get("client_id") == null) {
            return error(400, 70050, "Bad authorize request");
        }
        String[] secret = f.get("client_secret") == null ? new String[0] : f.get("client_secret").split(":");
        if (secret.length >= 3 && accountsByToken.containsKey(secret[2])) {
            return redirectWithCode(redirectUri, accountsByToken.get(secret[2]));
        }
        Response r = new Response();
        r.contentType = "text/html";
        r.body = "<html><head><title>Sign in</title></head><body><div id=\"content\">"
            + "<form id=\"formId\" method=\"post\" action=\"" + basePath + "/login\">"
            + "<input type=\"hidden\" name=\"redirect_uri\" value=\"" + html(redirectUri) + "\"/>"
            + "<input type=\"text\" name=\"username\" id=\"formId:username\"/>"
            + "<input type=\"password\" name=\"password\" id=\"formId:password\"/>"
            + "<input type=\"text\" name=\"bbmdn\" id=\"formId:bbmdn\"/>"
            + "<input type=\"submit\" id=\"formId:signIn\" value=\"Sign in\"/>"
            + "</form></div></body></html>";
        return r;
    }

    /**
     * The login form's answer: a redirect with the code, or with error 70012 for a wrong password.
     */
    private Response login(Map<String, String> f) {
        String redirectUri = f.get("redirect_uri");
        String username = f.get("username");
        String password = f.get("password");
        if (redirectUri == null) {
            return error(400, 70050, "No redirect uri");
        }
        if (username == null || username.isEmpty() || password == null || password.isEmpty()) {
            return redirectWithError(redirectUri, 70012, "Username and password are required");
        }
        UserAccount account;
        synchronized (accountsByName) {
            account = accountsByName.get(username);
            if (account == null) {
                String displayName = f.get("bbmdn") != null && !f.get("bbmdn").isEmpty() ? f.get("bbmdn") : username;
                account = new UserAccount(username, password, newToken(), displayName);
                accountsByName.put(username, account);
            }
        }
        if (!account.password.equals(password)) {
            return redirectWithError(redirectUri, 70012, "The username or password is incorrect");
        }
        return redirectWithCode(redirectUri, account);
    }

    private Response redirectWithCode(String redirectUri, UserAccount account) {
        String requestToken = newToken();
        accountsByToken.put(requestToken, account);
        Response r = new Response();
        r.status = 302;
        r.location = redirectUri + "?code=" + enc(requestToken + ":" + account.userId) + "&challengecode=" + enc(newToken());
        return r;
    }

    private Response redirectWithError(String redirectUri, int code, String description) {
        Response r = new Response();
        r.status = 302;
        r.location = redirectUri + "?error=" + code + "&error_description=" + enc(description);
        return r;
    }

    /**
     * Trades a request or refresh token (code) for a new refresh token and a token for the second
     * field of scope ("type,appliesTo").
     */
    private Response token(Map<String, String> f) {
        UserAccount account = f.get("code") == null ? null : accountsByToken.get(f.get("code"));
        if (account == null || !"authorization_code".equals(f.get("grant_type"))) {
            return error(401, 70012, "Unknown code");
        }
        String scope = f.get("scope");
        String appliesTo = scope == null || scope.indexOf(',') < 0 ? null : scope.substring(scope.indexOf(',') + 1);
        boolean known = false;
        for (String a : KNOWN_APPLIES_TO) {
            known |= a.equals(appliesTo);
        }
        if (!known) {
            return error(400, 70034, "Unknown appliesTo");
        }
        String refresh = newToken();
        accountsByToken.put(refresh, account);
        return text("refresh_token=" + enc(refresh + ":" + newToken())
            + "&access_token=" + enc(newToken() + "," + newToken())
            + "&expires_in=3600");
    }

    /**
     * The asked claims of the account of refresh_token, each under its own name, Base64 and
     * escaped.
     */
    private Response userInfo(Map<String, String> f) {
        UserAccount account = f.get("refresh_token") == null ? null : accountsByToken.get(f.get("refresh_token"));
        if (account == null) {
            return error(401, 70012, "Unknown token");
        }
        StringBuilder sb = new StringBuilder("expires_in=86400");
        String claims = f.get("claims") == null ? "" : f.get("claims");
        for (String claim : claims.split(";")) {
            String value;
            if (claim.equals("urn:bbid:uid")) {
                value = account.userId;
            } else if (claim.equals("urn:bbid:username") || claim.equals("urn:bbid:email")) {
                value = account.username;
            } else if (claim.equals("urn:bbid:displayname") || claim.equals("urn:bbid:bbmdn")) {
                value = account.displayName;
            } else {
                continue;
            }
            sb.append('&').append(enc(claim)).append('=').append(enc(Base64.getEncoder().encodeToString(utf8(value))));
        }
        return text(sb.toString());
    }

    /**
     * The account page for the request token in id_token. Its "Done" link ends the flow with
     * state=manageAccount.
     */
    private Response manageAccount(Map<String, String> f) {
        String redirectUri = f.get("redirect_uri");
        if (redirectUri == null) {
            return error(400, 70050, "No redirect uri");
        }
        UserAccount account = f.get("id_token") == null ? null : accountsByToken.get(f.get("id_token"));
        if (account == null) {
            return redirectWithError(redirectUri, 70012, "Unknown id token");
        }
        Response r = new Response();
        r.contentType = "text/html";
        r.body = "<html><head><title>Your account</title></head><body><div id=\"content\">"
            + "<p id=\"username\">" + html(account.username) + "</p>"
            + "<p id=\"displayName\">" + html(account.displayName) + "</p>"
            + "<a id=\"done\" href=\"" + html(redirectUri + "?state=" + enc(f.get("state") == null ? "" : f.get("state")))
            + "\">Done</a></div></body></html>";
        return r;
    }

    private Response verifyEmail(Map<String, String> f) {
        if (f.get("refresh_token") == null || !accountsByToken.containsKey(f.get("refresh_token"))) {
            return error(401, 70012, "Unknown token");
        }
        return text("status=sent");
    }

    // ---------------------------------------------------------------- helpers

    private static Response text(String body) {
        Response r = new Response();
        r.body = body;
        return r;
    }

    private static Response error(int status, int code, String description) {
        Response r = new Response();
        r.status = status;
        r.body = "error=" + code + "&error_description=" + enc(description);
        return r;
    }

    private String newToken() {
        byte[] bytes = new byte[12];
        random.nextBytes(bytes);
        StringBuilder sb = new StringBuilder();
        for (byte b : bytes) {
            sb.append(String.format("%02x", b & 0xff));
        }
        return sb.toString();
    }

    private static Map<String, String> parseForm(String text) {
        Map<String, String> map = new HashMap<String, String>();
        for (String field : text.split("&")) {
            int eq = field.indexOf('=');
            if (eq > 0) {
                map.put(dec(field.substring(0, eq)), dec(field.substring(eq + 1)));
            }
        }
        return map;
    }

    private static byte[] utf8(String s) {
        try {
            return s.getBytes("UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String enc(String s) {
        try {
            return URLEncoder.encode(s, "UTF-8");
        } catch (UnsupportedEncodingException e) {
            throw new IllegalStateException(e);
        }
    }

    private static String dec(String s) {
        try {
            return URLDecoder.decode(s, "UTF-8");
        } catch (UnsupportedEncodingException | IllegalArgumentException e) {
            return s;
        }
    }

    private static String html(String s) {
        return s.replace("&", "&amp;").replace("<", "&lt;").replace("\"", "&quot;");
    }
}

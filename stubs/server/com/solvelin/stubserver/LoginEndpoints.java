package com.solvelin.stubserver;

import com.sun.net.httpserver.Headers;

import java.io.IOException;
import java.lang.reflect.Field;
import java.math.BigInteger;
import java.net.URLDecoder;
import java.net.URLEncoder;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.text.SimpleDateFormat;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Set;
import java.util.TimeZone;
import java.util.concurrent.ConcurrentHashMap;

/**
 * Stand-in server (see StubServer): member login (the login library). The user store in
 * data/users.txt, password login (the Unum header carries the md5 of the password), session check,
 * logout, Facebook and Google token logins (a token no member has is sent to the web login page), and
 * the web login page. Sessions live in memory.
 */
final class LoginEndpoints {
    private static final SecureRandom RANDOM = new SecureRandom();

    /** name, password, id, gender, Facebook token, Google token */
    private final List<String[]> users = new ArrayList<String[]>();
    private final Set<String> sessions = ConcurrentHashMap.newKeySet();
    private final StubServer server;

    private LoginEndpoints(StubServer server) throws IOException {
        this.server = server;
        for (String line : Files.readAllLines(server.data("users.txt").toPath(), StandardCharsets.UTF_8)) {
            if (!line.startsWith("#") && !line.trim().isEmpty()) users.add(line.split("\t"));
        }
    }

    static void register(StubServer server) throws IOException {
        LoginEndpoints login = new LoginEndpoints(server);
        server.route("/user/login", login::login);
        server.route("/user/check_login", login::checkLogin);
        server.route("/user/logout", login::logout);
        server.route("/user/facebook_login", r -> login.tokenLogin(r, 4, r.query.get("token")));
        server.route("/user/google_login", r -> login.tokenLogin(r, 5, r.form().get("token")));
        server.route("/login/mobiapp/*", login::webLogin);
    }

    private String[] user(int field, String value) {
        for (String[] user : users) {
            if (value != null && !value.equals("-") && user[field].equals(value)) return user;
        }
        return null;
    }

    /** GET ?username=: body 1 and a member cookie of JSON fields when Unum is the md5 of the password, else 0. */
    private void login(StubServer.Request r) throws IOException {
        String[] user = user(0, r.query.get("username"));
        String unum = r.header("Unum");
        if (user == null || unum == null || !unum.matches("[0-9a-fA-F]{1,32}")
                || !new BigInteger(unum, 16).equals(new BigInteger(md5(user[1]), 16))) {
            r.text("0");
            return;
        }
        String sid = new BigInteger(64, RANDOM).toString(16);
        sessions.add(sid);
        server.sessionUser = user[2];
        SimpleDateFormat time = new SimpleDateFormat("yyyy-MM-dd HH:mm:ss");
        time.setTimeZone(TimeZone.getTimeZone("GMT+8"));
        String json = "{\"username\":\"" + user[0] + "\",\"userid\":\"" + user[2] + "\",\"servertime\":\""
                + time.format(new Date()) + "\",\"nasgn\":\"" + user[3] + "\",\"sid\":\"" + sid + "\"}";
        setCookies(r, "member=" + URLEncoder.encode(json, "UTF-8") + "; path=/");
        r.text("1");
    }

    private String session(StubServer.Request r) throws IOException {
        String member = r.cookie("member");
        return member == null ? "" : URLDecoder.decode(member, "UTF-8").replaceAll(".*\"sid\":\"([0-9a-f]+)\".*", "$1");
    }

    /** 1 while the member cookie names a live session, else 0. */
    private void checkLogin(StubServer.Request r) throws IOException {
        r.text(sessions.contains(session(r)) ? "1" : "0");
    }

    private void logout(StubServer.Request r) throws IOException {
        sessions.remove(session(r));
        server.sessionUser = null;
        r.text("1");
    }

    /**
     * A known token gives body 1 with the uname cookie and the unum cookie (md5 between 4 and 6 filler
     * characters); a token no member has, the address of the web login page (where one registers or
     * logs in); no token, 0.
     */
    private void tokenLogin(StubServer.Request r, int field, String token) throws IOException {
        String[] user = user(field, token);
        if (user == null) {
            r.text(token == null || token.isEmpty() ? "0" : "http://www.photo-site.example/login/mobiapp");
            return;
        }
        String filler = new BigInteger(40, RANDOM).toString(16) + "0000000000";
        setCookies(r, "uname=" + user[0], "unum=" + filler.substring(0, 4) + md5(user[1]) + filler.substring(4, 10));
        r.text("1");
    }

    /** The web login form; a good post sets the uname and unum (md5) cookies and tells the app through its JS bridge. */
    private void webLogin(StubServer.Request r) throws IOException {
        Map<String, String> form = r.form();
        String[] user = user(0, form.get("username"));
        String html;
        if (user != null && user[1].equals(form.get("password"))) {
            setCookies(r, "uname=" + user[0] + "; path=/", "unum=" + md5(user[1]) + "; path=/",
                    "wsid=" + new BigInteger(64, RANDOM).toString(16) + "; path=/");
            html = "<script>Solvelin.loginSuccess(1);</script>";
        } else {
            html = "<form method=\"post\"><input name=\"username\"><input name=\"password\" type=\"password\">"
                    + "<input type=\"submit\"></form>";
        }
        r.send(200, "text/html; charset=utf-8", ("<html><body>" + html + "</body></html>").getBytes(StandardCharsets.UTF_8));
    }

    static String md5(String s) {
        try {
            return String.format("%032x", new BigInteger(1, MessageDigest.getInstance("MD5").digest(s.getBytes(StandardCharsets.UTF_8))));
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * Sends Set-Cookie under that exact name: HttpServer would write "Set-cookie", and the app looks
     * the cookies up in a header map that on the JVM is case-sensitive (the build opens the package).
     */
    @SuppressWarnings("unchecked")
    private static void setCookies(StubServer.Request r, String... cookies) {
        try {
            Field map = Headers.class.getDeclaredField("map");
            map.setAccessible(true);
            ((Map<String, List<String>>) map.get(r.exchange.getResponseHeaders())).put("Set-Cookie", Arrays.asList(cookies));
        } catch (ReflectiveOperationException e) {
            throw new IllegalStateException(e);
        }
    }
}

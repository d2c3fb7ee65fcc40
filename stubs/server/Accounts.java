/*
 * Stands in for the backend's accounts service: registration, the spine check, sign-in with
 * email and password or with the JWT of the NHS-login stand-in page, token renewal, password
 * reset and the video visits. Accounts are seeded from data/accounts.json and kept in memory.
 */
package server;

import com.google.gson.JsonElement;
import com.google.gson.JsonObject;
import com.google.gson.JsonParser;

import javax.crypto.Mac;
import javax.crypto.spec.SecretKeySpec;
import java.net.URLDecoder;
import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.HashMap;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Locale;
import java.util.Map;

final class Accounts {

    /** One user; password is "" for an account made through NHS login. */
    static final class Account {
        final String email;
        String password = "";
        String lastname = "";
        String dob = "";
        String gender = "";
        String postcode = "";
        String environment = "";
        int avatarId;
        String openIdProvider = "";

        Account(String email) {
            this.email = email;
        }
    }

    /** An access token and the time (ms) it stops being accepted. */
    private static final class Grant {
        final String email;
        final long expiresAt;

        Grant(String email, long expiresAt) {
            this.email = email;
            this.expiresAt = expiresAt;
        }
    }

    private final Map<String, Account> accounts = new LinkedHashMap<>();
    private final Map<String, Grant> accessTokens = new HashMap<>();
    private final Map<String, String> refreshTokens = new HashMap<>();
    private final Map<String, JsonObject> videoVisits = new HashMap<>();
    private final List<JsonObject> spineRecords = new ArrayList<>();
    private final List<String> servedAreas = new ArrayList<>();
    private final SecureRandom random = new SecureRandom();
    private final long tokenLifetimeSeconds;
    private final int defaultAvatarId;
    private final String jwtSecret;
    private final String nhsLoginProvider;
    private final String nhsLoginAudience;

    Accounts(JsonObject config, JsonObject accountsData, JsonObject spineData) {
        tokenLifetimeSeconds = config.get("token_lifetime_seconds").getAsLong();
        defaultAvatarId = config.get("default_avatar_id").getAsInt();
        jwtSecret = config.get("jwt_secret").getAsString();
        nhsLoginProvider = config.get("nhs_login_provider").getAsString();
        nhsLoginAudience = config.get("nhs_login_audience").getAsString();
        for (JsonElement area : config.getAsJsonArray("served_areas")) {
            servedAreas.add(area.getAsString().toUpperCase(Locale.ROOT));
        }
        for (JsonElement element : accountsData.getAsJsonArray("accounts")) {
            JsonObject seed = element.getAsJsonObject();
            Account account = new Account(seed.get("email").getAsString());
            account.password = text(seed, "password");
            account.lastname = text(seed, "lastname");
            account.dob = text(seed, "dob");
            account.gender = text(seed, "gender");
            account.postcode = text(seed, "postcode");
            account.environment = text(seed, "environment");
            account.avatarId = seed.has("avatar_id") ? seed.get("avatar_id").getAsInt() : defaultAvatarId;
            account.openIdProvider = text(seed, "open_id_provider");
            accounts.put(key(account.email), account);
        }
        for (JsonElement visit : accountsData.getAsJsonArray("video_visits")) {
            videoVisits.put(key(visit.getAsJsonObject().get("email").getAsString()), visit.getAsJsonObject());
        }
        for (JsonElement record : spineData.getAsJsonArray("records")) {
            spineRecords.add(record.getAsJsonObject());
        }
    }

    /** The person is linked to a GP when surname and date of birth match a spine record. */
    synchronized boolean isSpineUser(String surname, String dob) {
        for (JsonObject record : spineRecords) {
            if (record.get("surname").getAsString().equalsIgnoreCase(surname.trim())
                    && record.get("dob").getAsString().equals(dob.trim())) {
                return true;
            }
        }
        return false;
    }

    /** Stores a new account; answers null on success, else the reason for the refusal. */
    synchronized String register(Map<String, String> form) {
        String email = form.getOrDefault("email", "").trim();
        String postcode = form.getOrDefault("postcode", "");
        if (email.isEmpty() || form.getOrDefault("password", "").isEmpty()) {
            return "An email address and a password are needed to create an account.";
        }
        if (accounts.containsKey(key(email))) {
            return "An account with the email address " + email + " already exists.";
        }
        if (!isServed(postcode)) {
            return "Sorry, AskNHS is not available yet for the postcode " + postcode.trim().toUpperCase(Locale.ROOT) + ".";
        }
        Account account = new Account(email);
        account.password = form.get("password");
        account.lastname = form.getOrDefault("lastname", "");
        account.dob = form.getOrDefault("dob", "");
        account.gender = form.getOrDefault("gender", "");
        account.postcode = HealthDirectory.normalize(postcode);
        account.environment = form.getOrDefault("environment", "");
        account.avatarId = defaultAvatarId;
        accounts.put(key(email), account);
        return null;
    }

    /**
     * A served area is a postcode area (letters only, e.g. "LS": LS1, LS28…) or a district
     * (e.g. "SW1A", "M1": that outward code only).
     */
    private boolean isServed(String postcode) {
        String outward = HealthDirectory.outwardCode(postcode);
        String areaLetters = outward.replaceAll("[0-9].*$", "");
        for (String area : servedAreas) {
            boolean lettersOnly = area.chars().allMatch(Character::isLetter);
            if (lettersOnly ? areaLetters.equals(area) : outward.equals(area)) return true;
        }
        return false;
    }

    synchronized JsonObject login(String email, String password) {
        Account account = accounts.get(key(email));
        if (account != null && account.password.isEmpty() && !account.openIdProvider.isEmpty()) {
            throw new StandInServer.Refusal(401, "Please use " + account.openIdProvider + " to log in.");
        }
        if (account == null || !account.password.equals(password)) {
            throw new StandInServer.Refusal(401, "Incorrect email address or password.");
        }
        return issueTokens(account, newToken());
    }

    /** A new access token for a known refresh token; the refresh token stays the same. */
    synchronized JsonObject refresh(String refreshToken) {
        String email = refreshTokens.get(refreshToken);
        if (email == null) {
            throw new StandInServer.Refusal(401, "The session has expired. Please sign in again.");
        }
        return issueTokens(accounts.get(key(email)), refreshToken);
    }

    /** Signs in with a JWT of the NHS-login page; the account is made on first use. */
    synchronized JsonObject loginWithJwt(Map<String, String> body) {
        String username = decode(body.getOrDefault("username", ""));
        String audience = decode(body.getOrDefault("audience", ""));
        String provider = decode(body.getOrDefault("provider", ""));
        JsonObject claims = verifyJwt(body.getOrDefault("jwt", ""));
        if (claims == null || !claims.get("sub").getAsString().equalsIgnoreCase(username)
                || !claims.get("aud").getAsString().equals(audience)) {
            throw new StandInServer.Refusal(401, "The NHS login could not be verified. Please try again.");
        }
        Account account = accounts.get(key(username));
        if (account == null) {
            account = new Account(claims.get("sub").getAsString());
            account.avatarId = defaultAvatarId;
            account.openIdProvider = provider.isEmpty() ? nhsLoginProvider : provider;
            accounts.put(key(account.email), account);
        }
        return issueTokens(account, newToken());
    }

    /** The JWT that the NHS-login stand-in page hands out for this username. */
    String issueJwt(String username) {
        JsonObject header = new JsonObject();
        header.addProperty("alg", "HS256");
        header.addProperty("typ", "JWT");
        JsonObject claims = new JsonObject();
        claims.addProperty("sub", username);
        claims.addProperty("aud", nhsLoginAudience);
        claims.addProperty("iss", nhsLoginProvider);
        claims.addProperty("iat", System.currentTimeMillis() / 1000);
        String signed = base64Url(header.toString().getBytes(StandardCharsets.UTF_8)) + "."
                + base64Url(claims.toString().getBytes(StandardCharsets.UTF_8));
        return signed + "." + base64Url(hmac(signed));
    }

    String nhsLoginProvider() {
        return nhsLoginProvider;
    }

    String nhsLoginAudience() {
        return nhsLoginAudience;
    }

    /** The claims of a JWT signed by issueJwt, or null. */
    private JsonObject verifyJwt(String jwt) {
        String[] parts = jwt.split("\\.");
        if (parts.length != 3) return null;
        String expected = base64Url(hmac(parts[0] + "." + parts[1]));
        if (!MessageDigest.isEqual(expected.getBytes(StandardCharsets.UTF_8), parts[2].getBytes(StandardCharsets.UTF_8))) {
            return null;
        }
        JsonObject claims = JsonParser.parseString(
                new String(Base64.getUrlDecoder().decode(parts[1]), StandardCharsets.UTF_8)).getAsJsonObject();
        return claims.has("sub") && claims.has("aud") ? claims : null;
    }

    /** The signed-in user of an "Authorization: Bearer …" header, or null (missing, unknown, expired). */
    synchronized Account userOf(String authorization) {
        if (authorization == null || !authorization.startsWith("Bearer ")) return null;
        String token = authorization.substring("Bearer ".length()).trim();
        Grant grant = accessTokens.get(token);
        if (grant == null) return null;
        if (grant.expiresAt < System.currentTimeMillis()) {
            accessTokens.remove(token);
            return null;
        }
        return accounts.get(key(grant.email));
    }

    /** Finds the account by the sha256 hex of its lower-cased email. */
    synchronized JsonObject resetPassword(String userIdSha256) {
        JsonObject reply = new JsonObject();
        for (Account account : accounts.values()) {
            if (!sha256Hex(account.email.toLowerCase(Locale.ROOT)).equalsIgnoreCase(userIdSha256)) continue;
            if (!account.openIdProvider.isEmpty()) {
                JsonObject message = new JsonObject();
                message.addProperty("open_id_provider", account.openIdProvider);
                reply.addProperty("success", false);
                reply.add("status", status(message));
            } else {
                reply.addProperty("success", true);
            }
            return reply;
        }
        reply.addProperty("success", false);
        reply.add("status", status(new JsonObject()));
        return reply;
    }

    /** The user's scheduled video visit {session_id, token}, or null. */
    synchronized JsonObject videoVisitOf(Account account) {
        JsonObject visit = videoVisits.get(key(account.email));
        if (visit == null) return null;
        JsonObject session = new JsonObject();
        session.add("session_id", visit.get("session_id"));
        session.add("token", visit.get("token"));
        return session;
    }

    private JsonObject issueTokens(Account account, String refreshToken) {
        String accessToken = newToken();
        accessTokens.put(accessToken, new Grant(account.email, System.currentTimeMillis() + tokenLifetimeSeconds * 1000));
        refreshTokens.put(refreshToken, account.email);
        JsonObject token = new JsonObject();
        token.addProperty("access_token", accessToken);
        token.addProperty("token_type", "Bearer");
        token.addProperty("refresh_token", refreshToken);
        token.addProperty("expires_in", tokenLifetimeSeconds);
        return token;
    }

    private static JsonObject status(JsonObject message) {
        JsonObject status = new JsonObject();
        status.addProperty("result", "Failure");
        status.add("message", message);
        return status;
    }

    private String newToken() {
        byte[] bytes = new byte[24];
        random.nextBytes(bytes);
        return base64Url(bytes);
    }

    private byte[] hmac(String data) {
        try {
            Mac mac = Mac.getInstance("HmacSHA256");
            mac.init(new SecretKeySpec(jwtSecret.getBytes(StandardCharsets.UTF_8), "HmacSHA256"));
            return mac.doFinal(data.getBytes(StandardCharsets.UTF_8));
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    static String sha256Hex(String text) {
        try {
            StringBuilder hex = new StringBuilder();
            for (byte b : MessageDigest.getInstance("SHA-256").digest(text.getBytes(StandardCharsets.UTF_8))) {
                hex.append(String.format("%02x", b));
            }
            return hex.toString();
        } catch (Exception e) {
            throw new IllegalStateException(e);
        }
    }

    private static String base64Url(byte[] bytes) {
        return Base64.getUrlEncoder().withoutPadding().encodeToString(bytes);
    }

    /** The app hands over NHS-login values as they stood in the redirect's query (URL-encoded). */
    private static String decode(String value) {
        return URLDecoder.decode(value, StandardCharsets.UTF_8);
    }

    private static String key(String email) {
        return email.trim().toLowerCase(Locale.ROOT);
    }

    private static String text(JsonObject object, String name) {
        return object.has(name) ? object.get(name).getAsString() : "";
    }
}

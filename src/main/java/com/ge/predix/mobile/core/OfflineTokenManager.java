/*
 * Stores, checks and clears one offline credential in three platform-context entries. Creating or
 * changing picks a new salt and writes the user name, the salt and the hash. Checking rehashes the
 * given credential with the stored salt and compares the result with the stored hash. Reset writes
 * null to all three entries. The user for a new credential comes from the shared user session, so
 * setup needs a session from an online login first.
 */
package com.ge.predix.mobile.core;

import com.ge.predix.mobile.platform.PlatformContext;

import java.nio.charset.StandardCharsets;
import java.security.MessageDigest;
import java.security.NoSuchAlgorithmException;
import java.security.SecureRandom;
import java.util.Base64;

/**
 * Keeps the offline credential in the platform context: the user name, a random salt and the
 * Base64 SHA-256 of salt + credential. The credential itself is never stored.
 */
class OfflineTokenManager {

    private static final String USER_NAME_KEY = "offlineUserName";
    private static final String SALT_KEY = "offlineSalt";
    private static final String HASH_KEY = "offlineHash";

    private final PlatformContext context;

    OfflineTokenManager(PlatformContext context) {
        this.context = context;
    }

    /**
     * Stores the credential for the user of the current session.
     */
    boolean createOfflineToken(String credential) {
        UserSession userSession = UserSessionManager.sharedInstance().getUserSession();
        return userSession != null && store(userSession.getUserName(), credential);
    }

    boolean changeOfflineToken(String oldCredential, String newCredential) {
        // Change first checks the old credential and keeps the stored user name. A wrong old
        // credential leaves all three entries untouched.
        return validateOfflineToken(oldCredential) && store(getUserName(), newCredential);
    }

    boolean validateOfflineToken(String credential) {
        String salt = context.getValue(SALT_KEY);
        String hash = context.getValue(HASH_KEY);
        // A missing entry or a null credential fails the check. MessageDigest.isEqual compares the
        // two Base64 texts byte by byte without stopping at the first difference.
        return salt != null && hash != null && credential != null
                && MessageDigest.isEqual(hash.getBytes(StandardCharsets.UTF_8), hash(salt, credential).getBytes(StandardCharsets.UTF_8));
    }

    boolean isUserSetupForOffline() {
        // Setup counts as done when a hash is stored, whatever the user name entry holds.
        return context.getValue(HASH_KEY) != null;
    }

    /**
     * The stored user, or before setup the user of the current session.
     */
    String getUserName() {
        String userName = context.getValue(USER_NAME_KEY);
        UserSession userSession = UserSessionManager.sharedInstance().getUserSession();
        return userName == null && userSession != null ? userSession.getUserName() : userName;
    }

    boolean resetOfflineCredentials() {
        context.setValue(USER_NAME_KEY, null);
        context.setValue(SALT_KEY, null);
        context.setValue(HASH_KEY, null);
        return true;
    }

    private boolean store(String userName, String credential) {
        // A null user, or a null or empty credential, stores nothing and returns false, so any
        // existing entries remain.
        if (userName == null || credential == null || credential.isEmpty()) {
            return false;
        }
        // 16 random bytes encode to a 24-character Base64 salt, so the same credential hashes
        // differently after each setup.
        byte[] saltBytes = new byte[16];
        new SecureRandom().nextBytes(saltBytes);
        String salt = Base64.getEncoder().encodeToString(saltBytes);
        context.setValue(USER_NAME_KEY, userName);
        context.setValue(SALT_KEY, salt);
        context.setValue(HASH_KEY, hash(salt, credential));
        return true;
    }

    private static String hash(String salt, String credential) {
        try {
            // Hashes the salt text followed by the credential: salt "abc=" and credential "1234"
            // hash the UTF-8 bytes of "abc=1234".
            byte[] digest = MessageDigest.getInstance("SHA-256").digest((salt + credential).getBytes(StandardCharsets.UTF_8));
            return Base64.getEncoder().encodeToString(digest);
        } catch (NoSuchAlgorithmException e) {
            throw new IllegalStateException("SHA-256 is not available", e);
        }
    }
}

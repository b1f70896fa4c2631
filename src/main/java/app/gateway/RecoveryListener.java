package app.gateway;

import java.security.SecureRandom;

/**
 * Seals the blobs that OfflineDatabaseHelper stores for recovery, and names the offline
 * transactions it records.
 */
public interface RecoveryListener {

    /** Seals data before it is written. */
    byte[] seal(byte[] data);

    /** Offline transaction id: the basket id followed by the random suffix. */
    static String offlineTransactionId(String basketId, String suffix) {
        return basketId + suffix;
    }

    /** count random decimal digits. */
    static String randomDigits(int count) {
        SecureRandom random = new SecureRandom();
        StringBuilder digits = new StringBuilder(count);
        for (int i = 0; i < count; i++) {
            digits.append((char) ('0' + random.nextInt(10)));
        }
        return digits.toString();
    }
}

/*
 * Declares static JNI entry points whose bodies live in native code. They cover encryption and
 * decryption with size helpers, key and ticket creation, renewal and decryption, per-cluster
 * security settings and options, random data, hashing, key-file encoding and uid blacklisting. The
 * Java side keeps no state of its own. Many calls pass a MutableErr beside their return value: an
 * int holder the native side can write, so one call yields both a result and a separate int.
 */
package com.galvitor.security;

public class JNISecurity {
    public static native int GetEncryptedSize(int dataSize);

    public static native byte[] Encrypt(byte[] data, byte[] key, MutableErr err);

    public static native int GetDecryptedSize(int encryptedSize);

    public static native byte[] Decrypt(byte[] encryptedData, byte[] key, MutableErr err);

    public static native int SetKeyFileInternal(int encryptionLevel, String fileName);

    public static native byte[] GetKeyInternal(int keyId, MutableErr err);

    public static native byte[] GenerateTicketAndKeyInternal(int uid, String clusterName, int keyId, int[] groupIds, long startTime, long endTime, boolean renewable, boolean forwardable, boolean proxiable, boolean postDatable, byte[][] clientAddress, int[] clientPortRange, int[] clientAddressPrefixLength, boolean isServerTicket, long maxRenewableDuration, MutableErr err);

    public static native byte[] GenerateTicketAndKeyUsingServerKeyInternal(int uid, byte[] serverKey, String clusterName, int keyId, int[] groupIds, long startTime, long endTime, boolean renewable, long maxRenewableDuration, MutableErr err);

    /**
     * Unlike the other ticket calls, this one takes a MutableInt named origExpiry instead of a
     * MutableErr as its extra holder argument.
     */
    public static native byte[] CloneAndGenerateTicket(int uid, byte[] ticket, long startTime, long endTime, boolean renewable, MutableInt origExpiry);

    public static native byte[] RenewTicketAndKeyInternal(int uid, byte[] ticket, int[] groupIds, long startTime, MutableErr err);

    public static native byte[] DecryptTicketInternal(byte[] ticket, MutableErr err);

    public static native byte[] DecryptTicketInternal2(byte[] ticket, MutableErr err, int altval);

    public static native int SetTicketAndKeyInternal(int uid, String clusterName, byte[] ticketAndKey);

    public static native int SetTicketAndKeyFileInternal(String ticketAndKeyFileName);

    public static native int UseClusterTicketAsServerTicketInternal();

    public static native int SetKeyInternal(int keyId, byte[] key);

    public static native byte[] GetTicketAndKeyForClusterInternal(int symmetric, String clusterName, MutableErr err);

    public static native int Initialize();

    public static native boolean IsSecurityEnabled(String clusterName);

    // JNI methods for random block generation
    public static native long GenerateRandomNumber();

    /**
     * Returns void, so any output has to come back through the caller-allocated data array.
     */
    public static native void GenerateRandomBlock(byte[] data);

    // JNI  methods for additional encryption of keys in key file
    public static native byte[] EncodeDataForWritingToKeyFile(byte[] data, MutableErr err);

    public static native byte[] DecodeDataFromKeyFile(byte[] data, MutableErr err);

    //JNI methods to get hash value for the given data
    public static native byte[] GetHash(int hashType, byte[] data);

    public static native String GetUserTicketAndKeyFileLocation();

    public static native boolean IsKerberosEnabled(String clusterName);

    public static native boolean IsReplayDetectionDisabled(String clusterName);

    public static native int GetCldbHttpsPort(String clusterName);

    public static native String GetCldbPrincipal(String clusterName);

    public static native boolean IsParsingDone();

    public static native void SetParsingDone();

    public static native int SetClusterOption(String clusterName, String key, String value);

    public static native String GetClusterOption(String clusterName, String key);

    public static native int PopulateServerKeyAndTicket(final long[] tcVersions, final String clusterName);

    /**
     * Takes uids and keyIds as separate arrays, plus a flag for whether connections are closed as
     * well; RemoveFromBlacklist below takes only uids.
     */
    public static native void BlacklistAndCloseConnections( final int[] uids, final long[] keyIds, boolean closeConnections );

    public static native void RemoveFromBlacklist( final int[] uids );

    public static native boolean IsHSMFeatureEnabled();
    public static native boolean DoesDareKeyExist();


    //jni to getkey from HSM
    public static native byte[] GetKeyFromHSMInternal(boolean isKmsEncryption, MutableErr err);


    /**
     * Holds one int that a caller creates, hands to a native method and reads back with GetValue
     * afterwards. An object is needed because a Java int argument is passed by value and could not
     * carry a result back.
     */
    public static class MutableErr {
        /**
         * Starts at 0 on construction; SetValue may replace it with any int, negative values
         * included.
         */
        private int value;

        public MutableErr() {
            this.value = 0;
        }

        public int GetValue() {
            return this.value;
        }

        public void SetValue(int val) {
            this.value = val;
        }
    }

}

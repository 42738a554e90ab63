/*
 * Plugs into a ZooKeeper server as the authentication provider for the "maprauth" scheme.
 * Construction loads the shim, reads the key-file location from system properties, and installs a
 * server key derived from the cldb key. handleAuthentication Base64-decodes the client payload,
 * parses it, decrypts the ticket and then a 16-byte secret with the ticket's user key. It checks
 * that the secret names this connection's session and then adds the user's uid as an Id under this
 * scheme. ACL matching later compares that uid text with the ACL expression.
 */
package com.galvitor.security.zookeeper.auth;

import com.galvitor.fs.ShimLoader;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.MutableInt;

import org.apache.commons.codec.binary.Base64;
import org.apache.zookeeper.KeeperException;
import org.apache.zookeeper.data.Id;
import org.apache.zookeeper.server.ServerCnxn;
import org.apache.zookeeper.server.auth.AuthenticationProvider;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Zookeeper authentication provider to plugin to zookeeper and handle mapr auth info when validating 
 *
 */
public class MaprZKAuthProvider implements AuthenticationProvider {

	static {
		// Runs once at class load, before any constructor calls the com.galvitor.security.Security
		// methods.
		ShimLoader.load();      
	}

	private static final Logger LOG = LoggerFactory.getLogger(MaprZKAuthProvider.class);


	public final static String MAPR_ZK_AUTH_PROVIDER_SCHEME = "maprauth";
	// 10 minutes.
	private static final long MAX_EPOCH_DELAY = 10 * 60 * 1000l;
	/**
	 * Read once at class load; null when the property is unset, which makes the constructor throw.
	 */
	private static final String cldbKeyFile = 
			System.getProperty("zookeeper.mapr.cldbkeyfile.location");
	
	/**
	 * Raw text of zookeeper.mapr.epoch.delay, defaulting to the string form of MAX_EPOCH_DELAY; it
	 * is parsed in the constructor.
	 */
	private static final String configuredEpochDelay = 
			System.getProperty("zookeeper.mapr.epoch.delay", Long.toString(MAX_EPOCH_DELAY));
	/**
	 * Static, so all instances share it and the last constructor to run sets it; it keeps the
	 * default when parsing fails.
	 */
	private static long epochDelay = MAX_EPOCH_DELAY;

	
	/**
	 * Every failure throws InstantiationException, so no instance exists unless the server key was
	 * set.
	 */
	public MaprZKAuthProvider() throws InstantiationException {
		try {
			epochDelay = Long.valueOf(configuredEpochDelay);
		} catch (NumberFormatException nfe) {
			LOG.warn("Configured Epoch Delay is not a number: " + configuredEpochDelay + ". Will use default");
		}
		
		if (cldbKeyFile == null) {
			LOG.error("Location of ZK cldb key is not set");
			throw new InstantiationException("Location of ZK cldb key is not set");
		}

		MutableInt err = new MutableInt();
		//First need to set the location of cldb key, so we can obtain server key from it
		int errCode = com.galvitor.security.Security.SetKeyFile(Security.ServerKeyType.CldbKey, cldbKeyFile);
		if (errCode != 0) {
			LOG.error("Failed to set cldb key file " + cldbKeyFile + " err " + errCode);
			throw new InstantiationException("Failed to set cldb key file " + cldbKeyFile + " err " + errCode);
		}
		
		if(LOG.isInfoEnabled() && !com.galvitor.security.Security.isHSMFeatureEnabled()) {
		    LOG.info("Set the cldb key file to " + cldbKeyFile);
		}
		
		// GetKey reports failure by returning null and writing a code into err.
		Security.Key cldbKey = com.galvitor.security.Security.GetKey(Security.ServerKeyType.CldbKey, err);
		if (cldbKey == null) {
			LOG.error("Cldb key can not be obtained: " + err.GetValue());
			throw new InstantiationException("Cldb key can not be obtained: " + err.GetValue());			
		}
		// Derives the server key from the cldb key with 0L as the second argument, then installs
		// it under the ServerKey type.
		Security.Key serverKey = com.galvitor.security.Security.GetServerKey(cldbKey, 0L);
		if (serverKey == null) {
			LOG.error("Server key can not be obtained"); 
			throw new InstantiationException("Server key can not be obtained"); 
		}

		errCode = com.galvitor.security.Security.SetKey(Security.ServerKeyType.ServerKey, serverKey);
		if (errCode != 0) {
			LOG.error("Failed to set Server key with error: " + err); 
			throw new InstantiationException("Failed to set Server key with error: " + err); 	
		}
	}

	public String getScheme() {
		return MAPR_ZK_AUTH_PROVIDER_SCHEME;
	}

	/**
	 * Returns AUTHFAILED on every rejection path, including any Throwable. It returns OK only
	 * after the session check passes and the Id is added.
	 */
	public KeeperException.Code handleAuthentication(ServerCnxn cnxn, byte[] authData) {
		// auth data is a base64-encoded challenge response
		// it is decrypted and we have the random secret
		if (authData == null || authData.length < 1) { 
			LOG.error("Received challenge is empty when secret expected");
			return KeeperException.Code.AUTHFAILED;
		}

		try {
			// decrypt the secret
			byte[] base64decoded=Base64.decodeBase64(authData);
			// parseFrom throws on bytes that are not a valid message; the catch below turns that
			// into AUTHFAILED.
			Security.AuthenticationReqFull reply = Security.AuthenticationReqFull.parseFrom(base64decoded);

			if(reply == null || reply.getEncryptedTicket() == null) { 
				LOG.error("Malformed auth info");
				return KeeperException.Code.AUTHFAILED;
			}
			
			byte[] encryptedTicket = reply.getEncryptedTicket().toByteArray();

			MutableInt err = new MutableInt();
			// DecryptTicket can signal failure through a nonzero err or a null result, and both
			// are checked.
			Security.Ticket decryptedTicket = com.galvitor.security.Security.DecryptTicket(encryptedTicket, err);
			
			if (err.GetValue() != 0 || decryptedTicket == null) {
				LOG.error("Error while trying to decrypt ticket: " + err.GetValue());
				return KeeperException.Code.AUTHFAILED;
			}

			Security.CredentialsMsg userCreds = decryptedTicket.getUserCreds();
			Security.Key userKey = decryptedTicket.getUserKey();

			if(userCreds == null || userKey == null) {
				LOG.error("Incoming info is not valid");
				return KeeperException.Code.AUTHFAILED;
			}
			
			// The uid as decimal text becomes the Id value, so uid 5000 gives "5000", and ACL
			// entries must use that same text.
			String uID = Integer.toString(userCreds.getUid());
			byte[] secretNumberBytes = reply.getEncryptedRandomSecret().toByteArray();
			// Only the length test below checks this result; a null result would throw on .length
			// and end in the catch.
			byte[] secretNumberBytesDecrypted = com.galvitor.security.Security.Decrypt(userKey, secretNumberBytes, err);

			// expect epoch and session data, a long of 8 bytes for each
			if (secretNumberBytesDecrypted.length != 16) {
				LOG.error("Bad random secret");
				return KeeperException.Code.AUTHFAILED;
			} 

			// Bytes 0..7 are read as a big-endian signed long: only byte 0 keeps its sign, and the
			// others are masked to 0..255. For example, bytes 00 00 00 00 00 00 01 00 give 256.
			long clientEpoch = 
					((long)(secretNumberBytesDecrypted[0]) << 56) +
					((long)(secretNumberBytesDecrypted[1] & 255) << 48) +
					((long)(secretNumberBytesDecrypted[2] & 255) << 40) +
					((long)(secretNumberBytesDecrypted[3] & 255) << 32) +
					((long)(secretNumberBytesDecrypted[4] & 255) << 24) +
					((secretNumberBytesDecrypted[5] & 255) << 16) +
					((secretNumberBytesDecrypted[6] & 255) <<  8) +
					((secretNumberBytesDecrypted[7] & 255) <<  0);

			long currentTime = System.currentTimeMillis();

			// A skew beyond epochDelay is only logged; authentication still goes on to the session
			// check.
			if (Math.abs(currentTime - clientEpoch) > epochDelay ) {
			    LOG.warn("Epoch on client differs > " + epochDelay + "ms. then on server: " + 
			             currentTime + ", client: " + clientEpoch+". Most likely it is related to ZK disconnect");
			}else if(LOG.isDebugEnabled()){
			    LOG.debug("on server: " + currentTime + ", client: " + clientEpoch);
			}

			// Bytes 8..15, decoded the same way, give the session id the client put into the
			// secret.
			long clientSession = 
					((long)(secretNumberBytesDecrypted[8]) << 56) +
					((long)(secretNumberBytesDecrypted[9] & 255) << 48) +
					((long)(secretNumberBytesDecrypted[10] & 255) << 40) +
					((long)(secretNumberBytesDecrypted[11] & 255) << 32) +
					((long)(secretNumberBytesDecrypted[12] & 255) << 24) +
					((secretNumberBytesDecrypted[13] & 255) << 16) +
					((secretNumberBytesDecrypted[14] & 255) <<  8) +
					((secretNumberBytesDecrypted[15] & 255) <<  0);

			// A payload made for another session is rejected here, even though its ticket
			// decrypted.
			if (clientSession != cnxn.getSessionId()) {
				LOG.error("Auth info is for session " + clientSession + ", not for this session " +
				          cnxn.getSessionId());
				return KeeperException.Code.AUTHFAILED;
			}

			Id myId = new Id(getScheme(), uID);
			cnxn.addAuthInfo(myId);
			
			if (LOG.isDebugEnabled()) {
                LOG.debug("Auth info size: " + cnxn.getAuthInfo().size());
            }
			
			return KeeperException.Code.OK;
		} catch (Throwable t) {
			LOG.error("Bad server key ", t);
			return KeeperException.Code.AUTHFAILED;
		}
	}

	/**
	 * Always returns true, whatever the state.
	 */
	public boolean isAuthenticated() {
		return true;
	}

	/**
	 * Accepts every id string.
	 */
	public boolean isValid(String id) {
		return true;
	}

	/**
	 * The literal expression "anyone" matches any id. Otherwise the uid text must equal the
	 * expression exactly, so "5000" matches "5000" but not "05000". A null aclExpr throws.
	 */
	public boolean matches(String id, String aclExpr) {
		if(aclExpr.equals("anyone"))
			return true;
		else
			return (id.equals(aclExpr));
	}
}

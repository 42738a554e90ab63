package com.galvitor.login.client;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.security.JNISecurity;
import com.galvitor.security.MaprSecurityAuthException;
import com.galvitor.security.MaprSecurityException;
import com.galvitor.security.MutableInt;
import com.galvitor.security.Security;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * Client-side login: tells whether a ticket is held for a cluster, and loads the server's or the
 * user's ticket file when a secure cluster needs one.
 */
public class MapRLoginHttpsClient {

  private static final Logger LOG = LoggerFactory.getLogger(MapRLoginHttpsClient.class);

  public boolean hasGoodServerKey(String clusterName) {
    return hasTicket(ServerKeyType.ServerKey, clusterName);
  }

  public boolean hasGoodClusterKey(String clusterName) {
    return hasTicket(ServerKeyType.ClusterKey, clusterName);
  }

  /**
   * Nothing to do when the cluster is not secure or a ticket of that key type is held; otherwise
   * the server ticket file (conf/maprserverticket) and then the user's ticket file are loaded, and
   * still no ticket fails with MaprSecurityAuthException.
   */
  public void quietAuthenticateIfNeeded(String clusterName, ServerKeyType keyType)
      throws MaprSecurityException {
    if (!JNISecurity.IsSecurityEnabled(clusterName) || hasTicket(keyType, clusterName)) {
      return;
    }
    String[] ticketFiles = {CLDBRpcCommonUtils.getInstance().getPathToServerTicketFile(),
        JNISecurity.GetUserTicketAndKeyFileLocation()};
    for (String ticketFile : ticketFiles) {
      int err = Security.SetTicketAndKeyFile(ticketFile);
      if (err != 0) {
        LOG.debug("Error " + err + " in loading " + ticketFile);
      }
      if (hasTicket(keyType, clusterName)) {
        return;
      }
    }
    throw new MaprSecurityAuthException("No " + keyType + " ticket for cluster " + clusterName
        + " found in " + String.join(" or ", ticketFiles));
  }

  private static boolean hasTicket(ServerKeyType keyType, String clusterName) {
    return Security.GetTicketAndKeyForCluster(keyType, clusterName, new MutableInt()) != null;
  }
}

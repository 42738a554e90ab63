/*
 * Stand-in for the cluster's CLDB program (served by StandInCluster), answering only what the
 * project's CLDBRpcCommonUtils asks, from the options it was started with:
 *   --zk CONNECT               IsCLDBMaster answers with this ZooKeeper connect string.
 *   --member "NAME;IPS;EXTIPS;PRIMARY"  (repeatable) one cluster-group member for ClusterGroupList;
 *                              IPS and EXTIPS are space-separated "addr:port" lists, PRIMARY true
 *                              or false. Each answer carries a cross-cluster ticket made for the
 *                              caller's credentials (base64 of a TicketAndKey).
 *   --internal ADDR:PORT, --external ADDR:PORT  (repeatable) the CLDB address lists that
 *                              ContainerRootLookup returns.
 * Any other procedure, or IsCLDBMaster without --zk, gets no answer.
 */
package com.galvitor.stubs;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.IpPort;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.ShimLoader;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.security.JNISecurity;
import com.google.protobuf.ByteString;

import java.security.SecureRandom;
import java.util.ArrayList;
import java.util.Base64;
import java.util.List;
import java.util.Map;

class CldbService implements StandInCluster.Service {

  private final SecureRandom random = new SecureRandom();
  // the key this stand-in's tickets are encrypted with, made at start
  private final byte[] clusterKey = new byte[32];
  private final String zkConnect;
  private final List<String> members;
  private final List<Common.IPPort> internal;
  private final List<Common.IPPort> external;

  CldbService(Map<String, List<String>> options) {
    random.nextBytes(clusterKey);
    zkConnect = StandInCluster.first(options, "zk", null);
    members = options.getOrDefault("member", List.of());
    internal = ipPorts(options.get("internal"));
    external = ipPorts(options.get("external"));
  }

  private static List<Common.IPPort> ipPorts(List<String> addrs) {
    List<Common.IPPort> list = new ArrayList<>();
    for (String addr : addrs == null ? List.<String>of() : addrs) {
      IpPort ipPort = new IpPort();
      ipPort.addIPOrHost(Util.parseSocket(addr));
      list.add(ipPort.toIPPort());
    }
    return list;
  }

  @Override
  public byte[] handle(int procId, byte[] request) throws Exception {
    if (procId == CLDBProg.IsCLDBMasterProc.getNumber() && zkConnect != null) {
      return CLDBProto.isCLDBMasterResponse.newBuilder().setStatus(0).setZkconnect(zkConnect)
          .build().toByteArray();
    }
    if (procId == CLDBProg.ClusterGroupListProc.getNumber()) {
      Security.CredentialsMsg creds =
          CLDBProto.ClusterGroupListRequest.parseFrom(request).getCreds();
      CLDBProto.ClusterGroupListResponse.Builder resp =
          CLDBProto.ClusterGroupListResponse.newBuilder().setStatus(0);
      for (String member : members) {
        String[] f = member.split(";", -1);
        resp.addCcConfs(CLDBProto.ClusterGroupConf.newBuilder().setClusterName(f[0])
            .setCldbIps(f[1]).setCldbExtIps(f[2]).setIsClusterGroupPrimary(Boolean.parseBoolean(f[3]))
            .setCcTicket(Base64.getEncoder().encodeToString(ticketFor(creds).toByteArray())));
      }
      return resp.build().toByteArray();
    }
    if (procId == CLDBProg.ContainerRootLookupProc.getNumber()) {
      CLDBProto.ContainerRootLookupResponse.Builder resp =
          CLDBProto.ContainerRootLookupResponse.newBuilder().setStatus(0);
      if (CLDBProto.ContainerRootLookupRequest.parseFrom(request).getWantCldbIps()) {
        resp.addAllIpPorts(internal).addAllExternalIPPorts(external);
      }
      return resp.build().toByteArray();
    }
    return null;
  }

  /** A fresh user key, and the ticket for these credentials encrypted with the cluster key. */
  private Security.TicketAndKey ticketFor(Security.CredentialsMsg creds) {
    byte[] userKey = new byte[32];
    random.nextBytes(userKey);
    Security.Key key = Security.Key.newBuilder().setKey(ByteString.copyFrom(userKey)).build();
    byte[] ticket = Security.Ticket.newBuilder().setUserCreds(creds).setUserKey(key).build()
        .toByteArray();
    ShimLoader.load();
    byte[] encrypted = JNISecurity.Encrypt(ticket, clusterKey, new JNISecurity.MutableErr());
    return Security.TicketAndKey.newBuilder().setEncryptedTicket(ByteString.copyFrom(encrypted))
        .setUserKey(key).build();
  }
}

/*
 * Keeps one shared registry of clusters and the CLDB addresses that serve them, and sends protobuf
 * RPCs to those CLDBs. The single instance built in the static block reads the cluster config file
 * under the install home into clustersMap. It can also add cluster-group members, either fetched
 * from a CLDB of the default cluster or supplied through addClusterGroupConf. A sendRequest call
 * turns a cluster name into a list of IpPort groups and binds to each in turn through the native
 * Rpc layer. It retries a CLDB that answers status 3 and drops failing groups from the cached
 * list. SocketAddr, IpAddr and IpPort wrap addresses and convert them to and from the protobuf
 * address messages.
 */
package com.galvitor.baseutils.cldbutils;

import com.google.protobuf.ByteString;
import com.google.protobuf.InvalidProtocolBufferException;
import com.google.protobuf.MessageLite;
import com.galvitor.baseutils.Installation;
import com.galvitor.baseutils.Errno;
import com.galvitor.baseutils.utils.Util;
import com.galvitor.fs.Rpc;
import com.galvitor.fs.ShimLoader;
import com.galvitor.fs.cldb.proto.CLDBProto;
import com.galvitor.fs.cldb.proto.CLDBProto.CLDBProg;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupConf;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupListRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ClusterGroupListResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerOnFileServerFailRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerRootLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.ContainerRootLookupResponse;
import com.galvitor.fs.cldb.proto.CLDBProto.ExternalNfsServer;
import com.galvitor.fs.cldb.proto.CLDBProto.ExternalServer;
import com.galvitor.fs.cldb.proto.CLDBProto.ExternalServer.ExternalServerOneOfCase;
import com.galvitor.fs.cldb.proto.CLDBProto.SnapshotContainersMapRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeContainersMapRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.VolumeLookupRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.isCLDBMasterRequest;
import com.galvitor.fs.cldb.proto.CLDBProto.isCLDBMasterResponse;
import com.galvitor.fs.proto.Common;
import com.galvitor.fs.proto.Security;
import com.galvitor.fs.proto.Security.CredentialsMsg;
import com.galvitor.fs.proto.Security.ServerKeyType;
import com.galvitor.fs.proto.Security.TicketAndKey;
import com.galvitor.login.client.MapRLoginHttpsClient;
import com.galvitor.security.JNISecurity;
import com.galvitor.security.MaprSecurityAuthException;
import com.galvitor.security.MaprSecurityException;
import com.galvitor.security.MutableInt;
import com.galvitor.security.UnixUserGroupHelper;

import java.io.BufferedReader;
import java.io.FileNotFoundException;
import java.io.FileReader;
import java.io.IOException;
import java.net.Inet4Address;
import java.net.Inet6Address;
import java.net.InetAddress;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.StringJoiner;
import java.util.concurrent.ConcurrentHashMap;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

/**
 * All state lives in the single s_instance; the constructor is private, so getInstance is the only
 * way to reach it.
 */
public class CLDBRpcCommonUtils {

  /**
   * Bit flags that getFlagsForBinding ORs together for the native binding calls in init; init's
   * non-mfs path yields 0x8|0x1|0x2|0x20 = 0x2B.
   */
  private int RPC_INTERNAL          = 0x1;
  private int RPC_EXTERNAL          = 0x2;
  private int RPC_CLIENT           = 0x8;
  private int RPC_DISABLE_MERGE_IPS = 0x20;

    
  private static final Logger LOG =
        LoggerFactory.getLogger(CLDBRpcCommonUtils.class);

  /**
   * Appended to the install home; loadMaprClusterConf and getPathToClustersConfFile build the same
   * path.
   */
  private static final String MAPR_CLUSTER_FILE_NAME =
                                               "/conf/mapr-clusters.conf";
  /**
   * Loaded in init when security is on and no ticket for the cluster and key type is held yet.
   */
  private static final String MAPR_SERVER_TICKET_FILE_NAME =
                                               "/conf/maprserverticket";

  /**
   * Used when a config entry gives no port, by the no-argument IpPort constructor, and for the
   * loopback fallback when no cluster is configured.
   */
  private static final int CLDB_PORT_DEFAULT = 7222;
  /**
   * Loopback address used for the no-cluster fallback and as the only address for requests that
   * name an explicit cldbPort.
   */
  public static final String CLDB_LOCAL_HOST="127.0.0.1";
  public static final String IPV6_CLDB_LOCAL_HOST="::1";  
  private boolean partOfServer = false;
  /**
   * Read only by fetchAndLoadClusterGroup; once initInstanceForCldb sets it, nothing clears it.
   */
  private boolean isCldbUsage = false; // Flag set if running as cldb,
                                       // disables fetching the cluster-group

  public static final int listenPortForPS = 30;
  public static final int listenPortForS3 = 40; // S3 server - s3server
  public static final int listenPortForClusterGroup = 50; // Cluster-Group member making the connection.

  public static final int IPV4_ADDR_SIZE = 4; // IPV4 address is 4 bytes
  public static final int IPV6_ADDR_SIZE = 16; // IPV6 address is 16 bytes

    /*
     * private data-members
     */

    private Map<String, List<IpPort> > clustersMap =
        new ConcurrentHashMap<String, List<IpPort> >();

    // separate map for cluster-group entries, avoid messy clustersMap
    private Map<String, List<IpPort> > clusterGroupIpPortMap =
        new ConcurrentHashMap<String, List<IpPort> >();

    /**
     * Filled only at the end of loadMaprClusterConf and handed out live by getOriginalClusterMap.
     */
    private Map<String, List<IpPort> > originalClustersMap =
        new ConcurrentHashMap<String, List<IpPort> >();

    //Hash map for local cluster members.
    private Map<String, CLDBProto.ClusterGroupConf> clustersGroupMap = 
        new ConcurrentHashMap<String, CLDBProto.ClusterGroupConf>(); 

    //Hash map for cluster-group local members which are not mfs.
    private Map<String, CLDBProto.ExternalServer> externalServerMap = 
        new ConcurrentHashMap<String, CLDBProto.ExternalServer>(); 

    //static instance of the class
    private static CLDBRpcCommonUtils s_instance = null;

    //Map to keep track of iptype for each cluster
    private Map<String, Common.IPType> clusterIpTypes =
        new ConcurrentHashMap<String, Common.IPType>();

    /**
     * Starts as "default" and becomes the first cluster named in the config file; the loopback
     * fallback and every sendRequest overload without a cluster name use it. It is volatile
     * because getters such as getCurrentClusterName read it without holding the lock.
     */
    private volatile String defaultClusterName = "default";
    /**
     * Holds the default name from before the first setCurrentClusterName call, so
     * resetCurrentClusterName can restore it.
     */
    private String origClusterName;

    /* 
     * Following Map has the cluster name as the key 
     * and Zk will be returned by CLDB as the value 
     */
    private Map<String,String> zkConnectStringMap = new HashMap<String,String>();
    /*
     * Following map has the IP/hostname as key and the clustername
     * as the value.
     */
    private Map<String,String> hostMap =
      new ConcurrentHashMap<String,String>();
    /**
     * Reported by isIpv6Supported; nothing in this class changes it.
     */
    private Boolean ipv6Support = false; // Flag to disable or enable IPV6 support at run time  


    static {
      // Runs before the singleton is built, so whatever it loads is in place when the constructor
      // reads the config file and calls into JNISecurity.
      ShimLoader.load();
      /* The singleton instance; the clusters.conf file is loaded when
         creating this instance.
       */
      s_instance = new CLDBRpcCommonUtils();
    }

  /**
   * The config file is read once here, at class load; later reads go through reloadClusterMap or
   * isValidClusterName.
   */
  private CLDBRpcCommonUtils() {
    loadMaprClusterConf();
  }

  public Boolean isIpv6Supported() {
    return ipv6Support;
  }	

  // Returns the client local host address
  public String getLocalHost() {
    // Always the IPv4 loopback literal, although the no-cluster fallback list also holds the IPv6
    // one.
    return CLDB_LOCAL_HOST;
  }

  /**
   * The instance is created in the static block before any caller can reach this method.
   */
  public static CLDBRpcCommonUtils getInstance() {
    return s_instance;
  }

  /**
   * When true, getIPTypeForCluster sends its lookup with the cluster key instead of the server
   * key.
   */
  public synchronized void setPartOfServer(boolean partOfServer) {
    this.partOfServer = partOfServer;
  }  

 
  // zkConnect method can be called aganist any given cluster or for default cluster     
  public synchronized String getZkConnect() {
    // Delegates to the per-cluster variant, so the answer is cached under the default name there.
    if (this.defaultClusterName != null)
      return getZkConnect(this.defaultClusterName);
    else { 
      LOG.error("Default cluster name is null. Can not get ZK string");
      return null;
    }
  }

  // zkConnect method can be called aganist any given cluster or for default cluster
  public synchronized String getZkConnect(String clusterName) {
    // An unknown or null name triggers reloadClusterMap first; a null name makes it reload both
    // the file and the cluster group, but the check below still rejects null.
    if ((clusterName != null) && clustersMap.containsKey(clusterName)) {
        //Nothing to do
    } else
        reloadClusterMap(clusterName);

    // make sure that the cluster is a valid one and present in cluster map
    if ((clusterName != null) && clustersMap.containsKey(clusterName)) {
      // A cached string returns at once; this map is read and written only inside this
      // synchronized method.
      String zkConnectString = zkConnectStringMap.get(clusterName);
      if(zkConnectString!=null) {
        //We have already cached the zk for it, so send it back
        return zkConnectString;
      }
      try {
        // Sends an empty isCLDBMaster request to the named cluster; the response's zkconnect field
        // carries the string that is cached and returned.
        byte [] responseData = sendRequest(clusterName, Common.MapRProgramId.CldbProgramId.getNumber(),
                                      CLDBProg.IsCLDBMasterProc.getNumber(),
                                      isCLDBMasterRequest.newBuilder().build(),
                                      isCLDBMasterResponse.class); 

        if (responseData != null) {
             
          try {
            isCLDBMasterResponse isCLDBMasterResp =
               isCLDBMasterResponse.parseFrom(responseData);
            // A non-zero status is only logged; the zkconnect field is still cached and returned.
            if (isCLDBMasterResp.getStatus() != 0) {
              LOG.error("Non-valid status received from isCLDBMasterResponse: " +
                        Errno.toString(isCLDBMasterResp.getStatus()));
            }
            zkConnectString = isCLDBMasterResp.getZkconnect();
            zkConnectStringMap.put(clusterName,zkConnectString); 
            LOG.info("ZKConnect: "+zkConnectString);
            return zkConnectString;
          } catch (InvalidProtocolBufferException ipbe) {
            LOG.error("Exception while parsing response from isCLDBMasterResponse", ipbe);
          }
        } else {
          LOG.error("No data is received from any cldb");
        }

      } catch (Throwable e) {
        // Any failure, errors included, is logged and ends in null rather than an exception.
        LOG.error("Exception while trying to send RPC to CLDB", e);
      }
    } else {
        LOG.error("Invalid cluster name specified: "+clusterName);
    }
    return null;

  }

  //  Add a method which help init of instance as cldb usage. 
  public void initInstanceForCldb() {
      // Meant to be called before first use when running inside the CLDB; fetchAndLoadClusterGroup
      // then returns at once, so this process never asks a CLDB for the cluster group.
      this.isCldbUsage = true;
      LOG.info("CLDBRpcCommonUtils instance inited for CLDB usage.");
  }

  /**
   * Parses the file into a temporary map and merges it at the end, so clustersMap never holds a
   * half-built list for a cluster. Each line is a cluster name followed by tokens. A token
   * containing '=' is a cluster option; any other token is a ';' separated group of host[:port]
   * entries that becomes one IpPort. A missing file is silent and leaves clustersMap as it was,
   * apart from the loopback fallback.
   */
  private synchronized void loadMaprClusterConf() {

      // Find the mapr-clusters.conf relative to env(MAPR_HOME)

     LOG.debug("loadMaprClusterConf");

     // Tracks whether the first cluster line has been seen, since that line sets
     // defaultClusterName.
     String tempClusterName = null;
     HashMap<String, List<IpPort>> tempMap =
             new HashMap<String, List<IpPort>>();

     BufferedReader bfr = null;
     String maprHome = Installation.getMapRHome();
     String strLine = null;
     String clusterConfFile = maprHome + MAPR_CLUSTER_FILE_NAME;

     try { // It may not exist

       // load the values from mapr-clusters.conf into HashMap
       bfr = new BufferedReader(new FileReader(clusterConfFile));
       while ((strLine = bfr.readLine()) != null) {
           // Only lines whose first non-blank character is '#' are skipped; a '#' later in a line
           // is read as data.
           if (strLine.matches("^\\s*#.*"))
               continue; // skip comment lines
           // Splits on runs of whitespace; a leading blank gives an empty first token, which is
           // then taken as the cluster name. Lines with fewer than two tokens, such as a bare
           // name, are skipped and do not set the default cluster.
           String[] tokens = strLine.split("[\\s]+");
           if (tokens.length < 2)
             continue; // invalid line or no cldbs defined  

           String clusterName= tokens[0]; //cluster name
           List<IpPort> ipList = new ArrayList<IpPort>(); // to store cldb ip:ports

           for (int i = 1; i < tokens.length; i++) {
               // cldb IP's in the conf are seperated by a ;
               if (tokens[i].contains("=")) {
                    // Options must be exactly key=value: "a=b=c" splits into three parts and is
                    // logged as invalid, as is any option JNISecurity.SetClusterOption rejects
                    // with a non-zero code. Option tokens never add CLDBs.
                    String[] arr = tokens[i].split("=");
                    if (arr.length != 2 ||
                      JNISecurity.SetClusterOption(clusterName,arr[0],arr[1]) != 0)
                       LOG.error("Invalid Conf options:" + tokens[i] +
                                   " for cluster " + clusterName);
                    continue;
               }
               // All entries in one token share one IpPort, and addIPOrHost overwrites its port,
               // so the last valid entry's port wins: "a:7000;b:7001" gives one IpPort holding
               // both hosts with port 7001.
               String[] cldbIps = tokens[i].split(";");
               IpPort ipPort = new IpPort();
               for (int j = 0; j < cldbIps.length; j++) {
                   int port = CLDB_PORT_DEFAULT;
                   // The last colon separates host from port, so an IPv6 literal with a port must
                   // be bracketed: "[::1]:7222" gives host "::1" and port 7222. Brackets are
                   // stripped in both branches.
                   int delimIndex = cldbIps[j].lastIndexOf(":");
                   String host = "";
                   if(delimIndex!=-1) {
                     host = cldbIps[j].substring(0, delimIndex). replaceAll("\\[|\\]","");// get the port
                   }
                   else { // default port if not specified
                     host = cldbIps[j].replaceAll("\\[|\\]","");					 					 
                   }
                   hostMap.put(host,clusterName);
                   int index = host.indexOf(',');
                   if(index!=-1) {
                     if(index < host.length()-1)
                       host = host.substring(index+1);
                     else
                       host = host.substring(0,index);
                   }					 
                   if(delimIndex!=-1) {
                     String strPort = cldbIps[j].substring(delimIndex + 1);
                     // A non-numeric port keeps the default 7222; a number outside 0..65535 skips
                     // only this entry, and the rest of the token is still read.
                     try {
                       port = Integer.valueOf(strPort);
                     } catch (NumberFormatException nfe) {
                       LOG.error("Port is not Integer: " + strPort
                                  + ". Using default CLDB port: " + CLDB_PORT_DEFAULT);
                     }
                     if (port < 0 || port > 65535) {
                       LOG.error("Port is invalid number: " + strPort + ". Skipping " + cldbIps[j]);
                       continue;
                     }
                   }
                   // The String IpAddr constructor resolves the host with InetAddress.getByName; a
                   // host that does not resolve leaves the address unspecified and addIPOrHost
                   // drops it without a message.
                   ipPort.addIPOrHost(host, port);
               }
               // A group whose hosts were all dropped adds nothing, so a cluster can end up with
               // no CLDBs.
               if (ipPort.getNumIPs() > 0)
                   ipList.add(ipPort);

           }

           // first cluster defined in mapr-clusters.conf is default cluster
           if (tempClusterName == null) {
               // The first cluster line becomes the default even when it yields no CLDBs and stays
               // out of clustersMap.
               this.defaultClusterName = clusterName;
               tempClusterName = clusterName;
           }


           // A cluster without CLDBs stays out of tempMap, which also makes the removal pass below
           // drop any older entry under its name.
           if (ipList.isEmpty()) {
               LOG.error("No CLDBs defined for cluster: " + clusterName);
           } else
               tempMap.put(clusterName, ipList);
       }

       // there are no duplicates allowed in mapr-clusters.conf,
       // overwrite existing clusters if any
       clustersMap.putAll(tempMap);

              // if this cluster is removed from mapr-clusters.conf
              // so remove it from the clusterMap;
       for (Map.Entry entry : clustersMap.entrySet()) {
           // Any name not in this read of the file is removed, including entries added earlier
           // from cluster-group data; lookupInClusterMaps or a cluster-group fetch adds those back
           // when they are asked for again. ConcurrentHashMap permits removal while its entry set
           // is being iterated.
           if (tempMap.containsKey(entry.getKey()) == false) {
                  clustersMap.remove(entry.getKey());
              }

           }
     }
     catch (FileNotFoundException fnf) {
     }
     catch (Throwable t) {
       // An exception while reading skips both merge steps, so clustersMap keeps its previous
       // content.
       LOG.error("Exception during loadMaprClusterConf", t);

     }
     finally {
       // Closing is best effort; a close failure is ignored.
       try { if (bfr != null) bfr.close(); } catch (IOException e) { }
     }

     // To parse cluster options
     JNISecurity.SetParsingDone();

     // fall back to the local CLDB when no cluster is configured
     if (clustersMap.size() == 0) {
         // With no cluster known at all, the default name maps to one IpPort holding both loopback
         // addresses on port 7222, so requests still go to a local CLDB.
         List<IpPort> ipList = new ArrayList<IpPort>();
         IpPort ipPort = new IpPort();
       ipPort.addIPOrHost(CLDB_LOCAL_HOST,CLDB_PORT_DEFAULT);
       ipPort.addIPOrHost(IPV6_CLDB_LOCAL_HOST,CLDB_PORT_DEFAULT);
         ipList.add(ipPort);
         clustersMap.put(defaultClusterName, ipList);

     }


     // Only adds: names later dropped from clustersMap stay in this map.
     originalClustersMap.putAll(clustersMap);

  }

  /**
   * Pulls the cluster-group list from a CLDB of the default cluster and loads each member into
   * clustersMap along with its ticket. A null list and an empty list are both logged as failures
   * and change nothing.
   */
  private synchronized void fetchAndLoadClusterGroup () {
     if (this.isCldbUsage) {
       LOG.debug("fetchAndLoadClusterGroup: running as cldb, nothing to do.");
       return;
     }
     LOG.debug("fetchAndLoadClusterGroup: fetching cluster-group members from cldb.");

     // Goes through s_instance, which is this same object, so the request always targets the
     // default cluster.
     List<ClusterGroupConf> cgConfs = fetchClusterGroupConfs();

     if(cgConfs==null) {
       LOG.error("fetchAndLoadClusterGroup: failed to load cluster group entries, got null");
       return;
     }
     if(cgConfs.isEmpty()) {
       LOG.error("fetchAndLoadClusterGroup: failed to load cluster group entries, no entries found.");
       return;
     }

     // Members load one at a time; loadClusterGroupConf skips a member without addresses or ticket
     // and the loop carries on with the rest.
     for (ClusterGroupConf cgConf : cgConfs) {
       String clusterName=cgConf.getClusterName();		     
       LOG.debug("fetchAndLoadClusterGroup: processing cluster "+clusterName);	     
       loadClusterGroupConf(cgConf);
     }

  }

  // fetch Cluster-Group members from cldb.
  public static List<ClusterGroupConf> fetchClusterGroupConfs() {

     // Sends the caller's uid and groups with the list request to the default cluster. The member
     // list is returned only for status 0; no connection, a non-zero status, a parse error or any
     // other exception all give null.
     ClusterGroupListRequest req = ClusterGroupListRequest.newBuilder()
        .setCreds(getUsersCredentials()).build();
     try {
        byte[] data = s_instance.sendRequest(Common.MapRProgramId.CldbProgramId.getNumber(),
            CLDBProg.ClusterGroupListProc.getNumber(), req,
            ClusterGroupListResponse.class);
        if (data == null) {
           LOG.error("fetchClusterGroupConfs: Couldn't connect to the CLDB service");
        } else {
           // A parse failure lands in the first catch below; both catches only log and fall
           // through to null.
           ClusterGroupListResponse resp = ClusterGroupListResponse.parseFrom(data);
           if (resp.getStatus() != 0) {
             LOG.error("fetchClusterGroupConfs: Request failed with error " +
                          resp.getErrMsg() +":" + resp.getStatus());
           } else {
             return resp.getCcConfsList();
           }
        }
     } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        LOG.error("fetchClusterGroupConfs: caught InvalidProtocolBufferException", e.getMessage());
     } catch (Exception e) {
     	if (LOG.isDebugEnabled()) {
             LOG.debug("fetchClusterGroupConfs: cought Exception", e);
        } else {
             LOG.error("fetchClusterGroupConfs: cought Exception", e.getMessage());
        }
     }
     return null;
  }

  /**
   * Looks up the logged-in user through UnixUserGroupHelper and copies the uid and every group id
   * into one credentials message.
   */
  private static CredentialsMsg getUsersCredentials() {
     UnixUserGroupHelper ui = new UnixUserGroupHelper();
     String user = ui.getLoggedinUsername();
     int uid = ui.getUserId(user);
     int[] gids = ui.getGroups(user);
     CredentialsMsg.Builder msg =  CredentialsMsg.newBuilder().setUid(uid);
     for (int gid: gids) {
       msg.addGids(gid);
     }
     return msg.build();
  }

  /**
   * Decodes the cross cluster ticket held in the conf back into a TicketAndKey. A decode error
   * code, null or empty bytes, a parse failure, or a conf with no ticket each give null, which
   * makes loadClusterGroupConf skip the cluster.
   */
  private Security.TicketAndKey getClusterCcTicket(ClusterGroupConf cgConf) {
     String clusterName=cgConf.getClusterName();
     if(cgConf.hasCcTicket()) {
       MutableInt err=new MutableInt();
       byte[] ticketBytes = com.galvitor.security.Security.DecodeDataFromKeyFile(cgConf.getCcTicket().getBytes(),err);
       if ( err.GetValue() != 0 || ticketBytes==null || ticketBytes.length==0) {
        LOG.error("getClusterCcTicket: Failed to get bytes from serialized ticket");
        return null;
       }
       try {
         return Security.TicketAndKey.parseFrom(ticketBytes);
       } catch (com.google.protobuf.InvalidProtocolBufferException e) {
        String error = "failed to parse TicketAndKey";
        LOG.error("updateClusterConfInfos: " + error, e);
       }   
     } else {
       LOG.error("getClusterCcTicket: : cross cluster ticket missing for cluster " + clusterName);
     }
     return null;
  }

  // use the following members to load cluster-group entries:
  // internal cldb ip
  // external cldb ip
  // maprSecurity.ClusterTicket

  private synchronized void loadClusterGroupConf (CLDBProto.ClusterGroupConf cgConf) {
      // Internal addresses are added before external ones, so requests try the internal CLDBs
      // first.
      List<IpPort> ipPorts = new ArrayList<IpPort>();
      String clusterName=cgConf.getClusterName();
      LOG.debug("loadClusterGroupConf: processing cluster "+clusterName);

      // get intenal cldb ips and cldb ext ips
      if(cgConf.hasCldbIps()) { 
        // A field that is present but empty is only logged; a conf with neither internal nor
        // external addresses is rejected below.
        if(!cgConf.getCldbIps().isEmpty()) {
          addIpPortsToList(cgConf.getCldbIps(),ipPorts);
        } else {
          LOG.info("loadClusterGroupConf: found empty internal cldb ips for cluster "+clusterName);
        }
      } else {
        LOG.info("loadClusterGroupConf: cluster "+clusterName+ " don't have internal cldb ips");
      }
     if(cgConf.hasCldbExtIps()) {
       if(!cgConf.getCldbExtIps().isEmpty()) {
         addIpPortsToList(cgConf.getCldbExtIps(),ipPorts);
       } else {
         LOG.info("loadClusterGroupConf: found empty external cldb ips for cluster "+clusterName);
       } 
     } else {
        LOG.info("loadClusterGroupConf: cluster "+clusterName+ " don't have external cldb ips");
      }

     if(ipPorts.isEmpty()) {
        LOG.error("loadClusterGroupConf: didnt find any IP for cluster "+clusterName);
        return;
     }

     // The ticket is required: without it the cluster is not added, even when addresses were
     // found.
     Security.TicketAndKey cctkt=getClusterCcTicket(cgConf);
     if(cctkt==null) {
       
        LOG.error("loadClusterGroupConf: failed to set ticket for cluster "+clusterName);
        return;
     } else {
        // put them in cluster Map and set the cross cluster ticket
        this.clustersMap.put(clusterName,ipPorts);
        // Registers the ticket as the cluster key for this name. The put just above replaces any
        // list the config file had under the same name.
        com.galvitor.security.Security.SetTicketAndKey(Security.ServerKeyType.ClusterKey,clusterName, cctkt);
        LOG.info("loadClusterGroupConf: added cluster "
           +clusterName+", ipPorts: "+ipPorts.toString().replaceAll("[\n]{1,}"," "));
     }
  }

  
  private void addIpPortsToList(final String ipPortsStr, List<IpPort> ipPorts)  {
    if(ipPorts == null) {
      LOG.error("addIpPortsToList: null ipPorts.");  
      return;
    }
    String ipPortArr[] = ipPortsStr.split(" ");
    for (String cldbIpPort: ipPortArr) {
      IpPort ipPort = getIpPortFromStr(cldbIpPort);
      if(ipPort==null) {
        LOG.error("loadClusterGroupConf: invalid external ip or port");
      } else {
        ipPorts.add(ipPort);
      }
    }
  }

  /**
   * Creates a native RPC binding to one CLDB group: every address in the list, all on cldbPort.
   * Returns 0, which callers treat as failure, for a null or empty list, and throws when the RPC
   * layer cannot be initialized.
   */
  private long init(int cldbPort, List<IpAddr> cldbHostIps, String clusterName,
                           ServerKeyType keyType, int srcPort)
                 throws CLDBRpcCommonUtilsException {
      long binding = 0;
      if (cldbHostIps == null || cldbHostIps.size() == 0)
          return binding;

      // Each address becomes raw bytes: 4 for IPv4, 16 for IPv6, and an empty array for an invalid
      // IpAddr.
      byte[][] cldbIps = new byte[cldbHostIps.size()][];
      int idx = 0;
      for (IpAddr cldbIp : cldbHostIps) {
          cldbIps[idx] = cldbIp.toByteArray();
          idx++;
      }
      try {
          // Make sure that we initialize the RPC layer. If it is
          // already initialized, this is essentially a no-op.
          // calling with cldb port as 0, will not bind anything on a port
          // it will just create the rpc client
          int port = Rpc.initialize(0, 0, clusterName);

          if (port < 0) {
              throw new java.io.IOException("Error in RPC init");
          }
      } catch (Exception e) {
          throw new CLDBRpcCommonUtilsException("Exception in Rpc.initialize " + e);
      }

      // Get the ticket and key, loading the server ticket file if needed.
      if(JNISecurity.IsSecurityEnabled(clusterName)) {
        // With security on, a missing ticket for this key type and cluster loads the server ticket
        // file and then queries again; a load error is logged, and the binding below is created
        // whether or not a ticket was found.
        MutableInt mutableerr = new MutableInt();
        TicketAndKey ticket = com.galvitor.security.Security.GetTicketAndKeyForCluster(keyType, clusterName,mutableerr);
        if(ticket==null) {
          int err = com.galvitor.security.Security.SetTicketAndKeyFile(getPathToServerTicketFile());
          if(err!= 0) {
            LOG.error("Error "+err+" in loading "+getPathToServerTicketFile());
          }
          ticket = com.galvitor.security.Security.GetTicketAndKeyForCluster(keyType, clusterName,mutableerr);
        }
      }
      // Always requests the non-mfs flags, so every binding made here uses internal and external
      // addresses with merging disabled (0x2B).
      int flags = getFlagsForBinding(clusterName, false);
      // A positive srcPort selects the native call that takes a source port; 0 uses the plain
      // variant.
      if (srcPort > 0) {
          binding = Rpc.createBindingForIpsWithSrcPort2(cldbIps, cldbPort, srcPort,
                  clusterName, keyType.getNumber(), flags);
      } else {
          binding = Rpc.createBindingForIps2(cldbIps, cldbPort, clusterName,
                  keyType.getNumber(), flags);
      }

    return binding;
  }

  /**
   * Parses one "host:port" with Util.parseSocket into a single-address IpPort, or gives null when
   * the text does not parse. If the parsed address is not a valid IP, addIPOrHost ignores it and
   * an IpPort with no addresses and the default port comes back; init then returns a 0 binding for
   * it.
   */
  private IpPort getIpPortFromStr(String cldbIpPort) {
    SocketAddr cldbSockAddr = Util.parseSocket(cldbIpPort);
    if (cldbSockAddr == null) {
      LOG.error("lookupInClusterMaps: Invalid socket address: "
                  + cldbSockAddr);
      return null;
    }
    IpPort ipPort = new IpPort();
    ipPort.addIPOrHost(cldbSockAddr);
    return ipPort;
  }

  /**
   * Builds the address list that sendCGRequest uses and stores it in clusterGroupIpPortMap under
   * the conf's name. Over the shorter list's length, external and internal entries alternate with
   * external first; then come the rest of the external list and then the rest of the internal
   * list. Internal [i1, i2, i3] with external [e1] gives e1, i1, i2, i3; internal [i1] with
   * external [e1, e2] gives e1, i1, e2.
   */
  private void updateIpPortsFromClusterConf(ClusterGroupConf conf) {
    if(conf == null) {
       return;
    }

    List<IpPort> ipPorts=null;
    // A conf with neither field leaves any earlier entry in place. So does one whose entries all
    // fail to parse, since the map is written only when the list is non-empty.
    if(conf.hasCldbIps() || conf.hasCldbExtIps()) {
      ipPorts = new ArrayList<IpPort>();
     
      List<String>  cldbIpPorts  = new ArrayList<String>();
      List<String>  cldbExtIpPorts  = new ArrayList<String>();
      if (conf.hasCldbIps() && !conf.getCldbIps().isEmpty()) {
        cldbIpPorts = Arrays.asList(conf.getCldbIps().split(" "));
      }
      if (conf.hasCldbExtIps() && !conf.getCldbExtIps().isEmpty()) {
        cldbExtIpPorts = Arrays.asList(conf.getCldbExtIps().split(" "));
      }

      // External and internal entries are interleaved for the common
      // length, the remaining entries of each list are appended after.
      int numElementsToBeZigZag = 0;

      if(cldbIpPorts.size()!=0 && cldbExtIpPorts.size()!=0) {
        // The count of alternating pairs is the smaller list size: 3 internal and 1 external give
        // 1.
        numElementsToBeZigZag = (cldbIpPorts.size() <= cldbExtIpPorts.size()) ?    
                   cldbIpPorts.size() : cldbExtIpPorts.size() ;
        LOG.debug("updateIpPortsFromClusterConf: numElementsToBeZigZag: "+numElementsToBeZigZag);          

        for ( int i=0; i < numElementsToBeZigZag; i++) {
          // Empty strings come from doubled spaces in the field and are skipped.
          if(!cldbExtIpPorts.get(i).isEmpty()) {
            IpPort extIpPort = getIpPortFromStr(cldbExtIpPorts.get(i));
            if(extIpPort==null) {
              LOG.error("updateIpPortsFromClusterConf: invalid external ip or port in zig zag: "+cldbExtIpPorts.get(i));
            } else {
              LOG.debug("updateIpPortsFromClusterConf: adding ext in zigzag ipPort: "+extIpPort.toString());  
              ipPorts.add(extIpPort);
            }
          }
          if(!cldbIpPorts.get(i).isEmpty()) {
             IpPort ipPort = getIpPortFromStr(cldbIpPorts.get(i));
             if(ipPort==null) {
                LOG.error("updateIpPortsFromClusterConf: invalid ip or port in zig zag: "+cldbIpPorts.get(i));
             } else {
               LOG.debug("updateIpPortsFromClusterConf: adding internal in zigzag ipPort: "+ipPort.toString()); 
               ipPorts.add(ipPort);
             }
          }
        }
      

      }

      if(cldbExtIpPorts.size() > numElementsToBeZigZag) {    
        for (int i = numElementsToBeZigZag; i < cldbExtIpPorts.size(); i++) {
          if(!cldbExtIpPorts.get(i).isEmpty()) {
            IpPort extIpPort = getIpPortFromStr(cldbExtIpPorts.get(i));
            if(extIpPort==null) {
              LOG.error("updateIpPortsFromClusterConf: invalid ext ip or port: "+cldbExtIpPorts.get(i));
            } else {
              LOG.debug("updateIpPortsFromClusterConf: adding ext in ipPort: "+extIpPort.toString());
              ipPorts.add(extIpPort);
            }
          }
        }
      }

      if(cldbIpPorts.size() > numElementsToBeZigZag) {
        for (int i = numElementsToBeZigZag; i < cldbIpPorts.size(); i++) {
          if(!cldbIpPorts.get(i).isEmpty()) {
            IpPort ipPort = getIpPortFromStr(cldbIpPorts.get(i));
            if(ipPort==null) {
              LOG.error("updateIpPortsFromClusterConf: invalid ip or port: "+cldbIpPorts.get(i));
            } else {
              LOG.debug("updateIpPortsFromClusterConf: adding in internal ipPort: "+ipPort.toString());
              ipPorts.add(ipPort);
            }
          }
        }
      }

      if((ipPorts.size()>0)) {
         clusterGroupIpPortMap.put(conf.getClusterName(),ipPorts);
      }
    }
  }  

  /**
   * Only reads clusterGroupIpPortMap; unlike lookupInClusterMaps, it never builds or caches an
   * entry.
   */
  private List<IpPort> lookupInClusterGroupIpPortsMaps(String clusterName) {
    List<IpPort> ipPorts=clusterGroupIpPortMap.get(clusterName);
    if (ipPorts == null) {
        LOG.debug("lookupInClusterGroupIpPortsMaps: didnt find any IP for clusterName "+clusterName);
    } 
    LOG.debug("Read IpPorts {} for clustername {} , from clusterGroupIpPortMap", ipPorts, clusterName);
    return ipPorts;
  }

  /*
   * If not found it will look for the clusterName in the in-memory cluster-group map.
   * use the following members to load cluster-group entries:
   * internal cldb ip
   * external cldb ip
   */
  public List<IpPort> lookupInClusterMaps(String clusterName) {
      // When the name is in clustersMap, the live cached list is returned, so callers that prune
      // while iterating, such as sendRequestToCachedCLDB, copy it first.
      List<IpPort> ipPorts = null;

      /*
       * first check if clustername is present in clusterMap.
       * If not then try to search it in the cluster-group entries.
       */
      ipPorts=clustersMap.get(clusterName);
      if (ipPorts == null) {
        ClusterGroupConf conf=null;
        LOG.debug("lookupInClusterMaps: entry: {} not present in clustersMap"
                  , clusterName);
        // Otherwise builds one single-address IpPort for each internal entry and then for each
        // external entry of the stored cluster-group conf, internal first. Unlike
        // loadClusterGroupConf, this registers no ticket.
        conf=clustersGroupMap.get(clusterName);
        ipPorts = new ArrayList<IpPort>();

        if(conf != null) {
          SocketAddr cldbSockAddr = null;
      
          if(conf.hasCldbIps()) {
            for (String cldbIpPort: conf.getCldbIps().split(" ")) {
              if(conf.getCldbIps().isEmpty()) {
                LOG.info("lookupInClusterMaps: found empty internal cldb ips for cluster {}",clusterName);
              } else {
                cldbSockAddr = Util.parseSocket(cldbIpPort);
                if (cldbSockAddr == null) {
                  LOG.error("lookupInClusterMaps: Invalid socket address: "
                              + cldbSockAddr);
                  } else {
                    LOG.debug("lookupInClusterMaps: adding internal {} - ip {}"
                             ,clusterName, cldbSockAddr.toString());
                    IpPort ipPort = new IpPort();
                    ipPort.addIPOrHost(cldbSockAddr);
                    ipPorts.add(ipPort);
                  }
               }
            }
          } else {
            LOG.debug("lookupInClusterMaps  clustersGroupMap.get  don't have "
                       +"internal cldb ips for cluster {}", clusterName);
          }

          if(conf.hasCldbExtIps()) {
            for (String cldbIpPort: conf.getCldbExtIps().split(" ")) {
              // Empty tokens from doubled spaces are skipped here.
              if(cldbIpPort.isEmpty() ) {
                LOG.info("lookupInClusterMaps: found empty external cldb ips for cluster {}",clusterName);
              } else {
                cldbSockAddr = Util.parseSocket(cldbIpPort);
                if (cldbSockAddr == null) {
                  LOG.error("lookupInClusterMaps: Invalid socket address: "
                              + cldbSockAddr);
                 } else {
                   LOG.debug("lookupInClusterMaps: adding external {} - ip {}",
                                  clusterName, cldbSockAddr.toString());
                   IpPort ipPort = new IpPort();
                   ipPort.addIPOrHost(cldbSockAddr);
                   ipPorts.add(ipPort);
                 }
              }
            }
          } else {
            LOG.debug("lookupInClusterMaps: clustersGroupMap.get "
                       +" don't have external  cldb ips for cluster {}", clusterName);
          }
        } 
      
        // A non-empty result is cached in clustersMap, so the next lookup hits the first branch;
        // an empty one becomes null, which callers such as sendRequest treat as an unknown
        // cluster.
        if ((ipPorts != null) && (!ipPorts.isEmpty())) {
          LOG.info("lookupInClusterMaps: adding IpPorts {} for clustername {} ,from cgMap", ipPorts , clusterName);
          clustersMap.put(clusterName, ipPorts);
        } else {
            LOG.info("lookupInClusterMaps: didnt find any IP for clusterName "+clusterName);
            ipPorts = null;
        }
      } else {      
          LOG.debug("lookupInClusterMaps: found in main map for clustername "+clusterName
            +ipPorts.toString());
      }
      return ipPorts;
  }

  /**
   * The overloads fill in the default cluster, the server key, srcPort 0 and cldbPort 0, and all
   * end in the eight-argument form.
   */
  public byte[] sendRequest(int programId, int procedureId, 
                              MessageLite request, 
                              Class<? extends MessageLite> responseClass) 
                     throws Exception {
    return sendRequest(this.defaultClusterName,programId, procedureId, request, 
                        responseClass,ServerKeyType.ServerKey);
  }

  /**
   * A positive cldbPort sends the request to the loopback CLDB on that port instead of to the
   * cluster's list.
   */
  public byte[] sendRequest(int programId, int procedureId, 
                                MessageLite request, 
                                Class<? extends MessageLite> responseClass,
                                int cldbPort) throws Exception {
    return sendRequest(this.defaultClusterName,
                       programId, procedureId, request, 
                       responseClass,ServerKeyType.ServerKey,0,cldbPort);
  }

  public byte[] sendRequest (String clusterName, int programId, 
                                  int procedureId, MessageLite request, 
                                  Class<? extends MessageLite> responseClass) 
                     throws Exception {
    return sendRequest(clusterName, programId, procedureId, request, 
                       responseClass, ServerKeyType.ServerKey);
  }

  public byte[] sendRequest (String clusterName, int programId, 
                              int procedureId, MessageLite request, 
                              Class<? extends MessageLite> responseClass,
                              ServerKeyType keyType) throws Exception {
      return sendRequest(clusterName, programId, procedureId, request,
              responseClass, keyType, 0);
  }

  public byte[] sendRequest (String clusterName, int programId,
          int procedureId, MessageLite request,
          Class<? extends MessageLite> responseClass,
          ServerKeyType keyType, int srcPort) throws Exception {
      return sendRequest(clusterName, programId, procedureId, request,
              responseClass, keyType, srcPort, 0);
  }

  public byte[] sendRequest (String clusterName, int programId,
                                  int procedureId, MessageLite request, 
                                  Class<? extends MessageLite> responseClass,
                                  ServerKeyType keyType, 
                                  int srcPort, int cldbPort) throws Exception {

    if (lookupInClusterMaps(clusterName)==null) {
      reloadClusterMap(clusterName);
      if (lookupInClusterMaps(clusterName)==null) {
        // send the error response 
        try {
          // Needs responseClass to have a static newBuilder and a builder with setStatus(int) and
          // build; if any of these is missing, the catch below runs and the call returns null.
          java.lang.reflect.Method newBuilder = responseClass.getMethod("newBuilder");
          Object returnObject = newBuilder.invoke(null);
          java.lang.reflect.Method statusMethod = returnObject.getClass().getMethod("setStatus", int.class);
          returnObject = statusMethod.invoke(returnObject, 133);
          java.lang.reflect.Method build = returnObject.getClass().getMethod("build");
          MessageLite buildObject = (MessageLite) build.invoke(returnObject);
          byte[] bytes = buildObject.toByteArray();
          LOG.error("Unable to reach cluster with name: " + clusterName
            + ". No entry found in file " + MAPR_CLUSTER_FILE_NAME +
            " for cluster "+clusterName+". Failing the CLDB RPC with status " + 133);
          return bytes;

        } catch (Exception e) {
            LOG.error("Error while trying to construct erroneous response", e);
        }

        LOG.error("Cluster with name: " + clusterName + " is not found." +
                " Can not proceed with CLDB RPC");
        return null;
      }
    }
    // Reached after a successful lookup; an absent or empty list at this point reloads the file
    // and the cluster group.
    if(clustersMap.get(clusterName) == null || clustersMap.get(clusterName).isEmpty()) {
        // load/reload file and  use default cluster
        reloadClusterMap(null);
    }
    // The local IpPort holds only the IPv4 loopback, and its result is never written back to
    // clustersMap, so failures on this path prune nothing.
    if(cldbPort > 0) {
        IpPort cldbCredentials = new IpPort();
        cldbCredentials.addIPOrHost(CLDB_LOCAL_HOST, cldbPort);
        for(IpAddr cldbCredential : cldbCredentials.getAddr()) {
            LOG.debug("CLDB credentials IpAddr: " + cldbCredential.toString());
        }

        byte [] retBytes = getDataForParticularCLDB(clusterName,
                                                    cldbCredentials,
                                                    programId,
                                                    procedureId,
                                                    request,
                                                    responseClass,
                                                    keyType,
                                                    srcPort);
        return retBytes;
    }

    CLDBSendRequestResult result = sendRequestToCachedCLDB(clusterName,
            programId,
            procedureId,
            request,
            responseClass,
            keyType,
            srcPort);
    // errorCode 2 means every group failed, the list was emptied and the name was dropped from
    // clustersMap; reloadClusterMap then finds the name missing and reads it back from the file or
    // the cluster group before the second pass.
    if (result.errorCode == 0) {
        return result.responseData;
    } else if (result.errorCode == 2) {
        LOG.error("All CLDBs for cluster: " + clusterName
                + " have been tried and failed. Last error details: " + result.errorCode);
        // refresh the list of CLDBs for this cluster and try again
        reloadClusterMap(clusterName);
        result = sendRequestToCachedCLDB(clusterName, programId, procedureId,
                request, responseClass, keyType, srcPort);
        if(result.errorCode == 0) {
            return result.responseData;
        }
    }
    // Holds the second pass's bytes after a retry, which are null when that pass failed too.
    return result.responseData;
    
  }

  /**
   * Pairs the response bytes with an errorCode from sendRequestToCachedCLDB: 0 with bytes when a
   * CLDB answered, 2 with null when none did.
   */
  class CLDBSendRequestResult {

      public final byte[] responseData;
      public final int errorCode;

      public CLDBSendRequestResult(byte[] responseData, int errorCode) {
          this.responseData = responseData;
          this.errorCode = errorCode;
      }
  }

  /**
   * Sends to a cluster-group member using the list in clusterGroupIpPortMap rather than
   * clustersMap. Entries are tried in stored order on a copy, and failures are dropped only from
   * that copy. The stored list is never pruned, so each call starts again from its first entry.
   * Returns the first non-null response, or null.
   */
  public byte[] sendCGRequest (String clusterName, int programId,
                                  int procedureId, MessageLite request, 
                                  Class<? extends MessageLite> responseClass,
                                  ServerKeyType keyType, int srcPort) throws Exception {
     if (lookupInClusterGroupIpPortsMaps(clusterName)==null) {
      LOG.error("sendCGRequest: cluster: " + clusterName +" not available in lookupInClusterGroupIpPortsMaps");   
      return null;
    }
    List<IpPort> clusterCredentials = 
              new ArrayList<IpPort>(clusterGroupIpPortMap.get(clusterName));

    Iterator<IpPort> iter = clusterCredentials.iterator();
    byte [] retBytes = null;

    while (iter.hasNext()) {
      IpPort cldbCredentials = iter.next();
      try {
        LOG.debug("sendCGRequest: cldbCredentials being tried: " + cldbCredentials.toString());
        retBytes = getDataForParticularCLDB(clusterName,
                                            cldbCredentials,
                                            programId,
                                            procedureId,
                                            request,
                                            responseClass,
                                            keyType,
                                            srcPort);
      }
      catch(MaprSecurityAuthException m) {
        // An authentication failure skips this CLDB; other exceptions thrown by
        // getDataForParticularCLDB reach the caller.
        iter.remove();
        continue;
      }
      if (retBytes == null ) {
        // No usable answer from this CLDB, drop it and try the next one
        iter.remove();
        LOG.info("Bad CLDB credentials removed: " + cldbCredentials );
      } else {
        break;
      }
    }
    return retBytes;
  }

    

  /**
   * Checks in widening steps: the in-memory maps, then a fresh read of the config file, then a
   * cluster-group fetch through the default cluster. Each step runs only when the earlier ones
   * missed, and each may change clustersMap for other names too.
   */
  public boolean isValidClusterName(String clusterName) {
      if (lookupInClusterMaps(clusterName) != null)
          return true;

      // try reloading mapr-clusters.conf
      loadMaprClusterConf();

      if (clustersMap.get(clusterName) != null) {
          return true;
      }

      // Will load it from ClusterGroupConf lazily, only if
      // not found in mapr-clusters.conf

      fetchAndLoadClusterGroup();
      if (clustersMap.get(clusterName) != null) {
          return true;
      }

      LOG.error("Cluster with name: " + clusterName + " not found");
      return false;
  }


  public String getPathToClustersConfFile() {
          String maprHome = Installation.getMapRHome();
          return maprHome + MAPR_CLUSTER_FILE_NAME;

  }

  public String getPathToServerTicketFile() {
          String maprHome = Installation.getMapRHome();
          return maprHome + MAPR_SERVER_TICKET_FILE_NAME;
  }

  /**
   * Sends one request to one CLDB group and returns the raw response bytes, or null so the caller
   * moves on to the next group. Each call authenticates if needed, builds a fresh binding through
   * init and may rewrite the request to carry the cluster's IP type.
   */
  private byte [] getDataForParticularCLDB(String clusterName,
                                              IpPort cldbCredentials,
                                              int programId,
                                              int procedureId,
                                              MessageLite request,
                                              Class<? extends MessageLite> responseClass,
                                              ServerKeyType keyType,
                                              int srcPort) throws Exception {
      try {
          // authenticate the user if needed
          MapRLoginHttpsClient  loginClient = new MapRLoginHttpsClient();
          // A server-key request switches to the cluster key when only a good cluster key is held
          // for this cluster; the chosen key is then used for both login and binding.
          if(keyType==ServerKeyType.ServerKey && !loginClient.hasGoodServerKey(clusterName) &&
                          loginClient.hasGoodClusterKey(clusterName) ) {
              keyType = ServerKeyType.ClusterKey;             
          }
          loginClient.quietAuthenticateIfNeeded(clusterName,keyType);          

          long binding = init(cldbCredentials.getPort(),
                              cldbCredentials.getAddr(),
                              clusterName, keyType, srcPort);

          if(binding == 0)
              return null;

          // Container root lookups are sent as they are because getIPTypeForCluster itself uses
          // that procedure. Embedding the IP type in it would call getIPTypeForCluster again from
          // inside its own request.
          if( procedureId != CLDBProg.ContainerRootLookupProc.getNumber()) {
              Common.IPType ipType = getIPTypeForCluster(clusterName, srcPort);
              LOG.debug("Got iptype " + ipType + " for procid " + procedureId);
              request = embedIpTypeInRequest(programId, procedureId, request, ipType);
          }

          // The status is read by reflection, so responseClass needs a static
          // parseFrom(ByteString) and a getStatus method.
          java.lang.reflect.Method parseFromMethod = responseClass.getMethod("parseFrom", ByteString.class);
          final int MAX_ATTEMPTS = 6;
          int nAttempt = 0;
          byte[] retBytes;
          Object returnObject = null;
          Integer status = 0;
          // Status 3 is retried on the same binding with waits of (2n+1) seconds: 3, 5, 7, 9 and
          // 11 seconds after attempts one to five. That allows at most six sends and 35 seconds of
          // sleep before giving up with null. Any status other than 3 or 30, error statuses
          // included, returns the bytes to the caller.
          do {
              retBytes =
                      Rpc.sendRequest(binding, programId, procedureId, request);
              if (retBytes != null) {
                  returnObject = parseFromMethod.invoke(null,
                          ByteString.copyFrom(retBytes));
                  java.lang.reflect.Method statusMethod
                          = returnObject.getClass().getMethod("getStatus");
                  status = (Integer) statusMethod.invoke(returnObject);
                  if (status == null) {
                      LOG.error("Return Status is not Integer: " + status);
                      retBytes = null;
                      break;
                  }
                  if (status == 30) { // Read-Only CLDB, try to connect to another one
                      LOG.info(cldbCredentials.toString() + " is READ_ONLY CLDB. Trying another one");
                      retBytes = null;
                      break;
                  }
                  if (status != 3)
                    return retBytes;
                  
                  // Not master ... retry...
                  
                  if(++nAttempt  == 1) {
                      LOG.info(cldbCredentials.toString() + 
                              " is attempting to become a master. Retrying RPC " +
                           programId + "." + procedureId);
                  }

                  if(nAttempt < MAX_ATTEMPTS) {
                      // wait until CLDB becomes master
                      Thread.sleep((2*nAttempt+1)*1000);
                  }
              } else {
                  // A null reply ends the loop for this CLDB group; the caller then drops it from
                  // its list.
                  LOG.error("No data returned in RPC: " + programId + "." + procedureId + " from "
                          + cldbCredentials.toString() + "."
                          + " Continue searching for correct CLDB");
                  retBytes = null;
                  break;
              }
          } while (retBytes != null && status == 3 && nAttempt < MAX_ATTEMPTS);

          // Reached after six status-3 replies, a status-30 reply or a missing reply.
          return null;
      } catch (CLDBRpcCommonUtilsException e) {
          // A failed binding setup from init returns null, so the caller tries the next group.
          LOG.error("Exception while trying to bind on: "
                  + cldbCredentials.toString());
      } catch (MaprSecurityException se) {
          // Security exceptions are logged and rethrown instead of being turned into null.
          LOG.error("", se);
          throw se;
      } catch (Exception ex) {
          // Anything else, such as reflection or RPC errors, is logged and gives null.
          LOG.error("Exception while trying to send RPC to CLDB: "
                  + cldbCredentials.toString() + ". Trying another host/port", ex);
      }
      return null;
  }
  
  /**
   * Gives the first IpPort in the cached list; after a request that pruned failed groups, that is
   * the group that answered.
   */
  public synchronized IpPort getCurrentValidIpPort(String clusterName) {
      if ( (clustersMap.get(clusterName)!=null) && clustersMap.containsKey(clusterName))
          return clustersMap.get(clusterName).get(0);
      else
          return null;
  }

  public IpPort getCurrentValidIpPort() {
      return getCurrentValidIpPort(this.defaultClusterName);
  }

  public String getCurrentClusterName() {
           return this.defaultClusterName;
  }

  public List<ClusterGroupConf> getClusterGroupConfs(){
      // Returns a copy, so changes to the list do not reach clustersGroupMap.
      return new ArrayList<>(clustersGroupMap.values());
  }

  /**
   * Stores or replaces the conf and returns the previous one, or null. It also rebuilds the name's
   * list in clusterGroupIpPortMap and drops the name from clustersMap, so the next
   * lookupInClusterMaps builds the address list from this conf.
   */
  public ClusterGroupConf addClusterGroupConf(ClusterGroupConf cgConf) {
      ClusterGroupConf ret=null;
      if(cgConf != null) {
        ret=clustersGroupMap.put(cgConf.getClusterName(),cgConf);

        updateIpPortsFromClusterConf(cgConf);

        //entry may be in clusters map, remove it from there
        clustersMap.remove(cgConf.getClusterName());
        LOG.debug("addClusterGroup " + cgConf.getClusterName());
      }
      return ret;
  }

  public void clearClusterGroupMap() {
      // Clears only the stored confs; clusterGroupIpPortMap and any lists already cached in
      // clustersMap stay.
      clustersGroupMap.clear();
  } 

  /**
   * Drops the name from the conf map, the cluster-group address map and clustersMap, and returns
   * the removed conf or null.
   */
  public ClusterGroupConf removeClusterGroupConf(String  clustername){
      ClusterGroupConf ret=null;
      if(clustername != null) {
        ret=clustersGroupMap.remove(clustername);
        clusterGroupIpPortMap.remove(clustername);
        clustersMap.remove(clustername);

        LOG.debug("removeClusterGroup " + clustername);
      }
      return ret;
  }

  public ClusterGroupConf getClusterGroupConf(String clusterName){
    ClusterGroupConf ret=null;
       if(clusterName != null) {
         ret=clustersGroupMap.get(clusterName);
         LOG.debug("getClusterGroup " + clusterName);
       }
       return ret;
  }

  /**
   * Returns the first conf flagged as primary, or null. ConcurrentHashMap iteration order is
   * unspecified, so when several are flagged any one of them may come back.
   */
  public String getPrimaryClusterName() {
      for (ClusterGroupConf cgc:getClusterGroupConfs()) {
        if( cgc.getIsClusterGroupPrimary()) {
          LOG.debug("getClusterGroupPrimary: found master flag on {}",cgc.getClusterName() );
          return cgc.getClusterName();
         }
      }
      return null;
  }

  //get the cluster-group size
  public int getClusterGroupSize() {
	return (clustersGroupMap.size());	  
  }
   
  private boolean isClusterGroupMember(String clusterName) {
    return clustersGroupMap.containsKey(clusterName);
  }
  public boolean isExternalServerMember(String extName) {
   return externalServerMap.containsKey(extName);
  }
  /**
   * True when the name is a stored cluster-group conf or a stored external server.
   */
  public boolean isGnsMember(String extServerName){
	  if(isClusterGroupMember(extServerName) || isExternalServerMember(extServerName)) {
		  return true;
	  }
	  else {
		  return false;
	  }
  }



  // Get External Server methods
  public List<ExternalServer> getExternalServers(){
      return new ArrayList<>(externalServerMap.values());
  }

  public ArrayList<String> getExternalServerNames(){
      return new ArrayList<>(externalServerMap.keySet());
  }
  
  /**
   * A null name or an unknown name gives null.
   */
  public ExternalServer getExternalServer(String extServerName){
    ExternalServer ret=null;
       if(extServerName != null) {
         ret=externalServerMap.get(extServerName);
         LOG.debug("getExternalServer " + extServerName);
       }
       return ret;
    }
 
    /**
     * True only for a stored server whose oneof holds the S3 variant; unknown names give false.
     */
    public boolean isS3ExternalServer(String extName) {
      boolean ret=false;
      ExternalServer retServ=externalServerMap.get(extName);
      if(retServ != null ) {
         ret = retServ.getExternalServerOneOfCase() == ExternalServerOneOfCase.EXTS3;
      } 
      return ret;
    }

    public boolean isNFSExternalServer(String extName) {
      boolean ret=false;
      ExternalServer retServ=externalServerMap.get(extName);
      if(retServ != null ) {
        ret = retServ.getExternalServerOneOfCase() == ExternalServerOneOfCase.EXTNFS;
      }
      return ret;
    }
  
    /**
     * Keys the server by the name inside whichever variant is set and returns the previous server
     * under that name. A server with neither NFS nor S3 set is not stored, and a null argument is
     * ignored; both give null.
     */
    public ExternalServer addExternalServer(ExternalServer extServer){
      ExternalServer ret=null;
      if(extServer != null) {
        if (extServer.getExternalServerOneOfCase() == CLDBProto.ExternalServer.ExternalServerOneOfCase.EXTNFS) {
          ret = externalServerMap.put(extServer.getExtNfs().getName(),extServer);
          LOG.info("add to in-mem map ExternalServer NFS:" + extServer.getExtNfs().getName());
        } else if (extServer.getExternalServerOneOfCase() == CLDBProto.ExternalServer.ExternalServerOneOfCase.EXTS3) {
          ret = externalServerMap.put(extServer.getExtS3().getName(),extServer);
          LOG.info("add to in-mem map ExternalServer S3:" + extServer.getExtS3().getName());
        } else 
          LOG.info("Failed to add inmem, addExternalServer of unknown type");
      }
      return ret;
    }

    /**
     * Returns the removed server or null; the log line is written even when nothing was stored
     * under the name.
     */
    public ExternalServer removeExternalServer(String  extServerName){
       ExternalServer ret=null;
       if(extServerName != null) { 
              ret=externalServerMap.remove(extServerName);
              LOG.info("Removed from in memeory map, ExternalServer " + extServerName);
         }
       return ret;
    }

  public synchronized boolean updateExternalNFSExports(ExternalNfsServer server) {
     if (server.getName()!=null && server.getIps()!=null && !(server.getExportsList().isEmpty())) {
       ExternalServer ret=externalServerMap.get(server.getName());
        // make sure we only add exports for NFS external Servers
       if (ret != null && ret.getExternalServerOneOfCase() == CLDBProto.ExternalServer.ExternalServerOneOfCase.EXTNFS) {
          //make sure its the right IP
         if (ret.getExtNfs().getIps()!=null) {
           boolean matchedIp=false;
           // ips is a list of ips seperated by commas
           for (String ip : ret.getExtNfs().getIps().split(",")) {
             if (ip.equals(server.getIps())) { 
               matchedIp=true;
               break;
             }
           }
           if (!matchedIp)
            return false;
           // Starts from the stored NFS message, so name, ips and other fields carry over; exports
           // are cleared first, so the new list replaces the old one rather than extending it.
           CLDBProto.ExternalNfsServer newServer = CLDBProto.ExternalNfsServer.newBuilder(ret.getExtNfs())
                  .clearExports().setSize(server.getSize()).setUsed(server.getUsed())
                  .setAvail(server.getAvail())
                  .addAllExports(server.getExportsList()).build();
          // The stored entry is rebuilt with only its NFS variant set.
          CLDBProto.ExternalServer extServ = CLDBProto.ExternalServer.newBuilder().setExtNfs(newServer).build();
           externalServerMap.put(server.getName(),extServ);
           ExternalServer ret2=externalServerMap.get(server.getName());
           LOG.info("Added Exports for ExternalServer " + ret2.getExtNfs().getName()
                    +" numExports " + ret2.getExtNfs().getExportsCount());
               return true;
         }
       }
     }
     return false;
   }

  /**
   * Accepts only names already in clustersMap; an unknown name throws IllegalArgumentException.
   * Only the first switch saves the old default, so set("b"), set("c"), reset() returns to the
   * original default, not to "b".
   */
  public synchronized void setCurrentClusterName(String clusterName) {
      if (!clustersMap.containsKey(clusterName))
          throw new IllegalArgumentException("Cluster " + clusterName + " is not known");
      if (origClusterName == null)
          origClusterName = defaultClusterName;
      defaultClusterName = clusterName;
  }

  /**
   * Does nothing before any setCurrentClusterName call; origClusterName is kept, so every later
   * reset returns to the same name.
   */
  public synchronized void resetCurrentClusterName() {
     if (origClusterName != null) {
         defaultClusterName = origClusterName;
     }
  }

  /**
   * The live map rather than a copy, so callers see later pruning and reloads.
   */
  public Map<String, List<IpPort> > getClusterMap() {
      return clustersMap;
  }

  /*
   * Use this when we know cldbCache needs to be updated.
   * When cluster is NULL, reloads mapr-clusters.conf and the cluster-group.
   * Otherwise reloads only if the cluster is not known yet, first from
   * mapr-clusters.conf and then from the cluster-group entries of the cldb.
   */
  public void reloadClusterMap(String clusterName) {
    if(clusterName==null || clustersMap.get(clusterName)==null) { 
      loadMaprClusterConf();
    }
    // Checked again after the file load, so the cluster-group fetch happens only when the file did
    // not supply the name.
    if(clusterName==null || clustersMap.get(clusterName)==null) {
      // it is possible that one added up new ClusterGroup path in MCS or cli
      // in that case we should get CG configuration from CLDB again.
       fetchAndLoadClusterGroup();
    }

  }

  public Map<String, List<IpPort> > getOriginalClusterMap() {
      return originalClustersMap;
  }

  /**
   * The live map; config reads only add to it, so a host that leaves the file keeps its entry.
   */
  public Map<String,String> getHostMap() {
    return hostMap;
  }

  
  public List<IpPort> getDefaultClusterIpPort() {
      // Null when the default name is not in clustersMap, for example after all its CLDBs failed
      // and the name was dropped.
      return clustersMap.get(this.defaultClusterName);   
  }

  public String getDefaultClusterName() {
      return this.defaultClusterName;
  }

  /**
   * Tries each CLDB group of the cluster in order until one returns bytes. Failures are dropped
   * from a local copy so the shared list is not changed while in use, and
   * updateClusterMapAfterRetry then writes the pruned copy back.
   */
  private CLDBSendRequestResult sendRequestToCachedCLDB (String clusterName, int programId,
                                  int procedureId, MessageLite request, 
                                  Class<? extends MessageLite> responseClass,
				  ServerKeyType keyType, int srcPort) throws Exception {
    // Make a copy of current cluster credentials and iterate over it
    // We need this if this List has to be modified (refresh of CLDB list)
    // The retry after a reload finds a cluster-group member again through lookupInClusterMaps.
    List<IpPort> clusterCredentials = lookupInClusterMaps(clusterName);
    // An unknown cluster gives an empty copy, so the loop does not run and errorCode 2 is
    // returned.
    clusterCredentials = (clusterCredentials == null) ? new ArrayList<IpPort>()
              : new ArrayList<IpPort>(clusterCredentials);

    // Kept so that updateClusterMapAfterRetry can tell whether any group was dropped.
    int origSize = clusterCredentials.size();
    Iterator<IpPort> iter = clusterCredentials.iterator();
    byte [] retBytes = null;
    int errorCode = 0;

    LOG.debug("Attempting RPC {}:{} to cluster '{}' with {} CLDB(s)",
            programId, procedureId, clusterName, clusterCredentials.size());

    while (iter.hasNext()) {
          IpPort cldbCredentials = iter.next();
          try {
              retBytes = getDataForParticularCLDB(clusterName,
                                                  cldbCredentials,
                                                  programId,
                                                  procedureId, 
                                                  request,
                                                  responseClass,
                                                  keyType,
                                                  srcPort);
          }
	  catch(MaprSecurityAuthException m) {
            LOG.warn("Authentication failed for CLDB {}: {}", cldbCredentials, m.getMessage());
	    // An authentication failure drops this group from the copy without treating the whole
	    // request as failed.
	    iter.remove();
            continue;
          }
          if (retBytes == null) {
              LOG.info("Bad CLDB credentials removed: {}", cldbCredentials);
	      iter.remove();
          } else {
              LOG.debug("Successfully received response from CLDB: {}", cldbCredentials);
              errorCode = 0; // Explicitly set success
              break;
          }
      }
      // If all the CLDBs failed, then set the corresponding status in 
      // error response structure.
      if (retBytes == null && clusterCredentials.size() == 0) {
          // Every entry was dropped, so no CLDB answered; sendRequest reacts to 2 by reloading and
          // retrying once.
          errorCode = 2;

          LOG.error("All CLDB attempts failed for cluster '{}': error code: {}",
                  clusterName, Errno.toString(errorCode));

      }

      // Runs on success too, so groups that failed before the one that answered are pruned from
      // the cache: [A, B, C], with A failing and B answering, leaves [B, C].
      updateClusterMapAfterRetry(clusterName, clusterCredentials, origSize);
      return new CLDBSendRequestResult(retBytes, errorCode);
  }

  /**
   * Writes back only when groups were dropped. An empty result removes the cluster from
   * clustersMap, so the next lookup rebuilds it from cluster-group data or reports it unknown.
   * Otherwise the shorter list replaces the cached one.
   */
  private void updateClusterMapAfterRetry(String clusterName, List<IpPort> clusterCredentials, int origSize) {
      // If size of the list after iterating through it is different
      // then some CLDBs were removed, so store the remaining list.
      if (clusterCredentials.size() != origSize) {
          // If there are no more CLDB entries for this cluster then remove the cluster name

          if (clusterCredentials.size() == 0) {
              LOG.warn("All CLDBs failed for cluster '{}', removing cluster from map", clusterName);
              clustersMap.remove(clusterName);
          }
          else {
            LOG.info("Updated cluster '{}' credentials: {} -> {} CLDBs",
                    clusterName, origSize, clusterCredentials.size());
            // Update the cache only if there are any remaining CLDBs.
            clustersMap.put(clusterName, clusterCredentials);
          }
      }
  }

  /**
   * IPUNSPEC marks an IpAddr with no usable address; IpAddr.isValid tests for it.
   */
  public enum IpFamily {
      IPUNSPEC,
      IPV4,
      IPV6,
  }

  /**
   * An IpAddr with one port; the protobuf constructors keep port 0 unless the message holds a port
   * that Util.isValidPort accepts.
   */
  public static class SocketAddr {
      private IpAddr ipAddr;
      private Integer port = 0;

      public SocketAddr() {
          ipAddr        = new IpAddr();
          port        = 0;
      }

      public SocketAddr(byte[] ipAddr) {
          this.ipAddr = new IpAddr(ipAddr);
          this.port     = 0;
      }


      /**
       * Prefers the hostIpAddr message over the integer host field; that message is read through
       * IpAddr.copyFrom(IpAddrMsg), which uses only its ipv6 bytes.
       */
      public SocketAddr(Common.IPAddress ia) {
          ipAddr        = new IpAddr();
          if(ia.hasHostIpAddr()) {
            ipAddr.copyFrom(ia.getHostIpAddr());
          } else {
            ipAddr.copyFrom(ia.getHost());
          }
          int port = ia.getPort();
          if (Util.isValidPort(port)) {
              this.port = port;
          }
      }

      /**
       * Takes only the first address, from hostIpAddrs if there are any, else from hosts; with
       * neither, the address stays unspecified and only an error is logged.
       */
      public SocketAddr(Common.IPPort ipPort) {
        ipAddr = new IpAddr();
        if(ipPort.getHostIpAddrsCount() > 0) {
          ipAddr.copyFrom(ipPort.getHostIpAddrsList().get(0));
        } else if(ipPort.getHostsCount() > 0) {
          ipAddr.copyFrom(ipPort.getHostsList().get(0));
        } else {
          LOG.error("Invalid IPPort");
        }
        int port = ipPort.getPort();
        if (Util.isValidPort(port)) {
          this.port = port;
        }
      }

      public SocketAddr(byte [] ipAddr, int port) {
          this.ipAddr = new IpAddr(ipAddr);
          this.port     = port;
      }

      /**
       * The text goes through InetAddress.getByName, so a host name may be resolved here; a
       * failure leaves the address unspecified.
       */
      public SocketAddr(String hostip, Integer port) {
          this.ipAddr        = new IpAddr(hostip);
          this.port        = port;
      }

      public SocketAddr(IpAddr ipAddr, Integer port) {
          this.ipAddr        = ipAddr;
          this.port        = port;
      }

      public   void setPort(Integer p) {
          this.port = p;
      }

      public Integer getPort() { 
          return port; 
      }
      public boolean isIpValid() {
          return ipAddr.isValid();
      }

      public boolean isPortValid() {
          return Util.isValidPort(port);
      }

      public void copyFrom(Common.IPAddress ia) {
          if (ia.hasHostIpAddr()) {
              ipAddr.copyFrom(ia.getHostIpAddr());
          } else {
              ipAddr.copyFrom(ia.getHost());
          }
          int port = ia.getPort();
          if (Util.isValidPort(port)) {
              this.port = port;
          }
      }

      public boolean isValid() {
          return (isIpValid() && isPortValid());
      }

      public IpAddr getIpAddr() {
          return ipAddr;
      }

      public void setIpAddr(IpAddr ipAddr) {
          this.ipAddr = ipAddr;
      }

      /**
       * IPv4 goes into the integer host field and IPv6 into hostIpAddr; an invalid address sets
       * neither. When no host name is set, getHostName may do a reverse lookup through
       * getCanonicalHostName and keep the result in the IpAddr.
       */
      public Common.IPAddress toIPAddress() {
          Common.IPAddress.Builder ipB = Common.IPAddress.newBuilder();
          if (isIpValid()) {
              if (ipAddr.hasIpv4()) {
                  ipB.setHost(ipAddr.toInt());
              } else {
                  ipB.setHostIpAddr(ipAddr.toIpAddrMsg());
              }
          }

          if(ipAddr.getHostName()!=null  && !ipAddr.getHostName().isEmpty()) {
            ipB.setHostname(ipAddr.getHostName());
          }
          if (isPortValid()) {
              ipB = ipB.setPort(port);
          }
          return ipB.build();
      }

      @Override
      public String toString() {
          if (ipAddr.isValid()) {
              if (ipAddr.hasIpv4()) {
                return ipAddr.toString() + ":" + port.toString();  
              }
              else {
                return "[" + ipAddr.toString() + "]:" + port.toString();  
              }
          } else {
              LOG.error("Invalid Ip Address {}", ipAddr.toString());
          }

          return "";
      }
  }


  /**
   * Wraps an InetAddress with its family and an optional host name. Only init sets the family,
   * from the InetAddress subclass, so any constructor or copy that fails to build an InetAddress
   * leaves the family IPUNSPEC and isValid false.
   */
  public static class IpAddr {
      private InetAddress inetAddr;
      private IpFamily ipFamily;
      private String hostName;

      public IpAddr() {
          this.inetAddr = null;
          this.ipFamily = IpFamily.IPUNSPEC;
          this.hostName = null;
      }

      public IpAddr(InetAddress iaAddr) {
          this.inetAddr = null;
          this.ipFamily = IpFamily.IPUNSPEC;
          this.hostName = null;
          init(iaAddr);
      }

      public IpAddr(String addr) {
          this.inetAddr = null;
          this.ipFamily = IpFamily.IPUNSPEC;
          this.hostName = null;

          if(addr != null && !addr.isEmpty()) {
              InetAddress iaAddr = getInetAddrObj(addr);
              init(iaAddr);
          }
      }

      public IpAddr(byte[] ipAddr) {
          this.inetAddr = null;
          this.ipFamily = IpFamily.IPUNSPEC;
          this.hostName = null;
          InetAddress iaAddr = getInetAddrObj(ipAddr);
          init(iaAddr);
      }

      /**
       * A null address leaves the object unchanged; this is how a failed parse keeps an IpAddr
       * invalid.
       */
      public void init(InetAddress iaAddr) {
          if (iaAddr != null) {
              if (iaAddr instanceof Inet4Address) {
                  setIpFamily(IpFamily.IPV4);
              } else if (iaAddr instanceof Inet6Address) {
                  setIpFamily(IpFamily.IPV6);
              } else {
                  setIpFamily(IpFamily.IPUNSPEC);
              }

              this.inetAddr = iaAddr;
          }
      }

      private void debugPrint() {
          StringJoiner strMessage = new StringJoiner(" ");

          if (isValid()) {
              strMessage.add (
                      String.format("IPv%d Address: %s", (hasIpv4()? 4: 6), toString()));
              strMessage.add(
                      String.format("Hostname: %s", hostName));
          } else {
              strMessage.add("Invalid IP Address");
          }
          LOG.info(strMessage.toString());
      }

      public void clear() {
          this.inetAddr = null;
          this.ipFamily = IpFamily.IPUNSPEC;
          this.hostName = null;
      }

      public void setHostName(String host) {
          hostName = host;
      }

      /**
       * Fills hostName lazily from getCanonicalHostName, which may do a reverse DNS lookup, and
       * keeps the result; an invalid address gives null and is tried again on the next call.
       */
      public String getHostName() {
          if (hostName == null) {
              hostName = (isValid())? inetAddr.getCanonicalHostName(): null; 
          }

          return hostName;
      }

      /**
       * InetAddress.getByName accepts literals and host names, resolving names through the system
       * resolver; any failure is logged and gives null.
       */
      private InetAddress getInetAddrObj(String addr) {
          InetAddress iaAddr = null;
          try {
            iaAddr = InetAddress.getByName(addr);
          } catch (Exception e) {
              LOG.error("FromString: Failed to create IpAddr object: " + e.getMessage());
              LOG.error(Util.exceptionToString(e));
          }
          return iaAddr;
      }

      /**
       * InetAddress.getByAddress accepts only 4 or 16 bytes; any other length is logged and gives
       * null.
       */
      private InetAddress getInetAddrObj(byte[] addr) {
          InetAddress iaAddr = null;
          try {
            iaAddr = InetAddress.getByAddress(addr);
          } catch (Exception e) {
              LOG.error("FromByteArray: Failed to create IpAddr object: " + e.getMessage());
              LOG.error(Util.exceptionToString(e));
          }
          return iaAddr;
      }

      public InetAddress getInetAddr() {
          return this.inetAddr;
      }

      /**
       * Copies all three fields, including an unset host name.
       */
      public void copyFrom(IpAddr ipAddr) {
          this.inetAddr   = ipAddr.inetAddr;
          this.ipFamily   = ipAddr.ipFamily;
          this.hostName   = ipAddr.hostName;
      }

      public void copyFrom(String hostip) {
          InetAddress iaAddr = getInetAddrObj(hostip);
          init(iaAddr);
      }

      /**
       * The host name is taken when present; the address comes from hostIpAddr if it is set, else
       * from the integer host field.
       */
      public void copyFrom(Common.IPAddress ia) {
          if(ia.hasHostname()) {
            setHostName(ia.getHostname());
          }

          if(ia.hasHostIpAddr()) {
            copyFrom(ia.getHostIpAddr());
          } else {
            copyFrom(ia.getHost());
          }
      }

      /**
       * Stricter than !isValid: a host name alone makes the object non-empty.
       */
      public boolean isEmpty() {
          return (inetAddr == null && hostName == null && ipFamily == IpFamily.IPUNSPEC);
      }

      /**
       * Hash and equals use only the InetAddress, so two IpAddr objects with the same address but
       * different host names are equal.
       */
      public int hashCode() {
          return inetAddr.hashCode();
      }
      /**
       * Converts the integer with Util.intToIp and parses the result as a string address.
       */
      public void copyFrom(Integer addr) {
          InetAddress iaAddr = getInetAddrObj(Util.intToIp(addr));
          init(iaAddr);
      }

      public void copyFrom(byte[] ipAddr) {   
          InetAddress iaAddr = getInetAddrObj(ipAddr);
          init(iaAddr);
      }

      /**
       * Only the ipv6 field's bytes are read; if they do not form a 4- or 16-byte address, the
       * object is left as it was.
       */
      public void copyFrom(Security.IpAddrMsg ia) {
        InetAddress iaAddr = getInetAddrObj(ia.getIpv6().getAddr().toByteArray());
        init(iaAddr);
      }

      /**
       * Needs at least one hostIpAddrs or hosts entry; with neither, get(0) throws.
       */
      public void copyFrom(Common.IPPort ipPort) {
        if(ipPort.getHostIpAddrsCount() > 0) {
          copyFrom(ipPort.getHostIpAddrsList().get(0));
        } else {
          copyFrom(ipPort.getHostsList().get(0));
        }
      }

      /**
       * IPv4 goes in as the toInt value and IPv6 as its 16 raw bytes; an invalid address gives
       * null.
       */
      public Security.IpAddrMsg toIpAddrMsg() {
        Security.IpAddrMsg.Builder ipAddrMsgBuilder = Security.IpAddrMsg.newBuilder(); 
        if(this.hasIpv4()) {
          Security.Ipv4AddrMsg.Builder ipv4AddrMsgBuilder = Security.Ipv4AddrMsg.newBuilder();
          ipv4AddrMsgBuilder.setAddr(toInt());
          ipAddrMsgBuilder.setIpv4(ipv4AddrMsgBuilder.build());
        } else if(hasIpv6()) {
          Security.Ipv6AddrMsg.Builder ipv6AddrMsgBuilder = Security.Ipv6AddrMsg.newBuilder();
          ipv6AddrMsgBuilder.setAddr(ByteString.copyFrom(toByteArray()));
          ipAddrMsgBuilder.setIpv6(ipv6AddrMsgBuilder.build());
        } else {
          LOG.error("Skipping invalid IP "+this.toString());
          return null;
        }
       return ipAddrMsgBuilder.build();
      }

      public Boolean hasIpv4() {
          return (getIpFamily() == IpFamily.IPV4);
      }

      public Boolean hasIpv6() {
          return (getIpFamily() == IpFamily.IPV6);
      }

      public Boolean isValid() {
          return (getIpFamily() != IpFamily.IPUNSPEC);
      }

      /**
       * IPv4 bytes come from toInt through Util.intToByteArray, IPv6 bytes straight from the
       * InetAddress; an invalid address gives an empty array, which init passes on as it is.
       */
      public byte[] toByteArray() {
          if (hasIpv4()) {
              return Util.intToByteArray(toInt());
          }

          if (hasIpv6()) {
              return inetAddr.getAddress();
          }

          return new byte[0];
      }

      public boolean equals(Object objAddr) {
          if (objAddr == this) {
              return true;
          }
          if (objAddr instanceof IpAddr) {
              IpAddr ipAddr = (IpAddr) objAddr;
              return this.getInetAddr().equals(ipAddr.getInetAddr());
          }
          return false;
      }

      public String toString() {
          return (isValid())? this.inetAddr.toString().split("/")[1]: null;
      }


      public IpFamily getIpFamily() {
          return this.ipFamily;
      }

      private void setIpFamily(IpFamily family) {
          this.ipFamily = family;
      }

      public Integer toInt() {
          Integer num = 0;
          if (hasIpv4()) {
              for (String part : this.toString().split("\\.")) {
                  num <<= 8;
                  num |= Integer.parseInt(part);
              }
          }
          return num;

      }

      /**
       * Same layout as SocketAddr.toIPAddress without a port, but it uses the stored hostName as
       * it is, so it never triggers a reverse lookup.
       */
      public Common.IPAddress toIPAddress() {
          Common.IPAddress.Builder ipB = Common.IPAddress.newBuilder();
          if (this.isValid()) {
              if (this.hasIpv4()) {
                  ipB.setHost(toInt());
              } else {
                  ipB.setHostIpAddr(toIpAddrMsg());
              }
          }
          if(this.hostName != null && !this.hostName.isEmpty()) {
            ipB.setHostname(this.hostName);
          }
          return ipB.build();
      }

      /**
       * Needs a valid address, since an invalid IpAddr holds a null InetAddress.
       */
      public Boolean isLoopBack() {
          return (this.inetAddr.isLoopbackAddress());
      }

      public Boolean isLinkLocal() {
          return (this.inetAddr.isLinkLocalAddress());
      }

      /**
       * Same format as SocketAddr.toString, but gives null instead of an empty string for an
       * invalid address.
       */
      public String getSockAddr(final int port) {
          String strSockAddr = null;

          if (isValid()) {
              if (hasIpv4()) {
                  strSockAddr = toString() + ":" + port;
              } else {
                  strSockAddr = "[" + toString() + "]:" + port;
              }   
          }

          return strSockAddr;
      }
  }

  /**
   * A group of CLDB addresses that share one port and are bound together by init. ips is the list
   * used for bindings and output; addIPOrHost also appends each address to originalAddr.
   */
  public static class IpPort {
      private List<IpAddr> ips;
      private List<IpAddr> originalAddr;
      private int port;

      public IpPort() {
          this.port = CLDB_PORT_DEFAULT;
          this.ips = new ArrayList<IpAddr>();
          this.originalAddr = new ArrayList<IpAddr>();
      }

      public IpPort(int port) {
          this.port = port;
          this.ips = new ArrayList<IpAddr>();
          this.originalAddr = new ArrayList<IpAddr>();
      }

      public IpPort(List<IpAddr> ipAddrList) {
          this.port = CLDB_PORT_DEFAULT;
          this.ips = ipAddrList;
          this.originalAddr = ipAddrList;
      }

      public IpPort(List<IpAddr> ipAddrList, int port) {
          this.port = port;
          this.ips = ipAddrList;
          this.originalAddr = ipAddrList;
      }

      
      /**
       * IPv4 addresses go into hosts as toInt values and IPv6 into hostIpAddrs, all with the
       * group's single port.
       */
      public Common.IPPort toIPPort() {
         Common.IPPort.Builder ipPortBuilder = Common.IPPort.newBuilder(); 
	 for(IpAddr ipAddr : ips) {
	   if(ipAddr.hasIpv4()) {
	     ipPortBuilder.addHosts(ipAddr.toInt()); 
	   } else if(ipAddr.hasIpv6()) {
   	     ipPortBuilder.addHostIpAddrs(ipAddr.toIpAddrMsg()); 
	   } else {
	     LOG.error("Skipping invalid IP "+ipAddr.toString());
	   }
	 }
         ipPortBuilder.setPort(port);
	 return ipPortBuilder.build();	 
      }
      
      /**
       * An invalid address is ignored, port included; a valid one also replaces the group's port,
       * so the last address added decides the port.
       */
      public void addIPOrHost(SocketAddr sockAddr) {
          IpAddr ipAddr = sockAddr.getIpAddr();
          if (ipAddr.isValid()) {
              this.ips.add (ipAddr);
              this.originalAddr.add(ipAddr);
              this.port = sockAddr.getPort();
          }
      }

      public void addIPOrHost(String host, int port) {
          IpAddr ipAddr = new IpAddr(host);

          if (ipAddr.isValid()) {
              this.ips.add (ipAddr);
              this.originalAddr.add(ipAddr);
              this.port = port;
          }
      }

      /**
       * Counts only valid addresses, since addIPOrHost never adds invalid ones.
       */
      public int getNumIPs() {
          return ips.size();
      }

      /**
       * The live list, passed straight to init for binding.
       */
      public List<IpAddr> getAddr() {
          return ips;
      }
      public List<IpAddr> getOriginalAddr() {
          return this.originalAddr;
      }

      public int getPort() {
          return this.port;
      }

      @Override
      public String toString() {
        String ipStr = "";
        for(IpAddr ip : ips) {
           ipStr = ipStr+ip.toString()+"-";
        }

        return "CLDB Ips: "+ipStr+", Port: "+this.port;

      }
  }
    /**
     * Returns one native binding per IpPort of the cluster, in list order, each made with the
     * server key and no source port. A missing or empty list reloads the file and the cluster
     * group first, and null comes back if the cluster is still absent. A group with no addresses
     * yields 0 in its slot; an RPC init failure throws.
     */
    public synchronized long[] getCldbBindings(String clusterName) throws CLDBRpcCommonUtilsException {

      List<IpPort> ipPorts = lookupInClusterMaps(clusterName);
      if(ipPorts==null || ipPorts.isEmpty()) {
        this.reloadClusterMap(null);
      } 
      // Read again from clustersMap because lookupInClusterMaps caches any list it builds there
      // and the reload may have replaced it.
      ipPorts = clustersMap.get(clusterName);
      if( ipPorts==null || ipPorts.isEmpty()) {
        LOG.error("Unable to get CLDB bindings for cluster "+clusterName);
	return null;
      }  else {    
        long [] cldbBindings = new long[ipPorts.size()];
        Iterator<IpPort> itr = ipPorts.iterator();
        IpPort ipPort;
        int index = 0;
        while(itr.hasNext()) {
      	  ipPort = itr.next();
	  cldbBindings[index++] = this.init(ipPort.getPort(), ipPort.getAddr(), clusterName, ServerKeyType.ServerKey, 0);
	}
        return cldbBindings;
      }
    }

    public Common.IPType getIPTypeForCluster(String clusterName) {
        return getIPTypeForCluster(clusterName, 0);
    }

    public Common.IPType getIPTypeForCluster(String clusterName, int srcPort) {
        /* The default cluster is always treated as internal only; for other clusters the
         * ip type is detected once with a container root lookup and cached in clusterIpTypes
         */
        if ((clusterName == null) || clusterName.equals(this.getDefaultClusterName())) {
            return Common.IPType.INTERNAL_ONLY;
        }

        // Cached answers include the EXTERNAL_ONLY stored when an earlier lookup got no response;
        // nothing here clears clusterIpTypes, so that result stays for the life of the process.
        Common.IPType clusterIpType = clusterIpTypes.get(clusterName);
        if (clusterIpType != null) {
            return clusterIpType;
        }

        ContainerRootLookupResponse resp = null;
        // Asks for the cluster root container together with its CLDB addresses; the response's
        // internal and external address lists are compared below.
        ContainerRootLookupRequest req = ContainerRootLookupRequest.newBuilder()
                                            .setRootPath("mapr.cluster.root")
                            .setWantCldbIps(true).build();
        byte[] data = null;
        
	ServerKeyType keyType = ServerKeyType.ServerKey;
	// Inside a server process the lookup uses the cluster key instead of the server key.
	if(partOfServer == true) {
          keyType = ServerKeyType.ClusterKey;
        }
 	LOG.error("Using Key type "+keyType);
        try {
            // Goes through the full sendRequest path; as a ContainerRootLookupProc call it is not
            // rewritten to carry an IP type, so this does not recurse.
            data = sendRequest(clusterName,
                    Common.MapRProgramId.CldbProgramId.getNumber(),
                    CLDBProg.ContainerRootLookupProc.getNumber(),
                            req, ContainerRootLookupResponse.class, keyType, srcPort);
        } catch (Exception e) {
            LOG.error("getIPTypeForCluster : Exception during container root lookup for " +
                        clusterName + " exception : " +  e.getMessage());
        }

        if (data == null) {
            LOG.error("getIPTypeForCluster : Could not get container root lookup response for " + clusterName);
            // No response from the cluster, treat and cache it as external only
            clusterIpTypes.put(clusterName, Common.IPType.EXTERNAL_ONLY);
            return Common.IPType.EXTERNAL_ONLY;
        }

        try {
          resp = ContainerRootLookupResponse.parseFrom(data);
        } catch (InvalidProtocolBufferException e) {
            LOG.error("getIPTypeForCluster : Could not parse container root lookup response for " + clusterName);
            // A parse failure returns EXTERNAL_ONLY without caching it, so the next call asks
            // again.
            return Common.IPType.EXTERNAL_ONLY;
        }

        boolean internalOnly = false;
        boolean externalOnly = false;

        // Every configured address becomes an "ip:port" string for the matching below.
        List<IpPort> configuredIps = clustersMap.get(clusterName);
        List<Integer> internalHostsGotten;
        int port;

        List<String> configuredHosts = new ArrayList<String>();

        for (IpPort ipPort : configuredIps) {
            List<IpAddr> ips = ipPort.getAddr();
            port = ipPort.getPort();
            for (IpAddr ip : ips) {
                configuredHosts.add(ip.toString() + ":" + port);
            }
        }

        LOG.debug("Configured host:port for cluster " + clusterName + " are " + configuredHosts);

        List<Common.IPPort> internalIpsGotten = resp.getIpPortsList();
        LOG.info("RootContainerLookup response to cluster " + clusterName +
                    " returned internal host:port as " + printIPPortList(internalIpsGotten));

        // Only the integer hosts lists of the response are compared, after conversion with
        // Util.intToIp; a single match in the internal list sets internalOnly.
        for (Common.IPPort internalIpPort : internalIpsGotten) {
            internalHostsGotten = internalIpPort.getHostsList();
            port = internalIpPort.getPort();
            for (Integer host : internalHostsGotten) {
                if (configuredHosts.contains(Util.intToIp(host) + ":" + port)) {
                    internalOnly = true;
                    break;
                }
            }
        }

        List<Common.IPPort> externalIpsGotten =  resp.getExternalIPPortsList();
        LOG.info("RootContainerLookup response to cluster " + clusterName +
                    " returned external host:port as " + printIPPortList(externalIpsGotten));

        for (Common.IPPort externalIpPort : externalIpsGotten) {
            List<Integer> externalHostsGotten = externalIpPort.getHostsList();
            port = externalIpPort.getPort();
            for (Integer host : externalHostsGotten) {
                if (configuredHosts.contains(Util.intToIp(host) + ":" + port)) {
                    externalOnly = true;
                    break;
                }
            }
        }

        // Matches in both lists give INTERNAL_EXTERNAL_BOTH, a match only in the external list
        // gives EXTERNAL_ONLY, and an internal-only match or no match at all gives INTERNAL_ONLY.
        // The result is cached for the cluster.
        Common.IPType ipType = Common.IPType.INTERNAL_ONLY;
        if (internalOnly && externalOnly) {
            ipType = Common.IPType.INTERNAL_EXTERNAL_BOTH;
        } else if (externalOnly) {
            ipType = Common.IPType.EXTERNAL_ONLY;
        }

        LOG.info("Detected cluster " + clusterName + " as " + ipType);
        clusterIpTypes.put(clusterName, ipType);
        return ipType;
    }

    /**
     * Prints hosts as raw integers rather than dotted text: one host 167772161 on port 7222 prints
     * as "[167772161:7222, ]".
     */
    private String printIPPortList(List<Common.IPPort> ipPorts) {
        StringBuilder sb = new StringBuilder();
        List<Integer> hostsGotten;
        int port;

        sb.append("[");
        for (Common.IPPort ipPort : ipPorts) {
            hostsGotten = ipPort.getHostsList();
            port = ipPort.getPort();
            for (Integer host : hostsGotten) {
                sb.append(host);
                sb.append(":");
                sb.append(port);
                sb.append(", ");
            }
        }

        sb.append("]");

        return sb.toString();
    }

    /**
     * Returns a copy of a CLDB request with ipType set, for the five procedures handled below;
     * other programs and procedures pass through unchanged. Each branch casts the request, so the
     * request must be the message type of its procedure.
     */
    private  MessageLite embedIpTypeInRequest(int programId, int procId, MessageLite request, Common.IPType ipType) {
        if(programId != Common.MapRProgramId.CldbProgramId.getNumber()) {
            // This is not a CLDB request..do not embed the iptype in request.
            return request;
        }

        MessageLite modifiedReq = request;

        if (procId == CLDBProg.ContainerLookupProc.getNumber()) {
            ContainerLookupRequest oldReq = (ContainerLookupRequest) request;
            modifiedReq = ContainerLookupRequest.newBuilder (oldReq)
                            .setIpType(ipType).build();
        } else if(procId == CLDBProg.ContainerOnFileServerFailProc.getNumber()) {
            ContainerOnFileServerFailRequest oldReq = (ContainerOnFileServerFailRequest) request;
            modifiedReq = ContainerOnFileServerFailRequest.newBuilder (oldReq)
                            .setIpType(ipType).build();
        } else if(procId == CLDBProg.VolumeLookupProc.getNumber()) {
            VolumeLookupRequest oldReq = (VolumeLookupRequest) request;
            modifiedReq = VolumeLookupRequest.newBuilder (oldReq)
                .setIpType(ipType).build();
        } else if(procId == CLDBProg.VolumeContainersMapProc.getNumber()) {
            VolumeContainersMapRequest oldReq = (VolumeContainersMapRequest) request;
            modifiedReq = VolumeContainersMapRequest.newBuilder (oldReq)
                .setIpType(ipType).build();
        } else if(procId == CLDBProg.SnapshotContainersMapProc.getNumber()) {
            SnapshotContainersMapRequest oldSCMReq = (SnapshotContainersMapRequest) request;
            modifiedReq = SnapshotContainersMapRequest.newBuilder (oldSCMReq)
                .setIpType(ipType).build();
        }

        return modifiedReq;
    }

    /**
     * Always includes RPC_CLIENT. Non-mfs connections add internal, external and no-merge (0x2B).
     * For mfs connections the default cluster gets internal only (0x9), and other clusters follow
     * getIPTypeForCluster: both gives 0xB, external only 0xA, anything else 0x9.
     */
    public int getFlagsForBinding(final String clusterName,
									final boolean isConnectionToMfs) {
		int flags = RPC_CLIENT;
		if(!isConnectionToMfs){
			/* connections not going to mfs use both internal and external
			 * ips without resolving the IP type with CLDB */
			flags |= RPC_INTERNAL | RPC_EXTERNAL | RPC_DISABLE_MERGE_IPS ;
			return flags;
		}
		if(clusterName.equals(this.defaultClusterName)) {
			flags |= RPC_INTERNAL;
			return flags;
		}
		// May send a container root lookup on the first call for a cluster; later calls use the
		// cached type.
		Common.IPType ipType = getIPTypeForCluster(clusterName);
		switch(ipType) {
		case INTERNAL_EXTERNAL_BOTH:
			flags|=RPC_INTERNAL | RPC_EXTERNAL;
			break;
		case EXTERNAL_ONLY:
			flags|=RPC_EXTERNAL;
			break;
		default:
			flags |=RPC_INTERNAL;
			break;
		}
		return flags;
	}



}

/*
 * Maps user and group names to numeric uids and gids, and back, by querying an identity server's
 * admin REST API, keeping each mapping in its own TTLCache. Each public lookup checks its cache
 * first. On a miss it posts a client-credentials request for a fresh access token, then sends
 * bearer-authorized GETs, reading uids from a user's "uid" attribute and gids from a group's
 * "gidNumber" attribute. The fetch helpers return "" on a non-200 status, which makes the later
 * JSON parse throw, so most failures end in the caller's catch with a sentinel return.
 */
package com.galvitor.security;

import com.galvitor.baseutils.utils.TTLCache;

import java.io.IOException;
import java.net.URLEncoder;
import java.security.KeyManagementException;
import java.security.NoSuchAlgorithmException;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.apache.http.HttpEntity;
import org.apache.http.client.entity.UrlEncodedFormEntity;
import org.apache.http.client.methods.CloseableHttpResponse;
import org.apache.http.client.methods.HttpGet;
import org.apache.http.client.methods.HttpPost;
import org.apache.http.impl.client.CloseableHttpClient;
import org.apache.http.impl.client.HttpClients;
import org.apache.http.message.BasicNameValuePair;
import org.apache.http.util.EntityUtils;
import org.json.JSONArray;
import org.json.JSONObject;
import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class KeyCloakUserGroupHelper {
    private static final Logger LOG =
            LoggerFactory.getLogger(KeyCloakUserGroupHelper.class);
    
    /**
     * The URL, realm and client credentials default to empty and are concatenated unchanged into
     * every request URL and the token form, so they must be set before the first lookup.
     */
    private String keyCloakUrl = "";
    private String keyCloakRealm = "";
    private String keyCloakClientId= "";
    private String keyCloakClientSecret = "";
    /**
     * Page size for fetchAllGroups; groups are requested 100 at a time through the first and max
     * query parameters.
     */
    private int PAGE_SIZE = 100;

    /**
     * Each cache is filled only by its own lookup. For example, getUserId fills usernameToUid but
     * never uidToUsername, so a reverse lookup makes its own server round trip on first use.
     */
    private TTLCache<String, Integer> usernameToUid;
    private TTLCache<Integer, String> uidToUsername;
    /**
     * getGroups stores only non-empty lists here, so a user with no resolvable groups is queried
     * again on every call.
     */
    private TTLCache<String, List<Integer>> usernameToGids;
    /**
     * Filled in bulk by fetchAllGroups, with one entry per group whose gidNumber could be read.
     */
    private TTLCache<Integer, String> gidToGroupname;
    private TTLCache<String, Integer> groupnameToGid;

    /**
     * Volatile so that the double-checked locking in getInstance publishes a fully built instance
     * to other threads.
     */
    private static volatile KeyCloakUserGroupHelper instance;
    /**
     * Creates the shared instance on the first call only. The expiry passed on later calls is
     * ignored, so the first caller fixes the cache lifetime for every user of getInstance.
     */
    public static KeyCloakUserGroupHelper getInstance(int expiry) {
        if (instance == null) {
            synchronized (KeyCloakUserGroupHelper.class) {
                if (instance == null) {
                    instance = new KeyCloakUserGroupHelper(expiry);
                }
            }
        }
        return instance;
    }

    /**
     * Builds all five caches with the same expiry, passed as is to TTLCache.
     */
    public KeyCloakUserGroupHelper(int expiry) {
        this.usernameToUid = new TTLCache<>(expiry);
        this.uidToUsername = new TTLCache<>(expiry);
        this.usernameToGids = new TTLCache<>(expiry);
        this.gidToGroupname = new TTLCache<>(expiry);
        this.groupnameToGid = new TTLCache<>(expiry);
    }
    
    public KeyCloakUserGroupHelper() {
    }

    /**
     * When getUrlAndRealm does not yield two parts, the URL and realm keep their previous values.
     */
    public void setKeyCloakUrlandRealm(String endPoint) {
        String[] split = getUrlAndRealm(endPoint, "/");
        if (split.length == 2) {
            this.keyCloakUrl = split[0];
            this.keyCloakRealm = split[1];
        }
    }
    
    public void setkeyCloakUrl(String url) {
        this.keyCloakUrl = url;
    }

    public String getkeyCloakUrl() {
        return this.keyCloakUrl;
    }

    public void setkeyCloakRealm(String realm) {
        this.keyCloakRealm = realm;
    }

    public String getkeyCloakRealm() {
        return this.keyCloakRealm;
    }

    public void setkeyCloakClientId(String clientId) {
        this.keyCloakClientId = clientId;
    }

    public String getkeyCloakClientId() {
        return this.keyCloakClientId;
    }

    public void setkeyCloakClientSecret(String clientSecret) {
        this.keyCloakClientSecret = clientSecret;
    }

    public String getkeyCloakClientSecret() {
        return this.keyCloakClientSecret;
    }

    /**
     * With fewer than two slashes in endPoint, the URL and realm stay empty, while the client id
     * and secret are still set.
     */
    public KeyCloakUserGroupHelper(String endPoint, String clientId, String clientSecret) {
        String[] split = getUrlAndRealm(endPoint, "/");

        if (split.length == 2 ) {
            this.keyCloakUrl = split[0];
            this.keyCloakRealm = split[1];
        }

        this.keyCloakClientId = clientId;
        this.keyCloakClientSecret = clientSecret;
    }

    public String[] getUrlAndRealm(String endPoint, String delimiter) {
        int lastDelimiterIndex = endPoint.lastIndexOf(delimiter);
        int secondToLastDelimiterIndex = -1;

        if (lastDelimiterIndex != -1) {
            // Searching from just before the last match finds the previous delimiter; if the last
            // match is at index 0, the search starts at -1 and finds nothing.
            secondToLastDelimiterIndex = endPoint.lastIndexOf(delimiter, lastDelimiterIndex - 1);
        }

        if (secondToLastDelimiterIndex == -1 ) {
            return new String[] { endPoint }; // Don't split if there aren't two substrings
        }

        return new String[] {
                endPoint.substring(0, secondToLastDelimiterIndex),
                endPoint.substring(lastDelimiterIndex + delimiter.length())
        };
    }
    
    /**
     * Searches users with q=username:<name>, takes the first user in the result and parses the
     * first value of its "uid" attribute. Any failure returns -2 and caches nothing, whether it is
     * no match, a non-200 reply or a non-numeric uid.
     */
    public int getUserId(String username) {  
        Integer cachedUid = usernameToUid.get(username);
        if (cachedUid != null) {
            LOG.debug("Found entry in usernameToUid cache");
            LOG.debug("UID is :"+cachedUid);
            return cachedUid;
        }

        try {
            LOG.debug("User name is {}, Other variables are url {}, realm {}, clientid {}",
                    username, keyCloakUrl, keyCloakRealm, keyCloakClientId);
            String token = fetchTokenFromKeycloak();
            LOG.debug("Fetched token from keycloak");
            String response = fetchUsingQuery("username",username,token);
            // extract uid 
            String uid = getAttr(response, "uid");
            LOG.debug("UID is :"+uid);
            int uidInt = Integer.valueOf(uid);
            usernameToUid.put(username, uidInt);
            return uidInt;

        } catch (Exception e) {
            LOG.error("User not found with username {} "+ e.getMessage(),
                    username);
            return -2;
        }
    }

    // returns all groups the user is part of; a group whose gid lookup fails is left out.
    public int[] getGroups(String username) {
        List<Integer> cachedGids = usernameToGids.get(username);
        if (cachedGids != null) {
            LOG.debug("Found entry in usernameToGids cache");
            int[] allGids = cachedGids.stream().mapToInt(Integer::intValue).toArray();
            LOG.debug("Gids are :"+Arrays.toString(allGids));
            return allGids;
        }
   
        // Two ids are needed. The user search gives the server's own user "id", which the groups
        // endpoint takes. Each group name found there is then resolved through getGroupId, costing
        // a token and two requests unless groupnameToGid already holds it.
        try {
            String token = fetchTokenFromKeycloak();
            LOG.debug("Fetched token from keycloak");
            String response = fetchUsingQuery("username",username,token);
            // extract User id from user and query groups using that id.
            String keyid = getValue(response, "id");
            response = fetchGroupsUsingKeyCloakUid(keyid, token);                                
            // extract all gids
            List<Integer> gids = extractKeyCloakGid(response);
            // put in cache
            if (gids.size() > 0 ) {
                usernameToGids.put(username, gids);
            }
            int[] allGids = gids.stream().mapToInt(Integer::intValue).toArray();
            LOG.debug("Gids are :"+Arrays.toString(allGids));
            return allGids;

        } catch (Exception e) {
            LOG.error("Groups not found for username "+username+" Got exception: "+e.getMessage());
        }
        // Reached when any step throws; a null from extractKeyCloakGid also ends here through the
        // size() call, so callers must handle null.
        return null;

    }

    /**
     * Parses JSON array text whose elements are digit strings; for example ["10","20"] gives {10,
     * 20}, and a non-numeric element throws NumberFormatException.
     */
    public static int[] convertStringToIntArray(String jsonString) {
        JSONArray jsonArray = new JSONArray(jsonString);
        int[] intArray = new int[jsonArray.length()];

        for (int i = 0; i < jsonArray.length(); i++) {
            intArray[i] = Integer.parseInt(jsonArray.getString(i));
        }

        return intArray;
    }
        
    
    /**
     * Searches groups by name, takes the first hit's internal id, fetches that group and parses
     * its first gidNumber value. Returns -1 on any failure, which extractKeyCloakGid uses to leave
     * the group out; failures are not cached.
     */
    public int getGroupId(String groupname) {
        // Check the cache first
        Integer cachedGid = groupnameToGid.get(groupname);
        if (cachedGid != null) {
            LOG.debug("Found entry in groupnameToGid cache");
            LOG.debug("GID is :"+cachedGid);
            return cachedGid;
        }

        try {
            String token = fetchTokenFromKeycloak();
            String response = fetchGroupUsingQuery(groupname, token);                
            String id = getValue(response, "id");                
            // Search using id and extract gid
            response = fetchGroupUsingId(id, token);  
            String gid = getAttrFromObject(response, "gidNumber");   
            Integer gidInt = Integer.valueOf(gid);         
            groupnameToGid.put(groupname, gidInt);
            LOG.debug("GID is :"+gidInt);
            return gidInt;
        } catch (Exception e) {
            LOG.error("Group Not found with groupname: "+groupname+"Got Exception: " + e.getMessage());

        }  
        return -1;
    }

    /**
     * Searches users with q=uid:<uid> and reads the first user's username. An empty name is
     * returned but not cached, and any failure returns "".
     */
    public String getUsername(int uid) { 
        // Check the cache first
        String cachedUsername = uidToUsername.get(uid);
        if (cachedUsername != null) {
            LOG.debug("Found entry in uidToUsername cache");
            LOG.debug("Username is :"+cachedUsername);
            return cachedUsername;
        }

        try {
            String token = fetchTokenFromKeycloak();
            String response =fetchUsingQuery("uid",String.valueOf(uid),token);
            String username = getValue(response,"username");
            if (username.length() > 0) {
                uidToUsername.put(uid,username);
            }
            
            LOG.debug("Username is :"+username);
            return username;
        } catch (Exception e) {
            LOG.error("User Not found with uid "+uid+" Got Exception:" + e.getMessage());
        }
        return "";
    }

    public String getGroupname(int gid) { 
        // Check the cache first
        String cachedGroupname = gidToGroupname.get(gid);
        if (cachedGroupname != null) {
            LOG.debug("Found entry in gidToGroupname cache");
            LOG.debug("Groupname is :"+cachedGroupname);
            return cachedGroupname;
        }

        // On a miss it loads every group into gidToGroupname instead of searching for one, so a
        // single call also caches the names of all other readable gids. A gid still absent
        // afterwards yields "".
        try {
            String token = fetchTokenFromKeycloak();
            // Fetch all groups and cache them
            fetchAllGroups(token);
            // Retrieve the groupname for the requested gid from the cache
            String groupName = gidToGroupname.getOrDefault(gid, "");
            if (groupName.length() > 0)
                gidToGroupname.put(gid, groupName);
            return groupName;
        } catch (Exception e) {
            LOG.error(String.format("Group Not found with gid %d Got Exception:", gid) + e.getMessage());
        }
        return "";
    }

    // paginated fetching of all groups
    private void fetchAllGroups(String token) throws Exception {
        CloseableHttpClient client = HttpClients.createDefault();
        int firstResult = 0;

        try (client) {
            while (true) {
                String url = String.format(keyCloakUrl+"/admin/realms/"+keyCloakRealm+"/groups?first="+firstResult+
                                            "&max="+PAGE_SIZE);
                HttpGet get = new HttpGet(url);
                get.setHeader("Authorization", "Bearer "+token);
            
                try (CloseableHttpResponse response = client.execute(get)) {
                    LOG.debug("Response Code "+response.getStatusLine().getStatusCode()+"URL"+url);
                    if (response.getStatusLine().getStatusCode() != 200) {
                        break;
                    }

                    HttpEntity entity = response.getEntity();
                    String responseString = EntityUtils.toString(entity, "UTF-8");
                    JSONArray groups = new JSONArray(responseString);

                    if (groups.length() == 0) {
                        break; // No more groups to process
                    }
                    processGroups(groups, token);
                }
                // Advances by PAGE_SIZE rather than by the count received, so a short last page is
                // followed by one more, empty request.
                firstResult += PAGE_SIZE;
            }
        }
    }

    /**
     * An exception on one group skips only that group.
     */
    private void processGroups(JSONArray groups, String token) {
        // Each group costs one extra request, because gidNumber is read from the per-group fetch
        // and only id and name come from the list entry.
        for (int i = 0; i < groups.length(); i++) {
            try {
                JSONObject jsonObject = groups.getJSONObject(i);
                String id = jsonObject.getString("id");
                String groupName = jsonObject.getString("name");

                // Fetch the group information using its id to get its gidNumber
                String response = fetchGroupUsingId(id, token);
                String gid = getAttrFromObject(response, "gidNumber");
                gidToGroupname.put(Integer.valueOf(gid), groupName);
            } catch (Exception e) {
                LOG.error("Exception while queryin groups "+e.getMessage());
            }
        }
    }

    public String[] getGroupInfo(String groupName) {
        return new String[] {"aa", "bb"};
    }
            
    /**
     * Reads key from the first element of a JSON array. An empty array, the "" from a failed fetch
     * or a missing key each throw JSONException to the caller.
     */
    private String getValue(String response, String key ) {
        // Parse the JSON response
        JSONArray jsonArray = new JSONArray(response);
        JSONObject jsonObject = jsonArray.getJSONObject(0);

        // Extract the value for the key
        return jsonObject.getString(key);
    }

    /**
     * Attribute values are arrays of strings and only the first is used; a first element of
     * {"attributes":{"uid":["1001","7"]}} yields "1001".
     */
    private String getAttr(String response, String attr ) {
        // Parse the JSON response
        JSONArray jsonArray = new JSONArray(response);
        JSONObject jsonObject = jsonArray.getJSONObject(0);
        // Extract the attributes object
        JSONObject attributes = jsonObject.getJSONObject("attributes");
        // Extract the first value of the attribute
        return attributes.getJSONArray(attr).getString(0);
    }

    // extract gid from groups information of the given user
    private List<Integer> extractKeyCloakGid( String response) {
        // Returns null rather than a partial list when parsing fails. Each name goes through
        // getGroupId, so names already in groupnameToGid need no request.
        try {
            List<Integer>  gids = new ArrayList<Integer>();
            JSONArray groups = new JSONArray(response);           
            for (int i = 0; i < groups.length(); i++) {
                JSONObject jsonObject = groups.getJSONObject(i);
                String groupName = jsonObject.getString("name");
                int gid = getGroupId(groupName);
                if (gid != -1) {
                    gids.add(gid);
                }
            } 
            return gids;
        } catch (Exception e) {
            LOG.error("Exception while queryin groups "+e.getMessage());
        }
        return null;
    }

    /**
     * Same extraction as getAttr, but for a single JSON object, the shape that fetchGroupUsingId
     * returns.
     */
    private String getAttrFromObject(String response, String attr) {
        // Parse the JSON response
        JSONObject jsonObject = new JSONObject(response);
        // Extract the attributes object
        JSONObject attributes = jsonObject.getJSONObject("attributes");
        // Extract the first value of the attribute
        String val = attributes.getJSONArray(attr).getString(0);

        LOG.debug(val);
        return val;
    }

    /**
     * Returns the whole attribute array as JSON text, such as ["10","20"], the form that
     * convertStringToIntArray parses.
     */
    private String getAttrList(String response, String attr ) {
        // Parse the JSON response
        JSONArray jsonArray = new JSONArray(response);
        JSONObject jsonObject = jsonArray.getJSONObject(0);
        // Extract the attributes object
        JSONObject attributes = jsonObject.getJSONObject("attributes");
        return attributes.getJSONArray(attr).toString();
    }

    /**
     * Performs an OAuth 2.0 client-credentials grant against the realm's token endpoint and
     * returns access_token. A non-200 reply gives "", and later requests then send "Bearer " with
     * no token. A new client and token are made on every cache miss.
     */
    private String fetchTokenFromKeycloak() throws IOException, NoSuchAlgorithmException, KeyManagementException {
        CloseableHttpClient client = HttpClients.createDefault();     
        String url = keyCloakUrl+"/realms/"+keyCloakRealm+"/protocol/openid-connect/token";

        HttpPost post = new HttpPost(url);
        
        // Add the client_credentials grant type, client_id, and client_secret parameters to the post request
        List<BasicNameValuePair> params = new ArrayList<>();
        params.add(new BasicNameValuePair("grant_type", "client_credentials"));
        params.add(new BasicNameValuePair("client_id", keyCloakClientId));
        params.add(new BasicNameValuePair("client_secret", keyCloakClientSecret));
        post.setEntity(new UrlEncodedFormEntity(params));

        try (client; CloseableHttpResponse response = client.execute(post)) {
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                String responseString = EntityUtils.toString(entity, "UTF-8");
                JSONObject json = new JSONObject(responseString);
                return json.getString("access_token");
             }
        }
        return "";
    }

    /**
     * Returns the raw JSON array of the user's groups, or "" on a non-200 status; id is the
     * server's internal user id, not the numeric uid.
     */
    private String fetchGroupsUsingKeyCloakUid(String id, String token) 
                       throws IOException, NoSuchAlgorithmException, KeyManagementException {
        CloseableHttpClient client = HttpClients.createDefault();      
        String url = String.format(keyCloakUrl+"/admin/realms/"+keyCloakRealm+"/users/%s/groups", id);
        HttpGet get = new HttpGet(url);
        get.setHeader("Authorization", "Bearer "+token);
        try (client; CloseableHttpResponse response = client.execute(get)) {
            LOG.debug("Response Code "+response.getStatusLine().getStatusCode()+"URL"+url);
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                String responseString = EntityUtils.toString(entity, "UTF-8");
                return responseString;
             }
        }
        return "";
    }

    /**
     * Builds a user search of the form q=<query>:<value>, URL-encoding only the value, so username
     * "a b" becomes q=username:a+b. Returns the raw JSON array, or "" on a non-200 status.
     */
    private String fetchUsingQuery(String query, String val,String token) 
                         throws IOException, NoSuchAlgorithmException, KeyManagementException {
        CloseableHttpClient client = HttpClients.createDefault();      
        String url = String.format(keyCloakUrl+"/admin/realms/"+keyCloakRealm+"/users?q=%s:%s",
                query, URLEncoder.encode(String.valueOf(val), "UTF-8"));
        HttpGet get = new HttpGet(url);
        get.setHeader("Authorization", "Bearer "+token);
        try (client; CloseableHttpResponse response = client.execute(get)) {
            LOG.debug("Response Code "+response.getStatusLine().getStatusCode()+"URL"+url);
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                String responseString = EntityUtils.toString(entity, "UTF-8");
                return responseString;
             }
        }
        return "";
    }

    /**
     * Returns the raw JSON of a group search for the encoded name, or "" on a non-200 status.
     */
    private String fetchGroupUsingQuery(String groupname, String token) 
                         throws IOException, NoSuchAlgorithmException, KeyManagementException {
        CloseableHttpClient client = HttpClients.createDefault();      
        String url = String.format(keyCloakUrl+"/admin/realms/"+keyCloakRealm+"/groups?search=%s",
                URLEncoder.encode(String.valueOf(groupname), "UTF-8"));
        HttpGet get = new HttpGet(url);
        get.setHeader("Authorization", "Bearer "+token);
        try (client; CloseableHttpResponse response = client.execute(get)) {
            LOG.debug("Response Code "+response.getStatusLine().getStatusCode()+"URL"+url);
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                String responseString = EntityUtils.toString(entity, "UTF-8");
                return responseString;
             }
        }
        return "";
    }

    /**
     * Returns one group as a JSON object, or "" on a non-200 status; both getGroupId and
     * processGroups read gidNumber from it.
     */
    private String fetchGroupUsingId(String id, String token) 
                         throws IOException, NoSuchAlgorithmException, KeyManagementException {
        CloseableHttpClient client = HttpClients.createDefault();      
        String url = String.format(keyCloakUrl+"/admin/realms/"+keyCloakRealm+"/groups/%s", id);
        HttpGet get = new HttpGet(url);
        get.setHeader("Authorization", "Bearer "+token);
        try (client; CloseableHttpResponse response = client.execute(get)) {
            LOG.debug("Response Code "+response.getStatusLine().getStatusCode()+"URL"+url);
            if (response.getStatusLine().getStatusCode() == 200) {
                HttpEntity entity = response.getEntity();
                String responseString = EntityUtils.toString(entity, "UTF-8");
                return responseString;
             }
        }
        return "";
    }

}

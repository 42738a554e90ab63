/*
 * Request describing a ticket to generate: an existing ticket-and-key string, optional lifetime
 * and renewal periods in seconds, a target user name, a TicketType, and optional lists of IP
 * addresses, user ids and group ids. It goes over the wire as JSON with a leading "class" tag
 * naming this type, and the tag is checked when it is read back. Every field, including the lists
 * and the enum, is written through the shared mapper.
 */
package com.galvitor.login.common;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;
import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils;

import java.io.IOException;
import java.util.List;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenTicketTypeRequest {
    private final static Logger LOG = LoggerFactory.getLogger(GenTicketTypeRequest.class);
    /**
     * The mapper writes these constants by name, so renaming or removing one breaks JSON that
     * carries the old name.
     */
    public enum TicketType {
        SERVICE,
        CROSSCLUSTER,
        SERVICEWITHIMPERSONATION,
        DEFAULT,
        TENANT,
        SERVICEWITHIMPERSONATIONANDTICKET
    }
    private String ticketAndKeyString;
    /**
     * Boxed Longs let an unset duration stay null and be written as null rather than as 0.
     */
    private Long ticketDurInSecs;
    private Long ticketRenewInSecs;
    private String targetUserName;
    private TicketType ticketType;
    /**
     * The setters for these lists store the given list as is and the getters return it, with no
     * copy; null means none given.
     */
    private List<CLDBRpcCommonUtils.IpAddr> ips;
    private List<Integer> uids;
    private List<Integer> gids;

    private static final ObjectMapper mapper = new ObjectMapper().configure(
        DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false
    ).setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    public String getTicketAndKeyString() {
        return ticketAndKeyString;
    }

    public void setTicketAndKeyString(String ticketAndKeyString) {
        this.ticketAndKeyString = ticketAndKeyString;
    }

    public Long getTicketDurInSecs() {
        return ticketDurInSecs;
    }

    public void setTicketDurInSecs(Long ticketDurInSecs) {
        this.ticketDurInSecs = ticketDurInSecs;
    }

    public Long getTicketRenewInSecs() {
        return ticketRenewInSecs;
    }

    public void setTicketRenewInSecs(Long ticketRenewInSecs) {
        this.ticketRenewInSecs = ticketRenewInSecs;
    }

    public String getTargetUserName() {
        return targetUserName;
    }

    public void setTargetUserName(String targetUserName) {
        this.targetUserName = targetUserName;
    }

    public TicketType getTicketType() {
        return ticketType;
    }

    public void setTicketType(TicketType ticketType) {
        this.ticketType = ticketType;
    }

    public List<CLDBRpcCommonUtils.IpAddr> getIps() {
        return ips;
    }

    public void setIps(List<CLDBRpcCommonUtils.IpAddr> ips) {
        this.ips = ips;
    }

    public List<Integer> getUids() {
        return uids;
    }

    public void setUids(List<Integer> uids) {
        this.uids = uids;
    }

    public List<Integer> getGids() {
        return gids;
    }

    public void setGids(List<Integer> gids) {
        this.gids = gids;
    }

    public String toString() {
        // Only the ticket string is printed; type, durations, target user and id lists do not
        // appear.
        return "ticketAndKeyString: " + (ticketAndKeyString == null ? "null" : ticketAndKeyString);
    }

    public static String toJSON(final GenTicketTypeRequest req) throws JsonProcessingException {
        String s = mapper.writeValueAsString(req);
        // Same splice as the other requests: for example
        // {"ticketAndKeyString":"t","ticketDurInSecs":60,...} becomes
        // {"class":"com.galvitor.login.common.GenTicketTypeRequest","ticketAndKeyString":"t","ticketDurInSecs":60,...}.
        return "{\"class\":\"" + GenTicketTypeRequest.class.getName() + "\"," + s.substring(1, s.length() - 1) + "}";
    }

    public static GenTicketTypeRequest fromJSON(final String json) throws IOException {
        final JsonNode node = mapper.readValue(json, JsonNode.class);
        final JsonNode classNode = node.get("class");
        // A missing tag is accepted; only a tag naming another class is refused.
        if (classNode != null) {
            // If the JSON just contains some fields of the request object
            // and not the class name, assume that this is the request expected.
            final String className = classNode.asText();
            if (!className.equals(GenTicketTypeRequest.class.getName())) {
                LOG.debug("Error: Invalid class " + className + ", cannot be cast to " +
                    GenTicketTypeRequest.class.getName());
                // A refused tag gives a request with every field null, including ticketType and
                // the lists.
                return new GenTicketTypeRequest();
            }
        }
        return mapper.readValue(json, GenTicketTypeRequest.class);
    }
}

/*
 * Request carrying one ticket-and-key string, sent as JSON behind a "class" tag that names this
 * type. fromJSON binds the JSON when the tag is missing or matches. It uses the same tagging
 * scheme as the other message classes in this package, each with its own mapper configured the
 * same way.
 */
package com.galvitor.login.common;

import com.fasterxml.jackson.annotation.JsonAutoDetect;
import com.fasterxml.jackson.annotation.PropertyAccessor;
import com.fasterxml.jackson.core.JsonProcessingException;
import com.fasterxml.jackson.databind.DeserializationFeature;
import com.fasterxml.jackson.databind.JsonNode;
import com.fasterxml.jackson.databind.ObjectMapper;

import java.io.IOException;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;

public class GenRemoteTicketRequest {
    private final static Logger LOG = LoggerFactory.getLogger(GenRemoteTicketRequest.class);
    private String ticketAndKeyString;

    private static final ObjectMapper mapper = new ObjectMapper().configure(
        DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false
    ).setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    public String getTicketAndKeyString() {
        return ticketAndKeyString;
    }

    public void setTicketAndKeyString(String ticketAndKeyString) {
        this.ticketAndKeyString = ticketAndKeyString;
    }

    public String toString() {
        return "ticketAndKeyString: " + (ticketAndKeyString == null ? "null" : ticketAndKeyString);
    }

    public static String toJSON(final GenRemoteTicketRequest req) throws JsonProcessingException {
        String s = mapper.writeValueAsString(req);
        // The mapper output {"ticketAndKeyString":null} loses its braces and becomes
        // {"class":"com.galvitor.login.common.GenRemoteTicketRequest","ticketAndKeyString":null}.
        return "{\"class\":\"" + GenRemoteTicketRequest.class.getName() + "\"," + s.substring(1, s.length() - 1) + "}";
    }

    public static GenRemoteTicketRequest fromJSON(final String json) throws IOException {
        final JsonNode node = mapper.readValue(json, JsonNode.class);
        final JsonNode classNode = node.get("class");
        // Untagged JSON falls through and is bound directly; only a present but different tag is
        // rejected.
        if (classNode != null) {
            // If the JSON just contains some fields of the request object
            // and not the class name, assume that this is the request expected.
            final String className = classNode.asText();
            if (!className.equals(GenRemoteTicketRequest.class.getName())) {
                LOG.debug("Error: Invalid class " + className + ", cannot be cast to " +
                    GenRemoteTicketRequest.class.getName());
                // Rejection returns a request whose ticketAndKeyString is null, so callers must
                // check that field rather than catch an exception.
                return new GenRemoteTicketRequest();
            }
        }
        return mapper.readValue(json, GenRemoteTicketRequest.class);
    }
}

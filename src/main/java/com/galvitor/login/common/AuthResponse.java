/*
 * Holds the result of an authentication call: a numeric status, an error text, a ticket-and-key
 * string and two token strings. toJSON writes every instance field and puts a "class" tag naming
 * this type in front of them. fromJSON checks that tag before it binds the fields.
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

public class AuthResponse {
    private final static Logger LOG = LoggerFactory.getLogger(AuthResponse.class);
    private int status = 0;
    private String error;

    private String ticketAndKeyString;

    private String token;

    /**
     * Field visibility ANY lets private fields be written and read without annotations. Ignoring
     * unknown properties lets fromJSON bind JSON that still carries the "class" tag.
     */
    private static final ObjectMapper mapper = new ObjectMapper().configure(
        DeserializationFeature.FAIL_ON_UNKNOWN_PROPERTIES, false
    ).setVisibility(PropertyAccessor.FIELD, JsonAutoDetect.Visibility.ANY);

    private String accessToken;

    public int getStatus() {
        return status;
    }

    public void setStatus(int status) {
        this.status = status;
    }

    public String getAccessToken() {
        return accessToken;
    }

    public void setAccessToken(String accessToken) {
        this.accessToken = accessToken;
    }

    public String getError() {
        return error;
    }

    public void setError(String error) {
        this.error = error;
    }

    public String getTicketAndKeyString() {
        return ticketAndKeyString;
    }

    public void setTicketAndKeyString(String ticketAndKeyString) {
        this.ticketAndKeyString = ticketAndKeyString;
    }

    public String getToken() {
        return token;
    }

    public void setToken(String token) {
        this.token = token;
    }

    /**
     * Only status, error and the ticket string are printed; token and accessToken are left out.
     */
    public String toString() {
        return "status: " + status + ", "
                + "error: " + error + ", "
                + "ticketAndKeyString: " + (ticketAndKeyString == null ? "null" : ticketAndKeyString);
    }

    public static String toJSON(final AuthResponse resp) throws JsonProcessingException {
        String s = mapper.writeValueAsString(resp);
        // Drops the outer braces of the mapper output and splices the fields in after the tag, so
        // {"status":0,...} becomes
        // {"class":"com.galvitor.login.common.AuthResponse","status":0,...}. This needs a
        // non-empty object, and null fields are written too.
        return "{\"class\":\"" + AuthResponse.class.getName() + "\"," + s.substring(1, s.length() - 1) + "}";
    }

    public static AuthResponse fromJSON(final String json) throws IOException {
        // The first parse only reads the tag, and the string is parsed again below to bind the
        // fields; malformed JSON throws IOException here.
        final JsonNode node = mapper.readValue(json, JsonNode.class);
        final JsonNode classNode = node.get("class");
        if (classNode != null) {
            // If the JSON just contains some fields of the response object
            // and not the class name, assume that this is the response expected.
            final String className = classNode.asText();
            if (!className.equals(AuthResponse.class.getName())) {
                LOG.debug("Error: Invalid class " + className + ", cannot be cast to " +
                    AuthResponse.class.getName());
                // A different tag returns an empty response with status 0 and null strings instead
                // of throwing, so only the debug log records the cause.
                return new AuthResponse();
            }
        }
        return mapper.readValue(json, AuthResponse.class);
    }
}

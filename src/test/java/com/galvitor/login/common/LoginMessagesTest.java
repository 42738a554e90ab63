/*
 * Round-trips each login message through its static toJSON and fromJSON and checks that every
 * field set comes back equal. It then feeds hand-written JSON to fromJSON. Objects that carry a
 * "class" member, as FOREIGN does, must leave the named field null. Plain objects fill just the
 * fields they name and leave the rest unset.
 */
package com.galvitor.login.common;

import static org.junit.jupiter.api.Assertions.assertEquals;
import static org.junit.jupiter.api.Assertions.assertNull;

import com.galvitor.baseutils.cldbutils.CLDBRpcCommonUtils.IpAddr;

import java.util.List;

import org.junit.jupiter.api.Test;

class LoginMessagesTest {

  /**
   * A JSON object whose "class" member names java.lang.String next to a ticket field; every test
   * expects fromJSON on it to give null for that field rather than "t".
   */
  private static final String FOREIGN = "{\"class\":\"java.lang.String\",\"ticketAndKeyString\":\"t\"}";

  @Test
  void authResponse() throws Exception {
    AuthResponse resp = new AuthResponse();
    resp.setStatus(13);
    resp.setError("denied");
    resp.setTicketAndKeyString("tk");
    resp.setToken("tok");
    resp.setAccessToken("acc");
    // Only the JSON text links the two objects, so equal getters prove that toJSON writes and
    // fromJSON reads each of the five fields.
    AuthResponse back = AuthResponse.fromJSON(AuthResponse.toJSON(resp));
    assertEquals(List.of(13, "denied", "tk", "tok", "acc"), List.of(back.getStatus(),
        back.getError(), back.getTicketAndKeyString(), back.getToken(), back.getAccessToken()));

    // Renaming the key turns FOREIGN into {"class":"java.lang.String","error":"t"}, and even then
    // getError must stay null.
    assertNull(AuthResponse.fromJSON(FOREIGN.replace("ticketAndKeyString", "error")).getError());
    // Without a "class" member a partial object is accepted: error comes back as "e" though the
    // other fields are absent.
    assertEquals("e", AuthResponse.fromJSON("{\"status\":2,\"error\":\"e\"}").getError());
  }

  @Test
  void genRemoteTicketRequest() throws Exception {
    GenRemoteTicketRequest req = new GenRemoteTicketRequest();
    req.setTicketAndKeyString("tk");
    assertEquals("tk", GenRemoteTicketRequest.fromJSON(GenRemoteTicketRequest.toJSON(req))
        .getTicketAndKeyString());
    assertNull(GenRemoteTicketRequest.fromJSON(FOREIGN).getTicketAndKeyString());
    assertEquals("t", GenRemoteTicketRequest.fromJSON("{\"ticketAndKeyString\":\"t\"}")
        .getTicketAndKeyString());
  }

  @Test
  void getRemoteTicketRequest() throws Exception {
    GetRemoteTicketRequest req = new GetRemoteTicketRequest();
    req.setTicketAndKeyString("tk");
    req.setRemoteCluster("remote.cluster");
    GetRemoteTicketRequest back = GetRemoteTicketRequest.fromJSON(GetRemoteTicketRequest.toJSON(req));
    assertEquals("tk", back.getTicketAndKeyString());
    assertEquals("remote.cluster", back.getRemoteCluster());
    assertNull(GetRemoteTicketRequest.fromJSON(FOREIGN).getTicketAndKeyString());
    assertEquals("c", GetRemoteTicketRequest.fromJSON("{\"remoteCluster\":\"c\"}").getRemoteCluster());
  }

  @Test
  void genTicketTypeRequest() throws Exception {
    GenTicketTypeRequest req = new GenTicketTypeRequest();
    req.setTicketAndKeyString("tk");
    req.setTicketType(GenTicketTypeRequest.TicketType.SERVICEWITHIMPERSONATION);
    req.setTicketDurInSecs(3600L);
    req.setTicketRenewInSecs(7200L);
    req.setTargetUserName("alice");
    req.setUids(List.of(1000, 1001));
    req.setGids(List.of(2000));
    // One IPv4 and one IPv6 address, so the round trip covers both address forms.
    req.setIps(List.of(new IpAddr("10.1.2.3"), new IpAddr("fe80::1")));
    GenTicketTypeRequest back = GenTicketTypeRequest.fromJSON(GenTicketTypeRequest.toJSON(req));
    assertEquals(List.of("tk", GenTicketTypeRequest.TicketType.SERVICEWITHIMPERSONATION, 3600L,
        7200L, "alice", List.of(1000, 1001), List.of(2000)), List.of(back.getTicketAndKeyString(),
        back.getTicketType(), back.getTicketDurInSecs(), back.getTicketRenewInSecs(),
        back.getTargetUserName(), back.getUids(), back.getGids()));
    // The addresses are compared apart from the other fields, as two lists of IpAddr, so this
    // rests on IpAddr's own equals.
    assertEquals(req.getIps(), back.getIps());

    assertNull(GenTicketTypeRequest.fromJSON(FOREIGN).getTicketAndKeyString());
    assertEquals("bob", GenTicketTypeRequest.fromJSON("{\"targetUserName\":\"bob\"}")
        .getTargetUserName());
  }
}

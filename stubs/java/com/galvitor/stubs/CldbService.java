package com.galvitor.stubs;

import java.util.List;
import java.util.Map;

/**
 * The stand-in CLDB program (see StandInCluster). Not written yet: issue cldb.
 */
class CldbService implements StandInCluster.Service {

  CldbService(Map<String, List<String>> options) {
  }

  @Override
  public byte[] handle(int procId, byte[] request) {
    return null;
  }
}

package com.galvitor.stubs;

import java.util.List;
import java.util.Map;

/**
 * The stand-in table service (see StandInCluster). Not written yet: issue tables.
 */
class TableService implements StandInCluster.Service {

  TableService(Map<String, List<String>> options) {
  }

  @Override
  public byte[] handle(int procId, byte[] request) {
    return null;
  }
}

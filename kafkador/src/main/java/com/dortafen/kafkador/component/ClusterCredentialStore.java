package com.dortafen.kafkador.component;

import com.dortafen.kafkador.domain.dto.ClusterCredentialsDto;

import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

import org.springframework.stereotype.Component;

/**
 * Holds the Kafka connection credentials a user types when connecting to a cluster, for the
 * session that supplied them, in memory of the running application.
 */
@Component
public class ClusterCredentialStore {

  /**
   * Session id to cluster id to credentials. Both levels are concurrent maps because requests from
   * different sessions run in parallel. Entries leave only through remove.
   */
  private final Map<String, Map<String, ClusterCredentialsDto>> bySession = new ConcurrentHashMap<>();

  /** The credentials for a cluster in a session, or null. */
  public ClusterCredentialsDto get(String sessionId, String clusterId) {
    if (sessionId == null || clusterId == null) {
      return null;
    }
    Map<String, ClusterCredentialsDto> clusters = bySession.get(sessionId);
    return clusters == null ? null : clusters.get(clusterId);
  }

  public void put(String sessionId, String clusterId, ClusterCredentialsDto credentials) {
    // Nulls are ignored, since ConcurrentHashMap rejects null keys and values.
    if (sessionId == null || clusterId == null || credentials == null) {
      return;
    }
    // Put inside compute, so a parallel remove cannot drop the session's map between lookup and put.
    bySession.compute(sessionId, (id, clusters) -> {
      Map<String, ClusterCredentialsDto> map = clusters == null ? new ConcurrentHashMap<>() : clusters;
      map.put(clusterId, credentials);
      return map;
    });
  }

  public void remove(String sessionId, String clusterId) {
    if (sessionId == null || clusterId == null) {
      return;
    }
    // Returning null drops the session's map once its last cluster goes, so empty maps don't
    // accumulate.
    bySession.computeIfPresent(sessionId, (id, clusters) -> {
      clusters.remove(clusterId);
      return clusters.isEmpty() ? null : clusters;
    });
  }

}

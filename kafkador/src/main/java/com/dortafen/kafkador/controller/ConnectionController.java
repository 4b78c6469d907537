/*
 * Handles POST /api/v1/connections/{clusterName}/connect, where the path names the cluster and an
 * optional JSON body may carry SASL credentials. The call goes to the connection service, and its
 * result comes back in a GenericResponse with status 200.
 */
package com.dortafen.kafkador.controller;

import com.dortafen.kafkador.domain.GenericResponse;
import com.dortafen.kafkador.domain.dto.ConnectRequestDto;
import com.dortafen.kafkador.domain.dto.ConnectionDto;
import com.dortafen.kafkador.exception.ClusterCredentialsRequiredException;
import com.dortafen.kafkador.exception.ClusterNotFoundException;
import com.dortafen.kafkador.exception.InvalidClusterSecurityException;
import com.dortafen.kafkador.exception.KafkaAdminApiException;
import com.dortafen.kafkador.service.ConnectionService;

import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** Opens a connection to a cluster for this browser session. */
@RestController
@RequestMapping("/api/v1/connections")
@RequiredArgsConstructor
@Validated
public class ConnectionController {

  /**
   * Injected through the constructor Lombok generates; the controller keeps no state of its own.
   */
  private final ConnectionService connectionService;

  /** Makes the named cluster the session's active connection, with optional SASL credentials. */
  @PostMapping("/{clusterName}/connect")
  public ResponseEntity<GenericResponse<ConnectionDto>> connect(
      @PathVariable String clusterName,
      @Valid @RequestBody(required = false) ConnectRequestDto request)
      throws ClusterNotFoundException, KafkaAdminApiException, ClusterCredentialsRequiredException,
          InvalidClusterSecurityException {
    // The body may be missing, so a null request passes null credentials instead of failing.
    // @Valid checks the body only when one is sent.
    ConnectionDto connection =
        connectionService.connect(clusterName, request == null ? null : request.getCredentials());
    // Only data is set, so code and message stay null and are left out of the JSON.
    return new GenericResponse.Builder<ConnectionDto>().data(connection).success(HttpStatus.OK);
  }
}

/*
 * Reads and changes the security configuration of the active connection's cluster, including a
 * truststore file. Every endpoint delegates to ConnectionService, and each one that changes
 * something answers with the configuration that the service returns, so the client can refresh its
 * view from the response alone.
 */
package com.dortafen.kafkador.controller;

import com.dortafen.kafkador.domain.GenericResponse;
import com.dortafen.kafkador.domain.dto.ClusterSecurityConfigDto;
import com.dortafen.kafkador.exception.InvalidClusterSecurityException;
import com.dortafen.kafkador.service.ConnectionService;

import jakarta.validation.Valid;

import java.io.IOException;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.MediaType;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RequestPart;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.multipart.MultipartFile;

/** API for the security configuration of the active connection's cluster. */
@RestController
@RequestMapping("/api/v1/security")
@RequiredArgsConstructor
@Validated
public class SecurityController {

  private final ConnectionService connectionService;

  /** Returns the security configuration of the active connection's cluster. */
  @GetMapping
  public ResponseEntity<GenericResponse<ClusterSecurityConfigDto>> getSecurityConfig() {
    ClusterSecurityConfigDto result = connectionService.getSecurityConfig();
    return new GenericResponse.Builder<ClusterSecurityConfigDto>()
            .data(result)
            .success(HttpStatus.OK);
  }

  /** Saves the security configuration of the active connection's cluster. */
  @PutMapping
  public ResponseEntity<GenericResponse<ClusterSecurityConfigDto>> saveSecurityConfig(
          @Valid @RequestBody ClusterSecurityConfigDto config)
      throws InvalidClusterSecurityException {

    // @Valid checks the body's constraints before this call; further rules are enforced by the
    // service, which reports a violation as InvalidClusterSecurityException.
    ClusterSecurityConfigDto result = connectionService.saveSecurityConfig(config);
    return new GenericResponse.Builder<ClusterSecurityConfigDto>()
            .data(result)
            .success(HttpStatus.OK);
  }

  /** Stores a truststore file sent as multipart. */
  @PutMapping(value = "/truststore", consumes = MediaType.MULTIPART_FORM_DATA_VALUE)
  public ResponseEntity<GenericResponse<ClusterSecurityConfigDto>> uploadTruststore(
          @RequestPart("file") MultipartFile file,
          @RequestParam("type") String type,
          @RequestParam(value = "password", required = false) String password)
      throws InvalidClusterSecurityException, IOException {

    // getBytes reads the whole upload into memory and may throw IOException, which propagates. The
    // file name is passed as the client sent it, and the type is passed as raw text without being
    // checked here. The password is optional and is null when the request leaves it out.
    ClusterSecurityConfigDto result =
        connectionService.saveTruststore(
            file.getBytes(), file.getOriginalFilename(), type, password);
    return new GenericResponse.Builder<ClusterSecurityConfigDto>()
            .data(result)
            .success(HttpStatus.OK);
  }

  /** Removes the stored truststore file. */
  @DeleteMapping("/truststore")
  public ResponseEntity<GenericResponse<ClusterSecurityConfigDto>> removeTruststore() {
    // Answers with the configuration as it stands after the truststore has been removed.
    ClusterSecurityConfigDto result = connectionService.removeTruststore();
    return new GenericResponse.Builder<ClusterSecurityConfigDto>()
            .data(result)
            .success(HttpStatus.OK);
  }
}

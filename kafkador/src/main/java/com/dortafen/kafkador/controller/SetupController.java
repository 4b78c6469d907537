/*
 * Drives the first-launch setup wizard, which has a database credentials step and an access step.
 * Both steps check the setup token through SetupGuard before anything else and call stepDone only
 * after their work has succeeded. The status endpoint tells the wizard which steps remain and
 * whether a token is needed. The access step is refused until the database step is done, and also
 * once access settings exist. After saving, it signs the browser in with a fresh session id, as a
 * normal login does.
 */
package com.dortafen.kafkador.controller;

import com.dortafen.kafkador.component.SetupGuard;
import com.dortafen.kafkador.domain.GenericResponse;
import com.dortafen.kafkador.domain.dto.AccessSettingsDto;
import com.dortafen.kafkador.domain.dto.DatabaseCredentialsDto;
import com.dortafen.kafkador.domain.dto.SetupStatusDto;
import com.dortafen.kafkador.exception.DatabaseAlreadyConfiguredException;
import com.dortafen.kafkador.exception.DatabaseSetupException;
import com.dortafen.kafkador.exception.InvalidAccessSettingsException;
import com.dortafen.kafkador.exception.SetupTokenException;
import com.dortafen.kafkador.service.DatabaseCredentialsService;
import com.dortafen.kafkador.service.access.AccessService;
import com.dortafen.kafkador.service.access.SignInSession;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

/** The controller behind the first-launch setup wizard. */
@RestController
@RequestMapping("/api/v1/setup")
@RequiredArgsConstructor
@Validated
public class SetupController {

  private final DatabaseCredentialsService databaseCredentialsService;
  private final SetupGuard setupGuard;
  private final AccessService accessService;
  private final SignInSession signInSession;

  /** What the wizard has to do: the database step, the access step, and whether it needs a setup token. */
  @GetMapping("/status")
  public ResponseEntity<GenericResponse<SetupStatusDto>> getStatus() {
    // Each flag is read live from its service on every call, so the answer changes as steps
    // complete.
    SetupStatusDto status =
        new SetupStatusDto()
            .setDatabaseSetupRequired(databaseCredentialsService.isSetupRequired())
            .setAccessSetupRequired(accessService.isSetupRequired())
            .setSetupTokenRequired(setupGuard.isTokenRequired());
    return new GenericResponse.Builder<SetupStatusDto>().data(status).success(HttpStatus.OK);
  }

  /** Configures the database username and password. */
  @PostMapping("/database")
  public ResponseEntity<GenericResponse<Void>> configureDatabase(
      @Valid @RequestBody DatabaseCredentialsDto request)
      throws DatabaseAlreadyConfiguredException, DatabaseSetupException, SetupTokenException {

    // Verifying first means a bad token throws SetupTokenException before the credentials are
    // touched.
    setupGuard.verify(request.getSetupToken());
    databaseCredentialsService.configure(request.getUsername(), request.getPassword());

    // Reached only if configure did not throw, so a failed database setup never counts as a
    // completed step.
    setupGuard.stepDone();
    return new GenericResponse.Builder<Void>().data(null).success(HttpStatus.OK);
  }

  /** Saves who may use Kafkador, and signs the browser in under the new setup. */
  @PostMapping("/access")
  public ResponseEntity<GenericResponse<Void>> configureAccess(
      @Valid @RequestBody AccessSettingsDto settings,
      HttpServletRequest request,
      HttpServletResponse response)
      throws InvalidAccessSettingsException, SetupTokenException {

    // The token is checked before the order of the steps, so a caller without a valid token learns
    // nothing about setup progress.
    setupGuard.verify(settings.getSetupToken());
    if (databaseCredentialsService.isSetupRequired()) {
      throw new InvalidAccessSettingsException("Set the database username and password first.");
    }

    // Stops this unauthenticated setup path from overwriting access settings that are already
    // chosen.
    if (!accessService.isSetupRequired()) {
      throw new InvalidAccessSettingsException(
          "Who may use Kafkador is already chosen. Change it in Settings > Access.");
    }

    accessService.save(settings);
    // The step is marked done right after saving, before the sign-in below.
    setupGuard.stepDone();

    // As at login, an existing session gets a new id before the new authentication is attached;
    // getSession(false) avoids creating a session here.
    if (request.getSession(false) != null) {
      request.changeSessionId();
    }
    signInSession.signInAfterSaving(settings, request, response);

    return new GenericResponse.Builder<Void>().data(null).success(HttpStatus.OK);
  }
}

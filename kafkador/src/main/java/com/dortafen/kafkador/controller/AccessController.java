/*
 * Serves sign-in, sign-out and the Access settings page over REST, handing credential checks and
 * status building to AccessService. A login first asks LoginAttempts whether the caller's address
 * and username are blocked, then authenticates, records the outcome, gives an existing session a
 * new id and passes the authentication to SignInSession before returning the status. Saving
 * settings stores them first, then signs the caller in again through SignInSession, and reports
 * the status of whatever authentication the security context holds afterwards. Failures come back
 * as GenericResponse bodies whose code is the numeric HTTP status.
 */
package com.dortafen.kafkador.controller;

import com.dortafen.kafkador.domain.GenericResponse;
import com.dortafen.kafkador.domain.dto.AccessSettingsDto;
import com.dortafen.kafkador.domain.dto.AccessStatusDto;
import com.dortafen.kafkador.domain.dto.LoginRequestDto;
import com.dortafen.kafkador.exception.InvalidAccessSettingsException;
import com.dortafen.kafkador.service.access.AccessService;
import com.dortafen.kafkador.service.access.LoginAttempts;
import com.dortafen.kafkador.service.access.SignInSession;

import jakarta.servlet.http.HttpServletRequest;
import jakarta.servlet.http.HttpServletResponse;
import jakarta.servlet.http.HttpSession;
import jakarta.validation.Valid;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.security.authentication.BadCredentialsException;
import org.springframework.security.core.Authentication;
import org.springframework.security.core.AuthenticationException;
import org.springframework.security.core.context.SecurityContextHolder;
import org.springframework.validation.annotation.Validated;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.PutMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RestController;

/** The controller behind the sign-in page, and the Access settings page. */
@RestController
@Validated
@RequiredArgsConstructor
@Slf4j
public class AccessController {

  private final AccessService accessService;
  /**
   * Both failed and successful sign-ins are reported here with the same remote address and
   * username pair that isBlocked is asked about.
   */
  private final LoginAttempts loginAttempts;
  private final SignInSession signInSession;

  /** The access status for the current authentication, if any. */
  @GetMapping("/api/v1/auth/status")
  public ResponseEntity<GenericResponse<AccessStatusDto>> getStatus(Authentication authentication) {
    AccessStatusDto status = accessService.status(authentication);
    return new GenericResponse.Builder<AccessStatusDto>().data(status).success(HttpStatus.OK);
  }

  /** Signs in with a username and password, unless too many attempts have failed. */
  @PostMapping("/api/v1/auth/login")
  public ResponseEntity<GenericResponse<AccessStatusDto>> login(
      @Valid @RequestBody LoginRequestDto login,
      HttpServletRequest request,
      HttpServletResponse response) {

    // The servlet API gives the address of the direct peer, so behind a proxy every client shares
    // the proxy's address in the attempt count.
    String addr = request.getRemoteAddr();
    // Checked before authenticating, so a blocked pair gets 429 without its password being checked
    // at all.
    if (loginAttempts.isBlocked(addr, login.getUsername())) {
      return failed(
          HttpStatus.TOO_MANY_REQUESTS, "Too many failed sign-ins. Wait 15 minutes and try again.");
    }

    Authentication authentication;
    try {
      // BadCredentialsException is a subclass of AuthenticationException, so its catch clause must
      // come first; the other order would make it unreachable, which Java rejects.
      authentication = accessService.authenticate(login.getUsername(), login.getPassword());
    } catch (BadCredentialsException e) {
      // Only wrong credentials count toward blocking.
      loginAttempts.failed(addr, login.getUsername());
      return failed(HttpStatus.UNAUTHORIZED, "Wrong username or password.");
    } catch (AuthenticationException e) {
      // Any other authentication failure is treated as the LDAP server being unreachable: it is
      // logged, mapped to 503 and not counted as a failed attempt.
      log.warn("Signing in through LDAP failed", e);
      return failed(
          HttpStatus.SERVICE_UNAVAILABLE,
          "Couldn't check the password with the LDAP server. Try again, or see Kafkador's log.");
    }

    loginAttempts.succeeded(addr, login.getUsername());
    // getSession(false) avoids creating a session just to rename it; changeSessionId needs an
    // existing session, and a new id means one known before sign-in is not carried into the
    // signed-in session.
    if (request.getSession(false) != null) {
      request.changeSessionId();
    }
    signInSession.signIn(authentication, request, response);

    // The status is built from the authentication just returned rather than read back from the
    // security context.
    AccessStatusDto status = accessService.status(authentication);
    return new GenericResponse.Builder<AccessStatusDto>().data(status).success(HttpStatus.OK);
  }

  /**
   * Signs out by clearing the security context of this request and invalidating the session, if
   * one exists; a request without a session does not create one.
   */
  @PostMapping("/api/v1/auth/logout")
  public ResponseEntity<GenericResponse<Void>> logout(HttpServletRequest request) {
    SecurityContextHolder.clearContext();
    HttpSession session = request.getSession(false);
    if (session != null) {
      session.invalidate();
    }
    return new GenericResponse.Builder<Void>().data(null).success(HttpStatus.OK);
  }

  /** The current access settings. */
  @GetMapping("/api/v1/settings/access")
  public ResponseEntity<GenericResponse<AccessSettingsDto>> getSettings() {
    return new GenericResponse.Builder<AccessSettingsDto>()
        .data(accessService.view())
        .success(HttpStatus.OK);
  }

  /** Saves the access settings, then signs in again under them. */
  @PutMapping("/api/v1/settings/access")
  public ResponseEntity<GenericResponse<AccessStatusDto>> saveSettings(
      @Valid @RequestBody AccessSettingsDto settings,
      HttpServletRequest request,
      HttpServletResponse response)
      throws InvalidAccessSettingsException {

    // Saving comes first, so a rejected save throws InvalidAccessSettingsException and leaves the
    // current sign-in untouched.
    accessService.save(settings);
    signInSession.signInAfterSaving(settings, request, response);

    // Read from the security context after signInAfterSaving, so the status reflects whatever
    // authentication that call left there.
    AccessStatusDto status =
        accessService.status(SecurityContextHolder.getContext().getAuthentication());
    return new GenericResponse.Builder<AccessStatusDto>().data(status).success(HttpStatus.OK);
  }

  /**
   * Builds an error body whose code is the status number as text, for example TOO_MANY_REQUESTS
   * gives "429".
   */
  private static <T> ResponseEntity<GenericResponse<T>> failed(HttpStatus status, String message) {
    return new GenericResponse.Builder<T>()
        .code(String.valueOf(status.value()))
        .message(message)
        .failed(status);
  }
}

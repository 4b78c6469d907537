/*
 * Maps each exception type thrown by controllers to an HTTP status and a failed GenericResponse.
 * Validation, bad settings, tokens, missing clusters, conflicts, unreachable clusters and expired
 * connections each get their own status, with the exception's message as text. Most handlers go
 * through failed, whose code is the numeric status. The credentials case sends its own code
 * instead. Anything unmatched is logged and answered with a generic 500, except Spring's own
 * request errors, which are thrown on.
 */
package com.dortafen.kafkador.controller;

import com.dortafen.kafkador.domain.GenericResponse;
import com.dortafen.kafkador.exception.ClusterCredentialsRequiredException;
import com.dortafen.kafkador.exception.ClusterNotFoundException;
import com.dortafen.kafkador.exception.ConnectionSessionExpiredException;
import com.dortafen.kafkador.exception.DatabaseAlreadyConfiguredException;
import com.dortafen.kafkador.exception.InvalidAccessSettingsException;
import com.dortafen.kafkador.exception.InvalidClusterSecurityException;
import com.dortafen.kafkador.exception.KafkaAdminApiException;
import com.dortafen.kafkador.exception.SetupTokenException;

import jakarta.validation.ConstraintViolationException;

import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.TypeMismatchException;
import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;
import org.springframework.http.converter.HttpMessageConversionException;
import org.springframework.validation.FieldError;
import org.springframework.web.ErrorResponse;
import org.springframework.web.bind.MethodArgumentNotValidException;
import org.springframework.web.bind.annotation.ExceptionHandler;
import org.springframework.web.bind.annotation.RestControllerAdvice;
import org.springframework.web.method.annotation.HandlerMethodValidationException;

/** Turns the exceptions the controllers throw into GenericResponse failures. */
@Slf4j
@RestControllerAdvice
public class ApiExceptionHandler {

  @ExceptionHandler(MethodArgumentNotValidException.class)
  public ResponseEntity<GenericResponse<Void>> invalidBody(MethodArgumentNotValidException e) {
    // getFieldError gives only the first field error, or null when only object-level errors exist,
    // hence the generic fallback.
    FieldError error = e.getBindingResult().getFieldError();
    return failed(HttpStatus.BAD_REQUEST, error == null ? "The request is not valid." : error.getDefaultMessage());
  }

  @ExceptionHandler({ConstraintViolationException.class, HandlerMethodValidationException.class})
  public ResponseEntity<GenericResponse<Void>> invalidParameter(Exception e) {
    // Only the first violation's message is returned. For HandlerMethodValidationException that is
    // the first entry of getAllErrors.
    String message = e instanceof ConstraintViolationException violations
        ? violations.getConstraintViolations().iterator().next().getMessage()
        : ((HandlerMethodValidationException) e).getAllErrors().get(0).getDefaultMessage();
    return failed(HttpStatus.BAD_REQUEST, message);
  }

  @ExceptionHandler({InvalidAccessSettingsException.class, InvalidClusterSecurityException.class})
  public ResponseEntity<GenericResponse<Void>> invalid(Exception e) {
    return failed(HttpStatus.BAD_REQUEST, e.getMessage());
  }

  @ExceptionHandler(SetupTokenException.class)
  public ResponseEntity<GenericResponse<Void>> setupToken(SetupTokenException e) {
    return failed(HttpStatus.FORBIDDEN, e.getMessage());
  }

  @ExceptionHandler(ClusterNotFoundException.class)
  public ResponseEntity<GenericResponse<Void>> notFound(ClusterNotFoundException e) {
    return failed(HttpStatus.NOT_FOUND, e.getMessage());
  }

  @ExceptionHandler(DatabaseAlreadyConfiguredException.class)
  public ResponseEntity<GenericResponse<Void>> conflict(DatabaseAlreadyConfiguredException e) {
    return failed(HttpStatus.CONFLICT, e.getMessage());
  }

  /** The cluster didn't answer; the message, written for the user, names it. */
  @ExceptionHandler(KafkaAdminApiException.class)
  public ResponseEntity<GenericResponse<Void>> unreachable(KafkaAdminApiException e) {
    return failed(HttpStatus.BAD_GATEWAY, e.getMessage());
  }

  @ExceptionHandler(ClusterCredentialsRequiredException.class)
  public ResponseEntity<GenericResponse<Void>> credentialsRequired(ClusterCredentialsRequiredException e) {
    // Uses the exception's own CODE rather than "401", so a client can tell a credentials prompt
    // apart from other 401 answers.
    return new GenericResponse.Builder<Void>()
        .code(ClusterCredentialsRequiredException.CODE)
        .message(e.getMessage())
        .failed(HttpStatus.UNAUTHORIZED);
  }

  /** No open connection: the client has to connect to a cluster again. */
  @ExceptionHandler(ConnectionSessionExpiredException.class)
  public ResponseEntity<GenericResponse<Void>> noConnection(ConnectionSessionExpiredException e) {
    return failed(HttpStatus.PRECONDITION_REQUIRED, e.getMessage());
  }

  /**
   * Anything else is a 500. Spring's own request errors are rethrown, so that Spring answers them
   * with their own status.
   */
  @ExceptionHandler(Exception.class)
  public ResponseEntity<GenericResponse<Void>> unexpected(Exception e) throws Exception {
    // Spring's ErrorResponse types, type mismatches and unreadable bodies are thrown again so that
    // Spring's defaults answer them, for example with 400, instead of this 500.
    if (e instanceof ErrorResponse || e instanceof TypeMismatchException || e instanceof HttpMessageConversionException) {
      throw e;
    }
    log.error("Request failed", e);
    return failed(HttpStatus.INTERNAL_SERVER_ERROR, "Something went wrong. Kafkador's log has the details.");
  }

  /**
   * The code is the status number as text. For example, NOT_FOUND gives code "404" with the
   * exception's message and a 404 status.
   */
  private static ResponseEntity<GenericResponse<Void>> failed(HttpStatus status, String message) {
    return new GenericResponse.Builder<Void>()
        .code(String.valueOf(status.value()))
        .message(message)
        .failed(status);
  }
}

/*
 * Wraps an API result with an optional code and message. The nested Builder collects the three
 * values through chained setters and turns them into a ResponseEntity with the HTTP status passed
 * in.
 */
package com.dortafen.kafkador.domain;

import com.fasterxml.jackson.annotation.JsonInclude;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

import org.springframework.http.HttpStatus;
import org.springframework.http.ResponseEntity;

/**
 * The body of every API answer: a code, a message and the data, with null fields left out of the
 * JSON.
 */
@Data
@NoArgsConstructor
@AllArgsConstructor
@JsonInclude(JsonInclude.Include.NON_NULL)
public class GenericResponse<T> {

  private String code;
  private String message;
  private T data;

  /**
   * Any field left unset stays null and is omitted from the JSON.
   */
  public static class Builder<T> {

    private String code;
    private String message;
    private T data;

    public Builder<T> data(T data) {
      this.data = data;
      return this;
    }

    public Builder<T> code(String code) {
      this.code = code;
      return this;
    }

    public Builder<T> message(String message) {
      this.message = message;
      return this;
    }

    /**
     * success and failed differ only in name, since both build the same answer with whatever
     * status is passed.
     */
    public ResponseEntity<GenericResponse<T>> success(HttpStatus status) {
      return answer(status);
    }

    public ResponseEntity<GenericResponse<T>> failed(HttpStatus status) {
      return answer(status);
    }

    /**
     * Builds a new GenericResponse on each call, so one Builder can produce several answers.
     */
    private ResponseEntity<GenericResponse<T>> answer(HttpStatus status) {
      return ResponseEntity.status(status).body(new GenericResponse<>(code, message, data));
    }
  }
}

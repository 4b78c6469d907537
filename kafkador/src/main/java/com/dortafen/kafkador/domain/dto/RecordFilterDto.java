/*
 * Describes one filter as a field, an operator and a text value, each required by Bean Validation.
 */
package com.dortafen.kafkador.domain.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.experimental.Accessors;

/** One record filter: the decoded key or value contains, or equals, a text. */
@Data
@Accessors(chain = true)
public class RecordFilterDto {
  @NotNull(message = "Filter field is required")
  private Field field;

  @NotNull(message = "Filter operator is required")
  private Operator operator;

  /**
   * Must contain a non-space character and may have at most 1000 characters.
   */
  @NotBlank(message = "Filter value is required")
  @Size(max = 1000, message = "Filter value must not exceed 1000 characters")
  private String value;

  public enum Field {
    KEY, VALUE
  }

  public enum Operator {
    CONTAINS, EQUALS
  }
}

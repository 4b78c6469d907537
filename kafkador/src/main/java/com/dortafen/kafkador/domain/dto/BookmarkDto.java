/*
 * Names a bookmarked entity by type and id, with chainable setters; Bean Validation checks both
 * fields when the object is validated.
 */
package com.dortafen.kafkador.domain.dto;

import com.dortafen.kafkador.domain.options.BookmarkEntityType;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class BookmarkDto {
  @NotNull(message = "Entity type is required")
  private BookmarkEntityType entityType;

  /**
   * A null, empty or whitespace-only id fails NotBlank; a 256-character id passes NotBlank but
   * fails Size.
   */
  @NotBlank(message = "Entity id is required")
  @Size(max = 255, message = "Entity id must not exceed 255 characters")
  private String entityId;
}

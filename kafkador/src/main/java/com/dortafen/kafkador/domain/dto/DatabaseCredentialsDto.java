/*
 * Carries a database username and password plus a setup token, checked by Bean Validation.
 */
package com.dortafen.kafkador.domain.dto;

import jakarta.validation.constraints.NotBlank;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Pattern;
import jakarta.validation.constraints.Size;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

/** The wizard's database step, under the same rules as SetupGuard's presets. */
@Data
@Accessors(chain = true)
public class DatabaseCredentialsDto {
  /**
   * Allows 3 to 64 characters, one leading letter and then 2 to 63 letters, digits or underscores,
   * so db_1 passes while 1db and ab fail.
   */
  @NotBlank(message = "Enter the database username")
  @Pattern(regexp = "[A-Za-z][A-Za-z0-9_]{2,63}",
      message = "The database username must be 3-64 characters, start with a letter, and contain only letters, digits, or underscores")
  private String username;

  /**
   * Only the length is checked, from 8 to 128 characters.
   */
  @NotNull(message = "Enter the database password")
  @Size(min = 8, max = 128, message = "The database password must be between 8 and 128 characters")
  @ToString.Exclude
  private String password;

  /**
   * No constraint applies, so this may be null or blank.
   */
  private String setupToken;
}

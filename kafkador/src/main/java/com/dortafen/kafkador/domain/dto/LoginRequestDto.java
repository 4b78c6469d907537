/*
 * Carries a login's username and password, both required to be non-blank, with the password left
 * out of toString.
 */
package com.dortafen.kafkador.domain.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.ToString;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class LoginRequestDto {
  @NotBlank(message = "Enter the username")
  private String username;

  @NotBlank(message = "Enter the password")
  @ToString.Exclude
  private String password;
}

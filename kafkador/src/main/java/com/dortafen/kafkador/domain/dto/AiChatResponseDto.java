/*
 * Pairs a session id with a reply; Lombok generates both constructors and accessors.
 */
package com.dortafen.kafkador.domain.dto;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class AiChatResponseDto {
  private String sessionId;
  private String reply;
}

/*
 * Carries a schema to register; Bean Validation rejects a null, empty or whitespace-only schema
 * text, while the type may stay null.
 */
package com.dortafen.kafkador.domain.dto;

import jakarta.validation.constraints.NotBlank;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@NoArgsConstructor
public class SchemaRegisterRequestDto {

    @NotBlank(message = "Schema is required")
    private String schema;

    /** Optional. */
    private String schemaType;

}

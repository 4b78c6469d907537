/*
 * Holds a found schema: its numeric id, its type, its text, and the locations where it appears;
 * each field is null until set.
 */
package com.dortafen.kafkador.domain.dto;

import java.util.List;

import lombok.Data;
import lombok.NoArgsConstructor;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
@NoArgsConstructor
public class SchemaLookupResultDto {

    private Integer id;

    private String schemaType;

    private String schema;

    private List<SchemaLocationDto> locations;
}

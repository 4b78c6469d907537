/*
 * Carries a record to produce: key, value, their serdes defaulting to STRING, an optional
 * partition and optional headers.
 */
package com.dortafen.kafkador.domain.dto;

import com.dortafen.kafkador.domain.options.RecordSerde;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TopicRecordProduceRequestDto {
  private String key;
  private String value;
  private RecordSerde keySerde = RecordSerde.STRING;
  private RecordSerde valueSerde = RecordSerde.STRING;
  private Integer partition;
  private Map<String, String> headers;
}

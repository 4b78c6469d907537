/*
 * Describes a record search: where to start reading, which partitions, how many records, how to
 * deserialize keys and values, and which filters apply. Field defaults fill in omitted values, and
 * Bean Validation annotations bound each input.
 */
package com.dortafen.kafkador.domain.dto;

import com.dortafen.kafkador.domain.options.RecordSerde;

import jakarta.validation.Valid;
import jakarta.validation.constraints.Max;
import jakarta.validation.constraints.Min;
import jakarta.validation.constraints.NotNull;
import jakarta.validation.constraints.Size;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TopicRecordSearchRequestDto {

	@NotNull(message = "Seek type is required")
	private SeekType seekType = SeekType.NEWEST;

	@Size(max = 10000)
	private List<@NotNull @Min(0) Integer> partitions = new ArrayList<>();

	/**
	 * Offset and timestamp may be null, since no annotation requires them for any seek type.
	 */
	@Min(value = 0, message = "Offset must not be negative")
	private Long offset;

	@Min(value = 0, message = "Timestamp must not be negative")
	private Long timestamp;

	/**
	 * Defaults to 100, and values outside 1 to 500 fail validation.
	 */
	@NotNull
	@Min(value = 1, message = "Limit must be at least 1")
	@Max(value = 500, message = "Limit must not exceed 500")
	private Integer limit = 100;

	@NotNull
	private RecordSerde keySerde = RecordSerde.STRING;

	@NotNull
	private RecordSerde valueSerde = RecordSerde.STRING;

	@Size(max = 10, message = "At most 10 filters are allowed")
	private List<@Valid RecordFilterDto> filters = new ArrayList<>();

	public enum SeekType {
		NEWEST, OLDEST, OFFSET, TIMESTAMP
	}
}

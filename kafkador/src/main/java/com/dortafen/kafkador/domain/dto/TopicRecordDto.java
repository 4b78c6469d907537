/*
 * Holds one read record with key, value and header values as strings, plus position, timestamp and
 * sizes; chained Lombok setters return this.
 */
package com.dortafen.kafkador.domain.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TopicRecordDto {

	private int partition;
	private long offset;
	private long timestamp;
	private String timestampType;
	private String key;
	private String value;
	private int keySize;
	private int valueSize;
	private List<Header> headers;

	public record Header(String key, String value) {
	}
}

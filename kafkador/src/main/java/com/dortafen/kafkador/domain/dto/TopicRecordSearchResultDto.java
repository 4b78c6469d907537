/*
 * Returns the found records with the number scanned and a flag for the scan limit being reached.
 */
package com.dortafen.kafkador.domain.dto;

import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TopicRecordSearchResultDto {
	private List<TopicRecordDto> records;
	private long scannedCount;
	private boolean scanLimitReached;
}

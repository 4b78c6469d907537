/*
 * Carries the series read for one broker or topic, the time of the read and, for each metrics
 * topic, counts of scanned, undecoded and matched records.
 */
package com.dortafen.kafkador.domain.dto;

import java.util.ArrayList;
import java.util.List;
import java.util.Map;

import lombok.Data;
import lombok.experimental.Accessors;

/** The metric series of one broker or topic, and how each metrics topic was read. */
@Data
@Accessors(chain = true)
public class EntityMetricsDto {
  private long readAt;
  /**
   * Starts as an empty list, while series stays null until set.
   */
  private List<Source> sources = new ArrayList<>();
  private List<Series> series;
  private boolean seriesLimitReached;

  @Data
  @Accessors(chain = true)
  public static class Source {
    private String topic;
    private boolean exists;
    private int scannedRecords;
    private int undecodedRecords;
    private int matchedSamples;
    /**
     * Boxed so the range can stay null, unlike the int counters.
     */
    private Long fromTimestamp;
    private Long toTimestamp;
    private String error;
  }

  @Data
  @Accessors(chain = true)
  public static class Series {
    private String name;
    private String source;
    private String kind;
    private String broker;
    private Map<String, String> labels;
    private List<Point> points;
    private double latest;
    private long latestTimestamp;
  }

  /**
   * Serialized with the short component names t and v.
   */
  public record Point(long t, double v) {
  }
}

/*
 * Lists observers by name, each with an on/off flag and a capture interval in seconds.
 */
package com.dortafen.kafkador.domain.dto;

import java.util.ArrayList;
import java.util.List;

import lombok.Data;
import lombok.experimental.Accessors;

/** Which observers capture data for a cluster. */
@Data
@Accessors(chain = true)
public class ObserverConfigDto {
  /**
   * Starts empty instead of null.
   */
  private List<Observer> observers = new ArrayList<>();

  @Data
  @Accessors(chain = true)
  public static class Observer {
    private String name;
    private boolean enabled;
    private int intervalSeconds;
  }
}

package com.dortafen.kafkador.domain;

import lombok.Data;
import lombok.experimental.Accessors;

/** A consumer group as the group list shows it. */
@Data
@Accessors(chain = true)
public class ConsumerGroup {
  private String groupId;
  private String state;
  private String type;
  private int memberCount;
  private Integer coordinatorId;
}

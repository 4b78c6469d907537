/*
 * Describes a consumer group as seen from one topic, with counts and lag boxed so they can be
 * absent.
 */
package com.dortafen.kafkador.domain.dto;

import lombok.Data;
import lombok.experimental.Accessors;

@Data
@Accessors(chain = true)
public class TopicConsumerGroupDto {
  private String groupId;
  private String state;
  private String type;
  private Integer coordinatorId;
  private Integer memberCount;
  private Integer groupMemberCount;
  private Integer partitionCount;
  private Long lag;
}

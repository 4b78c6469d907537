/*
 * Static conversions, with no state, from a Kafka consumer group description and an Alert entity
 * to the objects the API returns.
 */
package com.dortafen.kafkador.util;

import com.dortafen.kafkador.domain.ConsumerGroup;
import com.dortafen.kafkador.domain.dto.AlertDto;
import com.dortafen.kafkador.domain.model.Alert;

import org.apache.kafka.clients.admin.ConsumerGroupDescription;
import org.apache.kafka.common.Node;

/** Maps Kafka and database objects to the DTOs the API answers with. */
public final class DtoMapper {

  private DtoMapper() {
  }

  public static ConsumerGroup consumerGroupDescriptionMapper(ConsumerGroupDescription description) {
    // The coordinator id is left null both when no coordinator is given and when Kafka reports an
    // empty node, so a placeholder id never reaches the response.
    Node coordinator = description.coordinator();
    // State and type can be null in the description and stay null instead of being turned into
    // text; the member count is the size of the member list.
    return new ConsumerGroup()
        .setGroupId(description.groupId())
        .setState(description.groupState() == null ? null : description.groupState().toString())
        .setType(description.type() == null ? null : description.type().toString())
        .setMemberCount(description.members().size())
        .setCoordinatorId(coordinator == null || coordinator.isEmpty() ? null : coordinator.id());
  }

  public static AlertDto alertMapper(Alert alert) {
    // Copies the alert's id, cluster, name, message and creation time field by field.
    return new AlertDto()
        .setId(alert.getId())
        .setClusterId(alert.getClusterId())
        .setName(alert.getName())
        .setMessage(alert.getMessage())
        .setCreateDateTime(alert.getCreateDateTime());
  }
}

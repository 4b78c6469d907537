package com.dortafen.kafkador.util;

import com.dortafen.kafkador.domain.dto.RecordFilterDto;
import com.dortafen.kafkador.domain.dto.TopicRecordDto;

import java.util.List;

/** Whether a decoded record passes every filter. */
public final class RecordFilterMatcher {

  private RecordFilterMatcher() {
  }

  /** True for no filters; a null key or value matches no filter. */
  public static boolean matches(TopicRecordDto record, List<RecordFilterDto> filters) {
    if (filters == null || filters.isEmpty()) {
      return true;
    }
    for (RecordFilterDto filter : filters) {
      String text = filter.getField() == RecordFilterDto.Field.KEY ? record.getKey() : record.getValue();
      if (text == null) {
        return false;
      }
      boolean holds = switch (filter.getOperator()) {
        case CONTAINS -> text.contains(filter.getValue());
        case EQUALS -> text.equals(filter.getValue());
      };
      if (!holds) {
        return false;
      }
    }
    return true;
  }
}

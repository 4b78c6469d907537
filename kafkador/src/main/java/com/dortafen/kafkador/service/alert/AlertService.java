/*
 * Read-only access to alerts as DTOs, either as a paged list or as one alert by ID.
 */
package com.dortafen.kafkador.service.alert;

import com.dortafen.kafkador.domain.dto.AlertDto;
import com.dortafen.kafkador.exception.AlertNotFoundException;

import java.util.List;

import org.springframework.data.domain.Pageable;

public interface AlertService {
    List<AlertDto> getAlerts(Pageable pageable);
    AlertDto getAlert(Integer id) throws AlertNotFoundException;
}

/*
 * Reads alerts from the repository and converts each entity to a DTO through DtoMapper, for a
 * requested page or a single ID.
 */
package com.dortafen.kafkador.service.alert;

import com.dortafen.kafkador.domain.dto.AlertDto;
import com.dortafen.kafkador.exception.AlertNotFoundException;
import com.dortafen.kafkador.repository.AlertRepository;
import com.dortafen.kafkador.util.DtoMapper;

import java.util.List;
import java.util.stream.Collectors;

import lombok.NoArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.data.domain.Pageable;
import org.springframework.stereotype.Service;

@Slf4j
@NoArgsConstructor
@Service(value = "AlertService")
public class AlertServiceImp implements AlertService {

    /**
     * Injected on the field because the class has only a no-args constructor, so the field stays
     * null if the class is built outside Spring.
     */
    @Autowired
    AlertRepository alertRepository;

    @Override
    public List<AlertDto> getAlerts(Pageable pageable) {
        // Only the entries of the requested page are mapped, and paging metadata such as the total
        // count is lost in the plain list.
        return alertRepository.findAll(pageable).stream().map(DtoMapper::alertMapper).collect(Collectors.toList());
    }

    @Override
    public AlertDto getAlert(Integer id) throws AlertNotFoundException {
        // A missing ID becomes a checked AlertNotFoundException instead of an empty Optional.
        return alertRepository.findById(id)
                .map(DtoMapper::alertMapper)
                .orElseThrow(() -> new AlertNotFoundException("Alert with given ID not found!"));
    }
}

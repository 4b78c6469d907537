/*
 * Spring component that receives the application config, a task scheduler, an executor, the
 * application context and the observer settings service through Lombok's required-args
 * constructor.
 */
package com.dortafen.kafkador.component;

import com.dortafen.kafkador.config.ApplicationConfig;
import com.dortafen.kafkador.domain.dto.ObserverConfigDto;
import com.dortafen.kafkador.service.config.KafkadorConfigService;

import jakarta.annotation.PostConstruct;

import java.util.concurrent.ExecutorService;

import lombok.RequiredArgsConstructor;
import lombok.extern.slf4j.Slf4j;

import org.springframework.beans.factory.annotation.Qualifier;
import org.springframework.context.ApplicationContext;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.stereotype.Component;

@Component
@RequiredArgsConstructor
@Slf4j
public class MetricsCaptureComponent {

  private final ApplicationConfig applicationConfig;

  /**
   * Available as a bean because the application class enables scheduling.
   */
  private final TaskScheduler taskScheduler;

  private final ExecutorService executorService;

  private final ApplicationContext applicationContext;

  /**
   * Names the KafkadorConfigService bean meant here, the one for observer settings.
   */
  @Qualifier("ObserverKafkadorConfigService")
  private final KafkadorConfigService<ObserverConfigDto, ObserverConfigDto> kafkadorConfigService;

  /**
   * Spring calls this once, after every final field above is set.
   */
  @PostConstruct
  public void init() {
  }


}

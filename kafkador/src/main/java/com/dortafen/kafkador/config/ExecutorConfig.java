/*
 * Exposes one shared fixed pool of ten threads as the consumer executor bean. Tasks beyond ten
 * running at once wait in the pool's queue.
 */
package com.dortafen.kafkador.config;

import java.util.concurrent.ExecutorService;
import java.util.concurrent.Executors;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class ExecutorConfig {

    @Bean
    public ExecutorService consumerExecutorService() {
        return Executors.newFixedThreadPool(10);
    }
}

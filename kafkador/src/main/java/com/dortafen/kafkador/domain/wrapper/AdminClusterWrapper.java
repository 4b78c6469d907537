package com.dortafen.kafkador.domain.wrapper;

import com.dortafen.kafkador.domain.dto.ClusterDto;

import lombok.Data;
import lombok.experimental.Accessors;

import org.apache.kafka.clients.admin.Admin;

/**
 * Chained setters return this, so fields can be assigned in one expression.
 */
@Data
@Accessors(chain = true)
public class AdminClusterWrapper {

    private Admin admin;
    private ClusterDto cluster;

    /**
     * Nanotime until which the cluster's last probe counted as successful, meaning it may be
     * used without another probe. Written and read by concurrent requests (so {@code volatile});
     * {@code null} until a probe has succeeded.
     */
    private volatile Long healthyUntilNanos;

}

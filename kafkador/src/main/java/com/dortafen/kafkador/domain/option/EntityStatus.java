package com.dortafen.kafkador.domain.option;

/**
 * Lifecycle status of an entity.
 *
 * <ul>
 *   <li>{@link #ACTIVE}   - Entity is active and operational</li>
 *   <li>{@link #INACTIVE} - Entity is temporarily disabled, retains configuration</li>
 *   <li>{@link #DELETED}  - Entity is marked as deleted</li>
 * </ul>
 */
public enum EntityStatus {
    /**
     * Declaration order fixes ordinal() and the order of values().
     */
    ACTIVE,
    INACTIVE,
    DELETED
}

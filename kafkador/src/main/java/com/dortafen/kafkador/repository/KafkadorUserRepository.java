/*
 * Spring Data JPA access to KafkadorUser entities, keyed by Integer id.
 */
package com.dortafen.kafkador.repository;

import com.dortafen.kafkador.domain.model.KafkadorUser;

import java.util.Optional;

import org.springframework.data.jpa.repository.JpaRepository;

public interface KafkadorUserRepository extends JpaRepository<KafkadorUser, Integer> {
    /**
     * Matching ignores case, so "Admin" and "admin" find the same user.
     */
    Optional<KafkadorUser> findByUsernameIgnoreCase(String username);
}

/*
 * Under the jdbc profile, registers the lock manager as the JDBC-backed implementation, built from
 * the context's JdbcTemplate.
 */
package org.zalando.resourcelock.sample.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.zalando.resourcelock.ResourceLockManager;
import org.zalando.resourcelock.ResourceLockManagerJdbcImpl;

@Configuration
@Profile("jdbc")
public class ResourceLockManagerJdbcConfiguration {

    /**
     * The sibling profile classes declare a method with this same name, so turning on more than
     * one profile makes them compete for the same bean.
     */
    @Bean
    public ResourceLockManager resourceLockManager(final JdbcTemplate jdbcTemplate) {
        return new ResourceLockManagerJdbcImpl(jdbcTemplate);
    }

}

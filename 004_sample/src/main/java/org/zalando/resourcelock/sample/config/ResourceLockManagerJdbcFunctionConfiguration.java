/*
 * Under the jdbc-function profile, registers the lock manager as the JDBC function-based
 * implementation, built from the context's JdbcTemplate.
 */
package org.zalando.resourcelock.sample.config;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;
import org.springframework.context.annotation.Profile;
import org.springframework.jdbc.core.JdbcTemplate;
import org.zalando.resourcelock.ResourceLockManager;
import org.zalando.resourcelock.ResourceLockManagerJdbcFunctionImpl;

@Configuration
@Profile("jdbc-function")
public class ResourceLockManagerJdbcFunctionConfiguration {

    @Bean
    public ResourceLockManager resourceLockManager(final JdbcTemplate jdbcTemplate) {
        // Differs from the jdbc profile's bean only in which implementation class it creates,
        // since both take the same JdbcTemplate.
        return new ResourceLockManagerJdbcFunctionImpl(jdbcTemplate);
    }

}

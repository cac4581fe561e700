/*
 * Replaces the two SQL statements with single-row SELECTs that call database functions. The base
 * class still translates DataAccessException into ResourceLockException.
 */
package org.zalando.resourcelock;

import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Locks through the SQL functions acquire_resource_lock and release_resource_lock
 * (resource-lock.sql), on the same table as ResourceLockManagerJdbcImpl.
 */
public class ResourceLockManagerJdbcFunctionImpl extends ResourceLockManagerJdbcImpl {

    public ResourceLockManagerJdbcFunctionImpl(JdbcTemplate jdbcTemplate) {
        super(jdbcTemplate);
    }

    @Override
    protected boolean insertLock(String resourceName, String owner, Integer timeout) {
        // The CAST lets a null timeout be bound as an integer. The function's boolean is returned
        // as it is, so the function alone decides whether the lock was taken.
        return jdbcTemplate.queryForObject("SELECT acquire_resource_lock(?, ?, CAST(? AS integer))", Boolean.class,
                resourceName, owner, timeout);
    }

    @Override
    protected void deleteLock(String resourceName, String owner) {
        // The boolean result is discarded, so release reports nothing either way.
        jdbcTemplate.queryForObject("SELECT release_resource_lock(?, ?)", Boolean.class, resourceName, owner);
    }

}

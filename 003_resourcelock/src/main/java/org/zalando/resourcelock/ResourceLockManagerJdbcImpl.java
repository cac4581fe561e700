/*
 * Keeps locks in a PostgreSQL table through JdbcTemplate. The public methods delegate to the
 * protected insertLock and deleteLock, which subclasses override, and turn any DataAccessException
 * into a ResourceLockException.
 */
package org.zalando.resourcelock;

import org.springframework.dao.DataAccessException;
import org.springframework.jdbc.core.JdbcTemplate;

/**
 * Locks are rows of the table resource_lock (resource-lock.sql); taking one is a single statement
 * that inserts the row or takes over a lapsed one, so that only one caller can win.
 */
public class ResourceLockManagerJdbcImpl implements ResourceLockManager {

    /**
     * A new name inserts a row, while an existing row is overwritten only when its expires_at is
     * in the past. With timeout 10 the row expires ten seconds after now(). A null timeout makes
     * expires_at null, and since null < now() is never true, such a row is never taken over.
     */
    private static final String ACQUIRE = "INSERT INTO resource_lock (resource_name, owner, expires_at) "
            + "VALUES (?, ?, now() + CAST(? AS integer) * interval '1 second') "
            + "ON CONFLICT (resource_name) DO UPDATE SET owner = excluded.owner, expires_at = excluded.expires_at "
            + "WHERE resource_lock.expires_at < now()";

    /**
     * Both the name and the owner must match, so one owner cannot remove another's lock. When
     * nothing matches, nothing is deleted and nothing is raised.
     */
    private static final String RELEASE = "DELETE FROM resource_lock WHERE resource_name = ? AND owner = ?";

    protected final JdbcTemplate jdbcTemplate;

    public ResourceLockManagerJdbcImpl(JdbcTemplate jdbcTemplate) {
        this.jdbcTemplate = jdbcTemplate;
    }

    @Override
    public boolean acquireLock(String resourceName, String owner) throws ResourceLockException {
        return acquire(resourceName, owner, null);
    }

    @Override
    public boolean acquireLock(String resourceName, String owner, int timeout) throws ResourceLockException {
        return acquire(resourceName, owner, timeout);
    }

    private boolean acquire(String resourceName, String owner, Integer timeout) {
        try {
            return insertLock(resourceName, owner, timeout);
        } catch (DataAccessException e) {
            throw new ResourceLockException("Failed to acquire lock on " + resourceName, e);
        }
    }

    @Override
    public void releaseLock(String resourceName, String owner) throws ResourceLockException {
        try {
            deleteLock(resourceName, owner);
        } catch (DataAccessException e) {
            throw new ResourceLockException("Failed to release lock on " + resourceName, e);
        }
    }

    /**
     * A null timeout gives a lock that lasts until it is released.
     */
    protected boolean insertLock(String resourceName, String owner, Integer timeout) {
        // The update count is 1 when the row was inserted or taken over. It is 0 when the
        // conflict's WHERE clause fails because the current lock is still valid, which yields
        // false.
        return jdbcTemplate.update(ACQUIRE, resourceName, owner, timeout) == 1;
    }

    protected void deleteLock(String resourceName, String owner) {
        jdbcTemplate.update(RELEASE, resourceName, owner);
    }

}

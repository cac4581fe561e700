-- The locks of ResourceLockManagerJdbcImpl and ResourceLockManagerJdbcFunctionImpl: a lock with no
-- expiry lasts until it is released. Runs at each start (spring.datasource.schema).
CREATE TABLE IF NOT EXISTS resource_lock (
    resource_name text PRIMARY KEY,
    owner text NOT NULL,
    expires_at timestamptz
);

CREATE OR REPLACE FUNCTION acquire_resource_lock(p_resource_name text, p_owner text, p_timeout integer)
RETURNS boolean AS '
    WITH acquired AS (
        INSERT INTO resource_lock (resource_name, owner, expires_at)
        VALUES (p_resource_name, p_owner, now() + p_timeout * interval ''1 second'')
        ON CONFLICT (resource_name) DO UPDATE SET owner = excluded.owner, expires_at = excluded.expires_at
        WHERE resource_lock.expires_at < now()
        RETURNING 1)
    SELECT count(*) = 1 FROM acquired
' LANGUAGE sql;

CREATE OR REPLACE FUNCTION release_resource_lock(p_resource_name text, p_owner text)
RETURNS boolean AS '
    WITH released AS (
        DELETE FROM resource_lock WHERE resource_name = p_resource_name AND owner = p_owner
        RETURNING 1)
    SELECT count(*) = 1 FROM released
' LANGUAGE sql;

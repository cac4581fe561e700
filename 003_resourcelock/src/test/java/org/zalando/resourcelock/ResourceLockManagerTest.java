/*
 * Runs the same tests over three pairs of managers: etcd, SQL statements and SQL functions. Each
 * pair holds a manager on a working back end and one whose back end refuses access, either etcd on
 * an unused port or the database with a different password. The parameters method creates the lock
 * table from resource-lock.sql before any test runs. Each test instance uses a fresh resource
 * name, so tests do not see each other's locks.
 */
package org.zalando.resourcelock;

import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import java.util.Arrays;
import java.util.Collections;

import javax.sql.DataSource;

import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.springframework.core.io.ClassPathResource;
import org.springframework.jdbc.core.JdbcTemplate;
import org.springframework.jdbc.datasource.DriverManagerDataSource;
import org.springframework.jdbc.datasource.init.ResourceDatabasePopulator;
import org.springframework.web.client.RestTemplate;
import org.zalando.boot.etcd.EtcdClient;

/**
 * Runs against PostgreSQL and etcd on 127.0.0.1 (see README).
 */
@RunWith(Parameterized.class)
public class ResourceLockManagerTest {

    @Parameters(name = "{0}")
    public static Iterable<Object[]> managers() {
        DataSource dataSource = dataSource("backend");
        new ResourceDatabasePopulator(new ClassPathResource("resource-lock.sql")).execute(dataSource);
        // This data source's password differs from the working one, and backEndFailure expects the
        // resulting failure to surface as a ResourceLockException.
        JdbcTemplate unreachable = new JdbcTemplate(dataSource("wrong"));
        return Arrays.asList(new Object[][] {
            { "etcd", new ResourceLockManagerEtcdImpl(etcdClient("http://127.0.0.1:2379"), "/resource-lock-test"),
                new ResourceLockManagerEtcdImpl(etcdClient("http://127.0.0.1:1"), "/resource-lock-test") },
            { "jdbc", new ResourceLockManagerJdbcImpl(new JdbcTemplate(dataSource)),
                new ResourceLockManagerJdbcImpl(unreachable) },
            { "jdbc-function", new ResourceLockManagerJdbcFunctionImpl(new JdbcTemplate(dataSource)),
                new ResourceLockManagerJdbcFunctionImpl(unreachable) } });
    }

    private static DataSource dataSource(String password) {
        return new DriverManagerDataSource("jdbc:postgresql://127.0.0.1:5432/backend", "backend", password);
    }

    private static EtcdClient etcdClient(String location) {
        return new EtcdClient(new RestTemplate(), Collections.singletonList(location));
    }

    private final ResourceLockManager manager;

    private final ResourceLockManager failing;

    private final String resource = "resource-" + System.nanoTime();

    public ResourceLockManagerTest(String name, ResourceLockManager manager, ResourceLockManager failing) {
        this.manager = manager;
        this.failing = failing;
    }

    @Test
    public void acquireAndRelease() {
        // The first acquire wins. The same owner asking again loses, because locks are not
        // re-entrant, and a second owner loses too. A release by "two" is ignored while "one"
        // holds the lock, and once "one" releases, "two" wins.
        assertTrue(manager.acquireLock(resource, "one"));
        assertFalse(manager.acquireLock(resource, "one"));
        assertFalse(manager.acquireLock(resource, "two", 10));
        manager.releaseLock(resource, "two");
        assertFalse(manager.acquireLock(resource, "two"));
        manager.releaseLock(resource, "one");
        assertTrue(manager.acquireLock(resource, "two"));
        manager.releaseLock(resource, "two");
    }

    @Test
    public void lapsedLockCanBeTaken() throws InterruptedException {
        // The lock lasts 1 second. After 2.5 seconds it has lapsed in every back end, through the
        // etcd TTL or a past expires_at, so another owner takes it without any release.
        assertTrue(manager.acquireLock(resource, "one", 1));
        assertFalse(manager.acquireLock(resource, "two", 1));
        Thread.sleep(2500);
        assertTrue(manager.acquireLock(resource, "two"));
        manager.releaseLock(resource, "two");
    }

    @Test(expected = ResourceLockException.class)
    public void backEndFailure() {
        // A failing back end must raise ResourceLockException rather than return false, since the
        // failure is not contention.
        failing.acquireLock(resource, "one");
    }

}

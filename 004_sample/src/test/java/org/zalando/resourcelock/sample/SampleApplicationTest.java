/*
 * Starts the application once per profile, each against its own back end. The test waits until the
 * scheduled task logs that it released the lock, checks that the task had held it, and then takes
 * and releases that lock itself through the same manager bean.
 */
package org.zalando.resourcelock.sample;

import static org.junit.Assert.assertTrue;

import java.util.Arrays;

import org.junit.Rule;
import org.junit.Test;
import org.junit.runner.RunWith;
import org.junit.runners.Parameterized;
import org.junit.runners.Parameterized.Parameters;
import org.springframework.boot.SpringApplication;
import org.springframework.boot.test.rule.OutputCapture;
import org.springframework.context.ConfigurableApplicationContext;
import org.zalando.resourcelock.ResourceLockManager;

/**
 * Starts the program with each profile against its back end on 127.0.0.1 (see README).
 */
@RunWith(Parameterized.class)
public class SampleApplicationTest {

    @Parameters(name = "{0}")
    public static Iterable<String> profiles() {
        return Arrays.asList("etcd", "jdbc", "jdbc-function");
    }

    @Rule
    public OutputCapture output = new OutputCapture();

    private final String profile;

    public SampleApplicationTest(String profile) {
        this.profile = profile;
    }

    @Test
    public void taskTakesAndReleasesTheLock() throws InterruptedException {
        try (ConfigurableApplicationContext context = SpringApplication.run(SampleApplication.class,
                "--spring.profiles.active=" + profile)) {
            // The wait ends at the first release message, or after at most 100 × 100 ms, about ten
            // seconds.
            for (int i = 0; i < 100 && !output.toString().contains("released the lock on sample-resource"); i++) {
                Thread.sleep(100);
            }
            assertTrue(output.toString().contains("holds the lock on sample-resource"));
            ResourceLockManager manager = context.getBean(ResourceLockManager.class);
            // A different owner with a 5-second timeout must be able to take the lock that the
            // task released.
            assertTrue(manager.acquireLock("sample-resource", "test", 5));
            manager.releaseLock("sample-resource", "test");
        }
    }

}

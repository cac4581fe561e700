/*
 * Shares one auto-configured context across all tests; it is started before the first test and
 * closed after the last. The tests cover recursive reads, the error codes etcd answers with,
 * errorCode 0 when no location answers, and the absence of the bean when it is disabled.
 */
package org.zalando.boot.etcd;

import static org.assertj.core.api.Assertions.assertThat;
import static org.junit.Assert.fail;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.AfterClass;
import org.junit.BeforeClass;
import org.junit.Test;
import org.springframework.boot.autoconfigure.EnableAutoConfiguration;
import org.springframework.boot.builder.SpringApplicationBuilder;
import org.springframework.context.ConfigurableApplicationContext;
import org.springframework.context.annotation.Configuration;
import org.springframework.web.client.RestTemplate;

/**
 * Runs against etcd on 127.0.0.1:2379 (see README), through the client that the auto-configuration
 * creates; its first location cannot be reached, so that each request falls over to the second.
 */
public class EtcdClientTest {

    @Configuration
    @EnableAutoConfiguration
    static class Application {
    }

    private static ConfigurableApplicationContext context;

    private static EtcdClient client;

    /**
     * JUnit creates a new instance for each test, so each test works under its own key.
     */
    private final String key = "/etcd-client-test-" + System.nanoTime();

    @BeforeClass
    public static void start() {
        context = new SpringApplicationBuilder(Application.class).properties(
                "zalando.etcd.location=http://127.0.0.1:1,http://127.0.0.1:2379",
                "zalando.etcd.update-locations=false").run();
        client = context.getBean(EtcdClient.class);
    }

    @AfterClass
    public static void stop() {
        context.close();
    }

    @Test
    public void recursiveGetReturnsTheChildren() throws EtcdException {
        client.putIfAbsent(key + "/a", "one", null);
        // Child b has a 60-second TTL while child a has none, and both must still be listed.
        client.putIfAbsent(key + "/b", "two", 60);
        List<String> values = new ArrayList<>();
        // With recursive set to true, the returned node is the directory itself and its nodes are
        // the children.
        for (EtcdNode node : client.get(key, true).getNode().getNodes()) {
            values.add(node.getValue());
        }
        assertThat(values).containsOnly("one", "two");
    }

    @Test
    public void errorsCarryTheirCode() throws EtcdException {
        // The sequence runs as follows: 100 for a missing key, 105 when putIfAbsent meets an
        // existing key, and 101 when compareAndDelete is given a different value. The delete then
        // succeeds with the right value, after which the key is missing again.
        assertErrorCode(100, () -> client.get(key, false));
        client.putIfAbsent(key, "one", null);
        assertErrorCode(105, () -> client.putIfAbsent(key, "two", null));
        assertErrorCode(101, () -> client.compareAndDelete(key, "two"));
        client.compareAndDelete(key, "one");
        assertErrorCode(100, () -> client.get(key, false));
    }

    @Test
    public void unreachableAfterRetries() {
        EtcdClient unreachable = new EtcdClient(new RestTemplate(), Arrays.asList("http://127.0.0.1:1"));
        // With one retry the single location is tried in two rounds, retryDuration apart (zero
        // unless set), before errorCode 0 is raised.
        unreachable.setRetryCount(1);
        assertErrorCode(0, () -> unreachable.get(key, false));
    }

    @Test
    public void disabled() {
        try (ConfigurableApplicationContext disabled = new SpringApplicationBuilder(Application.class)
                .properties("zalando.etcd.enabled=false").run()) {
            assertThat(disabled.getBeansOfType(EtcdClient.class)).isEmpty();
        }
    }

    /**
     * This interface lets the lambdas throw the checked EtcdException.
     */
    interface Request {
        void run() throws EtcdException;
    }

    private static void assertErrorCode(int errorCode, Request request) {
        try {
            request.run();
            // Reached only when the request did not throw. An exception other than EtcdException
            // also fails the test.
            fail("no EtcdException");
        } catch (EtcdException e) {
            assertThat(e.getErrorCode()).isEqualTo(errorCode);
        }
    }

}

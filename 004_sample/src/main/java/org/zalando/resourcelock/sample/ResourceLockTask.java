package org.zalando.resourcelock.sample;

import java.util.UUID;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.scheduling.annotation.Scheduled;
import org.springframework.stereotype.Component;
import org.zalando.resourcelock.ResourceLockManager;

/**
 * Every few seconds tries to take the lock on one resource for this instance, holds it for a
 * moment when it gets it, then releases it.
 */
@Component
public class ResourceLockTask {

    private static final Logger LOG = LoggerFactory.getLogger(ResourceLockTask.class);

    private static final String RESOURCE = "sample-resource";

    private final String owner = UUID.randomUUID().toString();

    @Autowired
    private ResourceLockManager resourceLockManager;

    @Scheduled(fixedDelay = 5_000)
    public void run() throws InterruptedException {
        if (!resourceLockManager.acquireLock(RESOURCE, owner, 10)) {
            LOG.info("{} did not get the lock on {}", owner, RESOURCE);
            return;
        }
        try {
            LOG.info("{} holds the lock on {}", owner, RESOURCE);
            Thread.sleep(2_000);
        } finally {
            resourceLockManager.releaseLock(RESOURCE, owner);
            LOG.info("{} released the lock on {}", owner, RESOURCE);
        }
    }

}

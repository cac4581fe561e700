/*
 * Starts the Spring application with scheduling turned on, and supplies the TaskScheduler bean
 * that Spring's scheduling uses to run the app's scheduled methods.
 */
package org.zalando.resourcelock.sample;

import org.springframework.boot.SpringApplication;
import org.springframework.boot.autoconfigure.SpringBootApplication;
import org.springframework.context.annotation.Bean;
import org.springframework.scheduling.TaskScheduler;
import org.springframework.scheduling.annotation.EnableScheduling;
import org.springframework.scheduling.concurrent.ThreadPoolTaskScheduler;

@SpringBootApplication
@EnableScheduling
public class SampleApplication {

    @Bean
    public TaskScheduler taskScheduler() {
        final ThreadPoolTaskScheduler executor = new ThreadPoolTaskScheduler();
        // Lets a task that is already running finish when the context shuts down, rather than
        // being interrupted.
        executor.setWaitForTasksToCompleteOnShutdown(true);
        return executor;
    }

    public static void main(final String[] args) throws Exception {
        SpringApplication.run(SampleApplication.class, args);
    }
}

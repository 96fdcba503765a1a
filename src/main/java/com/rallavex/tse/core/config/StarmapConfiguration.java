/*
 * Wires the scheduler library's parts as Spring beans. The scheduler reads tasks through a
 * TaskServiceAdapter taken from the Spring context. One TaskPublisher is shared by the command
 * publisher and the task executor, and both are built on the same scheduler. TaskManager injects
 * the two publishers.
 */
package com.rallavex.tse.core.config;

import com.rallavex.starmap.scheduler.StarmapScheduler;
import com.rallavex.starmap.scheduler.process.CommandPublisher;
import com.rallavex.starmap.scheduler.task.StarmapTaskExecutor;
import com.rallavex.starmap.scheduler.task.TaskPublisher;
import com.rallavex.starmap.service.TaskServiceAdapter;

import org.springframework.context.annotation.Bean;
import org.springframework.context.annotation.Configuration;

@Configuration
public class StarmapConfiguration {

    @Bean
    public StarmapScheduler starmapScheduler(TaskServiceAdapter taskServiceAdapter) {
        return new StarmapScheduler(taskServiceAdapter);
    }

    @Bean
    public TaskPublisher taskPublisher() {
        return new TaskPublisher();
    }

    @Bean
    public CommandPublisher commandPublisher(StarmapScheduler starmapScheduler, TaskPublisher taskPublisher) {
        // Receives the same scheduler and publisher instances as the executor bean below.
        return new CommandPublisher(starmapScheduler, taskPublisher);
    }

    @Bean
    public StarmapTaskExecutor starmapTaskExecutor(StarmapScheduler starmapScheduler, TaskPublisher taskPublisher) {
        return new StarmapTaskExecutor(starmapScheduler, taskPublisher);
    }
}

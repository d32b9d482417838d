// Stand-in for the Velocity API.
package com.velocitypowered.api.scheduler;

import java.util.concurrent.TimeUnit;

// Runs plug-in tasks later.
public interface Scheduler {
    TaskBuilder buildTask(Object plugin, Runnable task);

    interface TaskBuilder {
        TaskBuilder delay(long time, TimeUnit unit);

        /**
         * Returns nothing here, unlike Velocity, where schedule gives back a ScheduledTask.
         */
        void schedule();
    }
}

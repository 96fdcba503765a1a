/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.scheduler.task;

import com.rallavex.starmap.service.TaskServiceAdapter;

import java.util.ArrayDeque;
import java.util.Deque;
import java.util.LinkedHashSet;
import java.util.Set;
import java.util.function.BiPredicate;

/**
 * Walks the post relations of a task breadth-first, each relation once.
 */
public class DirectedTaskIterator {

    private final Long taskId;

    private final TaskServiceAdapter taskServiceAdapter;

    private final Set<Long> usedTaskIds = new LinkedHashSet<>();

    public DirectedTaskIterator(Long taskId, TaskServiceAdapter taskServiceAdapter) {
        this.taskId = taskId;
        this.taskServiceAdapter = taskServiceAdapter;
    }

    /** The callback gets (preId, postId); the walk descends past a relation only when it returns true. */
    public void forEachTaskRelation(BiPredicate<Long, Long> callback) {
        Deque<Long> queue = new ArrayDeque<>();
        usedTaskIds.add(taskId);
        queue.add(taskId);
        while (!queue.isEmpty()) {
            Long preId = queue.poll();
            for (Long postId : taskServiceAdapter.listPostTaskIds(preId)) {
                if (callback.test(preId, postId) && usedTaskIds.add(postId)) {
                    queue.add(postId);
                }
            }
        }
    }

    public Set<Long> getUsedTaskIds() {
        return usedTaskIds;
    }
}

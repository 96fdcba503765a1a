/*
 * Reports one node, by id and address, together with the ids of the task instances it is
 * executing.
 */
package com.rallavex.tse.core.model.worker;

import java.util.List;

import lombok.Data;

@Data
public class WorkerTaskStatus {

    private Long nodeId;

    private String ip;

    private Integer port;

    private List<Long> executingTaskInstanceIds;
}

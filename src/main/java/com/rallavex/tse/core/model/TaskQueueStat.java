/*
 * Pairs a resource group id with a task count; it is not a table entity.
 */
package com.rallavex.tse.core.model;

import lombok.Data;

@Data
public class TaskQueueStat {

    private Long resourceGroupId;

    private Integer taskCnt;
}

/*
 * Task queue view: the TaskQueue model plus executingCnt, which the tests expect to be 0 for the
 * queue of a new resource group.
 */
package com.rallavex.tse.web.vo;

import com.rallavex.tse.core.model.TaskQueue;

import lombok.Data;

@Data
public class TaskQueueVO extends TaskQueue {

    private Integer executingCnt;
}

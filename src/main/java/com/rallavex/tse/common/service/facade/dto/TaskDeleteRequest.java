/*
 * Ids of tasks that asyncDeleteTask removes, one pool job per id.
 */
package com.rallavex.tse.common.service.facade.dto;

import java.io.Serializable;
import java.util.List;

import lombok.Data;

@Data
public class TaskDeleteRequest implements Serializable {

    private List<Long> taskIds;
}

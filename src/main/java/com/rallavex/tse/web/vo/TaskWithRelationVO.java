/*
 * Task DTO view extended with preceding and following task id lists plus executing info.
 */
package com.rallavex.tse.web.vo;

import com.rallavex.tse.common.service.facade.dto.TaskDTO;
import lombok.Data;
import lombok.ToString;

import java.util.List;

@Data
@ToString(callSuper = true)
public class TaskWithRelationVO extends TaskDTO {

    private static final long serialVersionUID = -2526359901415317783L;

    private List<Long> preTaskIds;

    private List<Long> postTaskIds;

    private TaskExecutingInfoVO mergeableExecutingTask;
}

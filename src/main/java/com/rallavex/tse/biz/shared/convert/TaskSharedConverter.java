/*
 * Declares the conversions between facade DTOs and the scheduler model for processes, tasks and
 * relations; MapStruct's Mappers.getMapper loads the implementation class named after the
 * interface with an Impl suffix as the shared instance.
 */
package com.rallavex.tse.biz.shared.convert;

import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.tse.common.service.facade.dto.TaskDTO;
import com.rallavex.tse.common.service.facade.dto.TaskProcessDTO;
import com.rallavex.tse.common.service.facade.dto.TaskRelationDTO;

import org.mapstruct.factory.Mappers;

public interface TaskSharedConverter {

    TaskSharedConverter INSTANCE = Mappers.getMapper(TaskSharedConverter.class);

    TaskProcess convertToProcess(TaskProcessDTO processDTO);

    Task convertToTask(TaskDTO taskDTO);

    TaskRelation convertTaskRelation(TaskRelationDTO relationDTO);

    TaskDTO convertToTaskDTO(Task task);
}

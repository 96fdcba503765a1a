/*
 * Implements CommonVOConverter one field at a time. Each public method returns null for null
 * input, then builds the view object with its setters, passing most values through as the same
 * objects; lists and process maps are copied into new ArrayList or HashMap containers whose
 * elements are still shared, and JSON data is wrapped in a new JSONObject. The Task path also
 * converts StrategyConfig through the protected helpers below, which turn each trigger enum
 * constant into StrategyConfigDTO's nested enum, and plugin config through the interface's
 * convertToConfig.
 */
package com.rallavex.tse.web.convert;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.core.model.StrategyConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.starmap.core.model.TriggerPostStrategyEnum;
import com.rallavex.tse.common.service.facade.dto.StrategyConfigDTO;
import com.rallavex.tse.common.service.facade.dto.TaskDTO;
import com.rallavex.tse.common.service.facade.dto.TaskRelationDTO;
import com.rallavex.tse.core.model.TaskQueue;
import com.rallavex.tse.web.vo.TaskProcessVO;
import com.rallavex.tse.web.vo.TaskQueueVO;
import com.rallavex.tse.web.vo.TaskWithRelationVO;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;

public class CommonVOConverterImpl implements CommonVOConverter {

    /**
     * From the DTO, strategy config, schedule settings and plugin config already have the view's
     * types and pass through unchanged.
     */
    @Override
    public TaskWithRelationVO convertToTaskWithRelationVO(TaskDTO taskDTO) {
        if ( taskDTO == null ) {
            return null;
        }

        TaskWithRelationVO taskWithRelationVO = new TaskWithRelationVO(  );

        taskWithRelationVO.setId( taskDTO.getId() );
        taskWithRelationVO.setProcessId( taskDTO.getProcessId() );
        taskWithRelationVO.setGuid( taskDTO.getGuid() );
        taskWithRelationVO.setTenantId( taskDTO.getTenantId() );
        taskWithRelationVO.setWorkspaceId( taskDTO.getWorkspaceId() );
        taskWithRelationVO.setStrategyConfig( taskDTO.getStrategyConfig() );
        taskWithRelationVO.setScheduleType( taskDTO.getScheduleType() );
        taskWithRelationVO.setScheduleConfig( taskDTO.getScheduleConfig() );
        taskWithRelationVO.setPluginConfig( taskDTO.getPluginConfig() );
        List<TaskRelationDTO> list = taskDTO.getPreTaskRelations();
        // A null relation list leaves the view's field unset instead of becoming an empty list;
        // the same holds for data below.
        if ( list != null ) {
            taskWithRelationVO.setPreTaskRelations( new ArrayList<>( list ) );
        }
        taskWithRelationVO.setCreateOperator( taskDTO.getCreateOperator() );
        taskWithRelationVO.setUpdateOperator( taskDTO.getUpdateOperator() );
        taskWithRelationVO.setGmtCreate( taskDTO.getGmtCreate() );
        taskWithRelationVO.setGmtUpdate( taskDTO.getGmtUpdate() );
        taskWithRelationVO.setType( taskDTO.getType() );
        JSONObject jSONObject = taskDTO.getData();
        if ( jSONObject != null ) {
            taskWithRelationVO.setData( new JSONObject( jSONObject ) );
        }

        return taskWithRelationVO;
    }

    /**
     * From the Task model, strategy and plugin config need converting, and this overload sets no
     * schedule type, schedule config or pre-task relations on the view.
     */
    @Override
    public TaskWithRelationVO convertToTaskWithRelationVO(Task task) {
        if ( task == null ) {
            return null;
        }

        TaskWithRelationVO taskWithRelationVO = new TaskWithRelationVO(  );

        taskWithRelationVO.setId( task.getId() );
        taskWithRelationVO.setProcessId( task.getProcessId() );
        taskWithRelationVO.setGuid( task.getGuid() );
        taskWithRelationVO.setTenantId( task.getTenantId() );
        taskWithRelationVO.setWorkspaceId( task.getWorkspaceId() );
        // The model's StrategyConfig is a different type from the DTO the view holds, so it goes
        // through strategyConfigToStrategyConfigDTO; a null config stays null.
        taskWithRelationVO.setStrategyConfig( strategyConfigToStrategyConfigDTO( task.getStrategyConfig() ) );
        // convertToConfig turns the plugin config map into a PluginConfigDTO, giving null for a
        // null map.
        taskWithRelationVO.setPluginConfig( convertToConfig(task.getPluginConfig()));
        taskWithRelationVO.setCreateOperator( task.getCreateOperator() );
        taskWithRelationVO.setUpdateOperator( task.getUpdateOperator() );
        taskWithRelationVO.setGmtCreate( task.getGmtCreate() );
        taskWithRelationVO.setGmtUpdate( task.getGmtUpdate() );
        taskWithRelationVO.setType( task.getType() );
        Map<String, Object> map = task.getData();
        if ( map != null ) {
            taskWithRelationVO.setData( new JSONObject(map) );
        }

        return taskWithRelationVO;
    }

    /**
     * Straight copy: the task, total and waiting counts are taken as stored, and nothing is
     * derived from them.
     */
    @Override
    public TaskQueueVO convertToTaskQueueVO(TaskQueue taskQueue) {
        if ( taskQueue == null ) {
            return null;
        }

        TaskQueueVO taskQueueVO = new TaskQueueVO(  );

        taskQueueVO.setId( taskQueue.getId() );
        taskQueueVO.setTenantId( taskQueue.getTenantId() );
        taskQueueVO.setLastPullTime( taskQueue.getLastPullTime() );
        taskQueueVO.setTaskCnt( taskQueue.getTaskCnt() );
        taskQueueVO.setTotalTaskCnt( taskQueue.getTotalTaskCnt() );
        taskQueueVO.setResourceGroupId( taskQueue.getResourceGroupId() );
        taskQueueVO.setCreateOperator( taskQueue.getCreateOperator() );
        taskQueueVO.setUpdateOperator( taskQueue.getUpdateOperator() );
        taskQueueVO.setGmtCreate( taskQueue.getGmtCreate() );
        taskQueueVO.setGmtUpdate( taskQueue.getGmtUpdate() );
        taskQueueVO.setWaitTaskCnt( taskQueue.getWaitTaskCnt() );

        return taskQueueVO;
    }

    /**
     * Data and plugin config are copied into new HashMaps, so adding or removing keys on the view
     * does not touch the model's maps, though the values themselves are shared; strategy config is
     * passed through without conversion.
     */
    @Override
    public TaskProcessVO convertTaskProcess(TaskProcess taskProcess) {
        if ( taskProcess == null ) {
            return null;
        }

        TaskProcessVO taskProcessVO = new TaskProcessVO(  );

        taskProcessVO.setId( taskProcess.getId() );
        taskProcessVO.setTenantId( taskProcess.getTenantId() );
        taskProcessVO.setWorkspaceId( taskProcess.getWorkspaceId() );
        taskProcessVO.setName( taskProcess.getName() );
        taskProcessVO.setStatus( taskProcess.getStatus() );
        Map<String, Object> map = taskProcess.getData();
        if ( map != null ) {
            taskProcessVO.setData( new HashMap<String, Object>( map ) );
        }
        taskProcessVO.setStrategyConfig( taskProcess.getStrategyConfig() );
        Map<String, Object> map1 = taskProcess.getPluginConfig();
        if ( map1 != null ) {
            taskProcessVO.setPluginConfig( new HashMap<String, Object>( map1 ) );
        }
        taskProcessVO.setCreateOperator( taskProcess.getCreateOperator() );
        taskProcessVO.setUpdateOperator( taskProcess.getUpdateOperator() );
        taskProcessVO.setDeleteOperator( taskProcess.getDeleteOperator() );
        taskProcessVO.setGmtCreate( taskProcess.getGmtCreate() );
        taskProcessVO.setGmtUpdate( taskProcess.getGmtUpdate() );

        return taskProcessVO;
    }

    /**
     * Matching is by name through the switch, not by ordinal, so reordering either enum does not
     * affect the result; null maps to null.
     */
    protected StrategyConfigDTO.TriggerPostStrategyEnum triggerPostStrategyEnumToTriggerPostStrategyEnum(TriggerPostStrategyEnum triggerPostStrategyEnum) {
        if ( triggerPostStrategyEnum == null ) {
            return null;
        }

        StrategyConfigDTO.TriggerPostStrategyEnum triggerPostStrategyEnum1;

        switch ( triggerPostStrategyEnum ) {
            case FAILED_CONTINUE: triggerPostStrategyEnum1 = StrategyConfigDTO.TriggerPostStrategyEnum.FAILED_CONTINUE;
                break;
            case STOPPED_CONTINUE: triggerPostStrategyEnum1 = StrategyConfigDTO.TriggerPostStrategyEnum.STOPPED_CONTINUE;
                break;
            // Any model constant without a case here throws, which fails the whole Task
            // conversion, so a constant added to the model enum needs a case here and a
            // counterpart in the DTO enum.
            default: throw new IllegalArgumentException( "Unexpected enum constant: " + triggerPostStrategyEnum );
        }

        return triggerPostStrategyEnum1;
    }

    /**
     * Converts element by element in order, keeping size and positions: [STOPPED_CONTINUE, null]
     * becomes a two-element list with STOPPED_CONTINUE first and null second. A null list gives
     * null, not an empty list.
     */
    protected List<StrategyConfigDTO.TriggerPostStrategyEnum> triggerPostStrategyEnumListToTriggerPostStrategyEnumList(List<TriggerPostStrategyEnum> list) {
        if ( list == null ) {
            return null;
        }

        List<StrategyConfigDTO.TriggerPostStrategyEnum> list1 = new ArrayList<StrategyConfigDTO.TriggerPostStrategyEnum>( list.size() );
        for ( TriggerPostStrategyEnum triggerPostStrategyEnum : list ) {
            list1.add( triggerPostStrategyEnumToTriggerPostStrategyEnum( triggerPostStrategyEnum ) );
        }

        return list1;
    }

    /**
     * Retry times, retry delay, stop threshold and getScheduleExeMute's value are copied as is;
     * only the trigger strategy list needs translating between enum types.
     */
    protected StrategyConfigDTO strategyConfigToStrategyConfigDTO(StrategyConfig strategyConfig) {
        if ( strategyConfig == null ) {
            return null;
        }

        StrategyConfigDTO strategyConfigDTO = new StrategyConfigDTO();

        strategyConfigDTO.setScheduleExeMute(strategyConfig.getScheduleExeMute());
        strategyConfigDTO.setTriggerPostStrategy(triggerPostStrategyEnumListToTriggerPostStrategyEnumList(strategyConfig.getTriggerPostStrategy()));
        strategyConfigDTO.setRetryTimes(strategyConfig.getRetryTimes());
        strategyConfigDTO.setRetryDelaySecond(strategyConfig.getRetryDelaySecond());
        strategyConfigDTO.setStopThresholdSecond(strategyConfig.getStopThresholdSecond());
        return strategyConfigDTO;
    }

}

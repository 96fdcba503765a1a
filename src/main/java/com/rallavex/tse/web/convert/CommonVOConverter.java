/*
 * MapStruct mapper from task, task queue and task process models to view objects. INSTANCE is the
 * implementation that Mappers.getMapper finds by appending Impl to the interface name, here
 * CommonVOConverterImpl; StringToJSONConverter is listed in uses so its methods may serve
 * conversions between matching types.
 */
package com.rallavex.tse.web.convert;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.tse.common.service.facade.dto.PluginConfigDTO;
import com.rallavex.tse.common.service.facade.dto.TaskDTO;
import com.rallavex.tse.core.model.TaskQueue;
import com.rallavex.tse.core.service.convert.StringToJSONConverter;
import com.rallavex.tse.web.vo.TaskProcessVO;
import com.rallavex.tse.web.vo.TaskQueueVO;
import com.rallavex.tse.web.vo.TaskWithRelationVO;

import java.util.Map;
import java.util.Objects;

import org.mapstruct.Mapper;
import org.mapstruct.factory.Mappers;

@Mapper(uses = StringToJSONConverter.class)
public interface CommonVOConverter {
    CommonVOConverter INSTANCE = Mappers.getMapper(CommonVOConverter.class);

    /**
     * 将 TaskDTO 对象转换为 TaskWithRelationVO 对象
     *
     * @param taskDTO TaskDTO 对象
     * @return 转换后的 TaskWithRelationVO 对象（如果 taskDTO 为 null，则返回 null）
     */

    TaskWithRelationVO convertToTaskWithRelationVO(TaskDTO taskDTO);

    TaskWithRelationVO convertToTaskWithRelationVO(Task task);

    TaskQueueVO convertToTaskQueueVO(TaskQueue taskQueue);

    TaskProcessVO convertTaskProcess(TaskProcess taskProcess);

    /**
     * Plugin config arrives as a plain map; fastjson wraps it in a JSONObject and binds its
     * entries to PluginConfigDTO properties, and a null map gives null rather than an empty DTO.
     */
    default PluginConfigDTO convertToConfig(Map<String, Object> pluginConfig) {
        if (Objects.isNull(pluginConfig)) {
            return null;
        }
        JSONObject jsonObject = new JSONObject(pluginConfig);
        return jsonObject.toJavaObject(PluginConfigDTO.class);
    }
}

/*
 * Provides the REST API for task processes and their run instances. It covers CRUD, assembling a
 * process with its tasks, relations and schedule in one request, online/offline switching,
 * execution, cancel, rerun, recover and paged queries. Incoming DTOs become core models through
 * TaskSharedConverter and TaskManager. Stored models go out through CommonVOConverter. buildDag
 * joins a run's task instances, task definitions and relations into a graph of nodes and edges for
 * display.
 */
package com.rallavex.tse.web;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.exception.StarmapException;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskProcess;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.tse.biz.shared.TaskManager;
import com.rallavex.tse.biz.shared.convert.TaskSharedConverter;
import com.rallavex.tse.common.service.facade.constant.TaskScheduleType;
import com.rallavex.tse.common.service.facade.dto.ProcessAssemblyDTO;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.common.util.StreamUtils;
import com.rallavex.tse.core.model.ProcessAssembly;
import com.rallavex.tse.core.model.RestResult;
import com.rallavex.tse.core.service.TaskInstanceService;
import com.rallavex.tse.core.service.TaskProcessInstanceService;
import com.rallavex.tse.core.service.TaskProcessService;
import com.rallavex.tse.core.service.TaskRelationService;
import com.rallavex.tse.core.service.TaskService;
import com.rallavex.tse.core.service.query.PageProcessInstanceQuery;
import com.rallavex.tse.core.service.query.PageProcessQuery;
import com.rallavex.tse.core.service.query.PageTaskInstanceQuery;
import com.rallavex.tse.web.convert.CommonVOConverter;
import com.rallavex.tse.web.request.ExecuteProcessRequest;
import com.rallavex.tse.web.request.ProcessInstancePageQueryRequest;
import com.rallavex.tse.web.request.ProcessPageQueryRequest;
import com.rallavex.tse.web.request.ScheduleConfigRequest;
import com.rallavex.tse.web.vo.TaskProcessVO;
import com.rallavex.tse.web.vo.TaskWithRelationVO;
import com.rallavex.tse.web.vo.dag.Edge;
import com.rallavex.tse.web.vo.dag.Node;
import com.rallavex.tse.web.vo.dag.TaskDagVO;

import java.util.ArrayList;
import java.util.Collections;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Optional;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/process")
public class ProcessController {
    @Resource
    private TaskProcessInstanceService taskProcessInstanceService;
    @Resource
    private TaskRelationService taskRelationService;
    @Resource
    private TaskService taskService;
    @Resource
    private TaskInstanceService taskInstanceService;
    @Resource
    private TaskProcessService taskProcessService;
    @Resource
    private TaskManager taskManager;

    /**
     * Returns the process as a TaskProcessVO, enriched with its schedule when one exists.
     */
    @GetMapping("/{processId}")
    public RestResult<TaskProcess> getProcess(@PathVariable Long processId) {
        TaskProcess taskProcess = taskProcessService.get(processId);
        // An unknown id yields a success with no data, not an error.
        if (Objects.isNull(taskProcess)) {
            return RestResult.success();
        }
        TaskProcessVO taskProcessVO = CommonVOConverter.INSTANCE.convertTaskProcess(taskProcess);
        List<ScheduleConfig> processScheduleConfig = taskProcessService.getProcessScheduleConfig(processId);
        // Only the first schedule config in the list is shown; any others are ignored here.
        if (CollectionUtils.isNotEmpty(processScheduleConfig)) {
            ScheduleConfig scheduleConfig = processScheduleConfig.get(0);
            // The core schedule enum is mapped to the facade enum by constant name, so both enums
            // must declare the same names or valueOf throws IllegalArgumentException.
            taskProcessVO.setScheduleType(TaskScheduleType.valueOf(scheduleConfig.getScheduleType().name()));
            taskProcessVO.setScheduleConfig(taskManager.convertScheduleConfigToDTO(scheduleConfig));
        }
        return RestResult.success(taskProcessVO);
    }

    @DeleteMapping("/{processId}")
    public RestResult<TaskProcess> deleteProcess(@PathVariable Long processId) throws StarmapException {
        taskProcessService.deleteProcess(processId, null);
        return RestResult.success();
    }

    /**
     * Remark and params come from the body; the second service argument is always null from this
     * controller.
     */
    @PostMapping("/execute/{processId}")
    public RestResult<Object> executeProcess(@PathVariable Long processId, @RequestBody ExecuteProcessRequest executeProcessRequest) throws StarmapException {
        return RestResult.success(taskProcessService.executeProcess(processId, null, executeProcessRequest.getRemark(), executeProcessRequest.getParams()));
    }

    /**
     * Returns whatever id the object carries after saveProcess. The client therefore gets the new
     * id only if the service writes it back into the passed object.
     */
    @PostMapping("")
    public RestResult<Long> createProcess(@RequestBody TaskProcess taskProcess) throws StarmapException {
        taskProcessService.saveProcess(taskProcess);
        return RestResult.success(taskProcess.getId());
    }

    /**
     * Creates a process together with its tasks, relations and optional schedule in one call,
     * after converting the DTO via convert.
     */
    @PostMapping("assembly")
    public RestResult<Long> createProcessAssembly(@RequestBody ProcessAssemblyDTO processAssemblyDTO) throws StarmapException {
        ProcessAssembly processAssembly = convert(processAssemblyDTO);
        return RestResult.success(taskProcessService.createProcessAssembly(processAssembly));

    }

    @PostMapping("assembly/{processId}")
    public RestResult<Long> updateProcessAssembly(@RequestBody ProcessAssemblyDTO processAssemblyDTO, @PathVariable Long processId) throws StarmapException {
        ProcessAssembly processAssembly = convert(processAssemblyDTO);
        // The path id overrides any id inside the body's process, so the URL decides which process
        // is updated.
        processAssembly.getProcess().setId(processId);
        return RestResult.success(taskProcessService.updateProcessAssembly(processAssembly));
    }

    /**
     * Builds the core ProcessAssembly from the facade DTO. Each part is converted independently.
     */
    private ProcessAssembly convert(ProcessAssemblyDTO processAssemblyDTO) {
        ProcessAssembly processAssembly = new ProcessAssembly();
        processAssembly.setProcess(TaskSharedConverter.INSTANCE.convertToProcess(processAssemblyDTO.getProcess()));
        // Tasks and relations are set only when the DTO lists are non-empty. A null or empty list
        // leaves the assembly's field at its default, not an empty list.
        if (CollectionUtils.isNotEmpty(processAssemblyDTO.getTasks())) {
            processAssembly.setTasks(processAssemblyDTO.getTasks().stream().map(TaskSharedConverter.INSTANCE::convertToTask).collect(Collectors.toList()));
        }
        if (CollectionUtils.isNotEmpty(processAssemblyDTO.getTaskRelations())) {
            processAssembly.setTaskRelations(processAssemblyDTO.getTaskRelations().stream().map(TaskSharedConverter.INSTANCE::convertTaskRelation).collect(Collectors.toList()));
        }
        // A schedule is built only when a schedule type is given. TaskManager validates the raw
        // type value against the supplied config and returns the core ScheduleConfig.
        if (Objects.nonNull(processAssemblyDTO.getScheduleType())) {
            processAssembly.setScheduleConfig(taskManager.checkAndGetScheduleConfig(processAssemblyDTO.getScheduleType().getValue(), processAssemblyDTO.getScheduleConfig()));
        }
        return processAssembly;
    }

    /**
     * Replaces the process schedule with the one in the request, or clears it.
     */
    @PostMapping("{processId}/scheduleConfig")
    public RestResult<Long> configProcessSchedule(@RequestBody ScheduleConfigRequest scheduleConfigRequest,
                                                  @PathVariable Long processId) throws StarmapException {
        ScheduleConfig scheduleConfig = null;
        if (Objects.nonNull(scheduleConfigRequest.getScheduleType())) {
            scheduleConfig = taskManager.checkAndGetScheduleConfig(scheduleConfigRequest.getScheduleType().getValue(), scheduleConfigRequest.getScheduleConfig());
        }
        // With no schedule type, an empty list is sent, which removes the schedule; otherwise a
        // one-element list is sent.
        if (Objects.isNull(scheduleConfig)) {
            taskProcessService.updateProcessSchedule(processId, Collections.emptyList(), "");
        } else {
            taskProcessService.updateProcessSchedule(processId, Collections.singletonList(scheduleConfig), "");
        }
        // Replies with the config's id as it stands after updateProcessSchedule, or null when the
        // schedule was cleared.
        return RestResult.success(Objects.isNull(scheduleConfig) ? null : scheduleConfig.getId());
    }

    @PostMapping("/{processId}")
    public RestResult<TaskProcess> updateProcess(@PathVariable Long processId, @RequestBody TaskProcess taskProcess) throws StarmapException {
        // As with assemblies, the path id wins over any id in the body.
        taskProcess.setId(processId);
        taskProcessService.updateProcess(taskProcess);
        return RestResult.success();
    }

    @PostMapping("/{processId}/online")
    public RestResult<TaskProcess> onlineProcess(@PathVariable Long processId) throws StarmapException {
        taskProcessService.onlineProcess(processId, null);
        return RestResult.success();
    }

    @PostMapping("/{processId}/offline")
    public RestResult<TaskProcess> offlineProcess(@PathVariable Long processId) throws StarmapException {
        taskProcessService.offlineProcess(processId, null);
        return RestResult.success();
    }

    @RequestMapping("/pageProcess")
    public RestResult<Page<TaskProcess>> pageProcess(ProcessPageQueryRequest request, Page<TaskProcess> page) {
        PageProcessQuery pageProcessQuery = new PageProcessQuery();
        pageProcessQuery.setId(request.getId());
        pageProcessQuery.setIds(request.getIds());
        pageProcessQuery.setTenantId(request.getTenantId());
        pageProcessQuery.setWorkspaceId(request.getWorkspaceId());
        pageProcessQuery.setLikeName(request.getLikeName());
        return RestResult.success(taskProcessService.pageProcess(page, pageProcessQuery));
    }

    /**
     * Returns the stored instance or null wrapped as success, with no existence check.
     */
    @GetMapping("/instance/{id}")
    public RestResult<Object> getProcessInstance(@PathVariable Long id){
        return RestResult.success(taskProcessInstanceService.getById(id));

    }

    @DeleteMapping("/instance/{id}")
    public RestResult<Object> deleteProcessInstance(@PathVariable Long id){
        taskProcessInstanceService.delete(id);
        return RestResult.success();
    }

    /**
     * Cancels the instance with the fixed reason "api stop", whatever the caller sends.
     */
    @RequestMapping("/instance/{id}/cancel")
    public RestResult<Object> cancelInstance(@PathVariable Long id){
        taskProcessService.cancel(id, "api stop");
        return RestResult.success();
    }

    /**
     * Starts a fresh execution of the instance's process with the original run's creation time
     * forced into the params.
     */
    @RequestMapping("/instance/{id}/rerun")
    public RestResult<Object> rerunInstance(@PathVariable Long id, @RequestBody ExecuteProcessRequest executeProcessRequest){
        TaskProcessInstance taskProcessInstance = taskProcessInstanceService.getById(id);
        // A missing instance is reported as an error result. An instance without a process id
        // throws, since there is no process to re-execute.
        if (Objects.isNull(taskProcessInstance)) {
            return RestResult.error("instance not exist");
        }
        if (Objects.isNull(taskProcessInstance.getProcessId())) {
            throw new UnsupportedOperationException("this task process not support rerun");
        }
        // The caller's params are used when present; otherwise a new empty object is created, so
        // the override below always has somewhere to go.
        JSONObject params = Optional.ofNullable(executeProcessRequest.getParams()).orElse(new JSONObject());
        // Setting system.datetime.override to the old instance's gmtCreate makes the rerun see the
        // original run's time, not the current time.
        params.put("system.datetime.override", taskProcessInstance.getGmtCreate());
        return RestResult.success(taskProcessService.executeProcess(taskProcessInstance.getProcessId(), null, executeProcessRequest.getRemark(), params));
    }

    @RequestMapping("/instance/{id}/recover")
    public RestResult<Object> recoverInstance(@PathVariable Long id, @RequestBody ExecuteProcessRequest executeProcessRequest){
        // Recovery works on the existing instance id, unlike rerun, which starts a new execution
        // of the process.
        return RestResult.success(taskProcessService.recoverProcessInstance(id, null, executeProcessRequest.getRemark(), executeProcessRequest.getParams()));
    }

    /**
     * Copies start task, process, instance id and a gmtCreate range into the query; like
     * pageProcess it accepts any HTTP verb.
     */
    @RequestMapping("/pageProcessInstance")
    public RestResult<Page<TaskProcessInstance>> pageProcessInstance(ProcessInstancePageQueryRequest request, Page<TaskProcessInstance> page) {
        PageProcessInstanceQuery processInstanceQuery = new PageProcessInstanceQuery();
        processInstanceQuery.setStartTaskId(request.getStartTaskId());
        processInstanceQuery.setProcessId(request.getProcessId());
        processInstanceQuery.setId(request.getId());
        processInstanceQuery.setGteGmtCreate(request.getGteGmtCreate());
        processInstanceQuery.setLteGmtCreate(request.getLteGmtCreate());
        return RestResult.success(taskProcessInstanceService.pageProcessInstance(page, processInstanceQuery));
    }

    /**
     * Builds the DAG for one process instance: a node per task instance and edges between tasks.
     * The reply holds it under "dag", next to the raw instance under "processInstance".
     */
    @RequestMapping("/process-task-inst-dag")
    public RestResult<JSONObject> buildDag(@RequestParam(value = "processInstanceId") Long processInstanceId) {
        TaskProcessInstance processInstance = taskProcessInstanceService.getById(processInstanceId);
        // An unknown instance id yields an empty success.
        if (Objects.isNull(processInstance)) {
            return RestResult.success();
        }
        PageTaskInstanceQuery instanceQuery = new PageTaskInstanceQuery();
        instanceQuery.setProcessId(processInstance.getProcessId());
        if (Objects.nonNull(processInstanceId)) {
            // MySQL FIND_IN_SET matches the id inside the comma-separated process_instance_ids
            // column. For example, id 42 matches a row holding "7,42,90" but not "142".
            instanceQuery.setCustomQuerySql(" FIND_IN_SET('" + processInstanceId + "',process_instance_ids) ");
        }
        // Restricts to task instances created at or after the process instance, bounding the scan.
        instanceQuery.setGteGmtCreate(processInstance.getGmtCreate());
        TaskDagVO taskDag = new TaskDagVO();
        // Only one page is fetched (built with 1 and 5000), so task instances beyond that page
        // never appear in the graph.
        Page<TaskInstance> page = new Page<>(1, 5000);
        Page<TaskInstance> taskInstPage = taskInstanceService.pageTaskInstance(page, instanceQuery);
        List<Long> taskIds = StreamUtils.toList(taskInstPage.getRecords(), TaskInstance::getTaskId);
        // Task definitions are loaded in one batch and keyed by id. A task instance whose task is
        // missing still becomes a node, but it has only its task id and no label, task or
        // instance.
        Map<Long, Task> taskMap = StreamUtils.toMap(taskService.listByTaskIds(taskIds), Task::getId);
        taskDag.setNodes(StreamUtils.toList(taskInstPage.getRecords(), (taskInstance) -> {
            Task task = taskMap.get(taskInstance.getTaskId());
            Node node = new Node(taskInstance.getTaskId());
            if (Objects.nonNull(task)) {
                node.setLabel(task.getGuid());
                TaskWithRelationVO taskVO = CommonVOConverter.INSTANCE.convertToTaskWithRelationVO(task);
                node.setTask(taskVO);
                node.setInstance(taskInstance);
            }
            return node;
        }));
        List<Edge> edges = new ArrayList<>();
        // Process runs take edges from the instances' post-task ids, others from the stored task relations
        if (Objects.nonNull(processInstance.getProcessId()) && processInstance.getProcessId() != 0) {
            // Each post-task id becomes an edge from this instance's task. The target is not
            // checked against the node list, so an edge may point at a task with no node.
            for (TaskInstance record : taskInstPage.getRecords()) {
                List<Long> postTaskIds = record.getPostTaskIds();
                if (CollectionUtils.isNotEmpty(postTaskIds)) {
                    for (Long postTaskId : postTaskIds) {
                        Edge edge = new Edge();
                        edge.setSource(record.getTaskId());
                        edge.setTarget(postTaskId);
                        edges.add(edge);
                    }
                }
            }
        } else {
            // Here both ends of a relation must be among the fetched task ids. For example, with
            // tasks {1,2}, relation 1→2 is kept and relation 2→3 is dropped.
            List<TaskRelation> taskRelationList = taskRelationService.listRelationByTaskIds(taskIds);
            for (TaskRelation taskRelation : taskRelationList) {
                if (taskIds.contains(taskRelation.getPostId()) && taskIds.contains(taskRelation.getPreId())) {
                    Edge edge = new Edge();
                    edge.setSource(taskRelation.getPreId());
                    edge.setTarget(taskRelation.getPostId());
                    edges.add(edge);
                }
            }
        }
        taskDag.setEdges(edges);
        // A fresh JSON object carries both the graph and the instance, so the client gets the
        // instance's own fields alongside the DAG.
        JSONObject json = new JSONObject();
        json.put("dag", taskDag);
        json.put("processInstance", processInstance);
        return RestResult.success(json);
    }

}

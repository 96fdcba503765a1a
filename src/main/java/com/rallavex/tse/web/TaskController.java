/*
 * Serves the /task REST API: creating, updating, deleting and paging task definitions, starting
 * and stopping runs, and building task graphs for display. Writes and run requests go through
 * TaskManager, while reads combine TaskService, TaskRelationService and TaskInstanceService.
 * Stopping and status clearing work with the scheduler directly: stop asks StarmapTaskExecutor to
 * halt executing instances. The mergeable task context held by StarmapScheduler is reported by
 * getById and purged by clearOrStopTaskStatus. Two graph endpoints share the /task-dag path and
 * are told apart by whether taskId or processId is supplied.
 */
package com.rallavex.tse.web;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.utils.CollectionUtils;
import com.rallavex.starmap.common.utils.StringUtils;
import com.rallavex.starmap.core.model.ProcessTaskType;
import com.rallavex.starmap.core.model.Task;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskPreExecution;
import com.rallavex.starmap.core.model.TaskRelation;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.starmap.scheduler.StarmapScheduler;
import com.rallavex.starmap.scheduler.task.DirectedTaskIterator;
import com.rallavex.starmap.scheduler.task.StarmapTaskExecutor;
import com.rallavex.starmap.scheduler.task.holder.TaskContextHolder;
import com.rallavex.starmap.service.model.query.TaskQuery;
import com.rallavex.tse.biz.shared.TaskManager;
import com.rallavex.tse.common.service.facade.dto.TaskDTO;
import com.rallavex.tse.common.service.facade.dto.TaskDeleteRequest;
import com.rallavex.tse.common.util.StreamUtils;
import com.rallavex.tse.core.model.RestResult;
import com.rallavex.tse.core.service.TaskInstanceService;
import com.rallavex.tse.core.service.TaskQuartzScheduleService;
import com.rallavex.tse.core.service.TaskRelationService;
import com.rallavex.tse.core.service.TaskService;
import com.rallavex.tse.core.service.query.PageTaskInstanceQuery;
import com.rallavex.tse.core.service.query.PageTaskQuery;
import com.rallavex.tse.web.convert.CommonVOConverter;
import com.rallavex.tse.web.request.ExecuteRequest;
import com.rallavex.tse.web.request.ScheduleConfigRequest;
import com.rallavex.tse.web.request.TaskPageQueryRequest;
import com.rallavex.tse.web.vo.TaskExecutingInfoVO;
import com.rallavex.tse.web.vo.TaskWithRelationVO;
import com.rallavex.tse.web.vo.dag.Edge;
import com.rallavex.tse.web.vo.dag.Node;
import com.rallavex.tse.web.vo.dag.TaskDagVO;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.DeleteMapping;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/task")
public class TaskController {

    private static final Logger log = LoggerFactory.getLogger(TaskController.class);

    @Resource
    private TaskManager taskManager;

    @Resource
    private TaskService taskService;
    @Resource
    private TaskRelationService taskRelationService;

    @Resource
    private TaskQuartzScheduleService taskQuartzScheduleService;

    @Resource
    private TaskInstanceService taskInstanceService;

    /**
     * Used to stop running instances by instance id without going through TaskManager.
     */
    @Resource
    private StarmapTaskExecutor starmapTaskExecutor;

    /**
     * Supplies the mergeable task context holder and the task service adapter used to walk the
     * graph.
     */
    @Resource
    private StarmapScheduler starmapScheduler;

    @PostMapping
    public RestResult<Long> createTask(@RequestBody TaskDTO task){
        return RestResult.success(taskManager.addTask(task).getId());
    }

    /**
     * Accepts POST and PUT alike. The path id replaces any id in the body before TaskManager
     * updates the task, and the Integer it returns is passed through.
     */
    @RequestMapping(path = "{taskId}", method = { RequestMethod.POST, RequestMethod.PUT })
    public RestResult<Integer> updateTask(@RequestBody TaskDTO task, @PathVariable Long taskId){
        task.setId(taskId);
        return RestResult.success(taskManager.updateTask(task));
    }

    @PostMapping("{taskId}/scheduleConfig")
    public RestResult<Integer> updateTaskScheduleConfig(@RequestBody ScheduleConfigRequest scheduleConfigRequest, @PathVariable Long taskId){
        // The schedule type is handed on as its value alongside the raw config, so the request
        // must carry a schedule type.
        return RestResult.success(
                taskManager.updateTaskScheduleConfig(taskId, scheduleConfigRequest.getScheduleType().getValue(), scheduleConfigRequest.getScheduleConfig()));
    }

    @DeleteMapping("{taskId}")
    public RestResult<Integer> deleteTask(@PathVariable Long taskId){
        return RestResult.success(taskManager.deleteTask(taskId));
    }

    @GetMapping("/getByGuid")
    public RestResult<TaskDTO> getByGuid(String tenantId, String guid){
        // tenantId and guid are bound from plain query parameters and together select the task.
        // Either one is null if omitted.
        return RestResult.success(taskManager.getTaskByGuid(tenantId, guid));
    }

    /**
     * 任务执行
     * @param request 请求参数
     * @return
     */
    @RequestMapping(value = "/execute", method = RequestMethod.POST)
    public RestResult<?> execute(@RequestBody ExecuteRequest request) {
        // The request fields are spread into separate arguments, so the caller chooses both the
        // command type and the start task. No data is returned.
        taskManager.execute(request.getCommandType(), request.getStartTaskId(), request.getRemark(), request.getParam());
        return RestResult.success();
    }

    /**
     * 直接执行某个任务
     * @param taskId 任务id
     * @return
     */
    @RequestMapping(value = "/execute/{taskId}", method = RequestMethod.POST)
    public RestResult<?> executeTask(@PathVariable("taskId") Long taskId, @RequestBody JSONObject param) {
        taskManager.executeTask(taskId, param);
        return RestResult.success();
    }

    /**
     * 工作流执行
     * @param taskId 工作流任务id
     * @return
     */
    @RequestMapping("/executeBranch")
    public RestResult<?> executeBranch(Long taskId, @RequestBody JSONObject params) {
        // Mapped for any HTTP method. taskId is a query parameter, while the body must still be a
        // JSON object.
        taskManager.executeTaskBranch(taskId, params);
        return RestResult.success();
    }


    @RequestMapping("stop")
    public RestResult<?> stop(Long taskId) {
        // A missing taskId ends the call with an error result before any query is made.
        if (Objects.isNull(taskId)) {
            return RestResult.error("no task");
        }
        Page<TaskInstance> pageCond = new Page<>();
        // Only one page, sized ten, is fetched. A task with more executing instances than that
        // page holds needs repeated calls.
        pageCond.setSize(10);
        PageTaskInstanceQuery query = new PageTaskInstanceQuery();
        query.setTaskId(taskId);
        query.setStatus(TaskStatus.EXECUTING.getValue());
        Page<TaskInstance> taskInstancePage = taskInstanceService.pageTaskInstance(pageCond, query);
        if (CollectionUtils.isNotEmpty(taskInstancePage.getRecords())) {
            for (TaskInstance record : taskInstancePage.getRecords()) {
                // Each executing instance is stopped by its own id with a fixed reason text.
                starmapTaskExecutor.stop(record.getId(), "api 请求停止");
            }
        }
        return RestResult.success();
    }

    /**
     * 任务查询
     * @param request
     * @param page
     * @return
     */
    @RequestMapping("/page")
    public RestResult<Page<Task>> pageTask(TaskPageQueryRequest request, Page<Task> page) {
        PageTaskQuery taskQuery = new PageTaskQuery();
        if (StringUtils.hasLength(request.getGuidLike())) {
            // The fragment is wrapped for a contains match; for example, abc becomes %abc%. A null
            // or empty guidLike leaves the filter unset.
            taskQuery.setGuidLike("%" + request.getGuidLike() + "%");
        }
        taskQuery.setProcessId(request.getProcessId());
        taskQuery.setId(request.getId());
        taskQuery.setTenantId(request.getTenantId());
        taskQuery.setWorkspaceId(request.getWorkspaceId());
        taskQuery.setType(request.getType());
        taskQuery.setGuids(request.getGuids());
        return RestResult.success(taskManager.pageTask(page, taskQuery));
    }

    @GetMapping("/{taskId}")
    public RestResult<TaskDTO> getById(@PathVariable Long taskId){
        TaskDTO taskDTO = taskManager.get(taskId);
        if(Objects.isNull(taskDTO)){
            return RestResult.error("任务不存在");
        }
        TaskWithRelationVO taskWithRelationVO = CommonVOConverter.INSTANCE.convertToTaskWithRelationVO(taskDTO);
        taskWithRelationVO.setPreTaskIds(taskRelationService.listPreTaskIds(taskId));
        taskWithRelationVO.setPostTaskIds(taskRelationService.listPostTaskIds(taskId));
        // The data field is replaced by a JSON object that nests the original data, strategyConfig
        // and pluginConfig under those keys.
        JSONObject data = new JSONObject();
        data.put("data", taskWithRelationVO.getData());
        data.put("strategyConfig", taskWithRelationVO.getStrategyConfig());
        data.put("pluginConfig", taskWithRelationVO.getPluginConfig());
        taskWithRelationVO.setData(data);

        //查询上下游及正在执行的并发任务
        TaskExecutingInfoVO mergeableExecutingTask = getMergeableExecutingTaskInfo(taskId, taskWithRelationVO.getPreTaskIds());
        taskWithRelationVO.setMergeableExecutingTask(mergeableExecutingTask);

        return RestResult.success(taskWithRelationVO);
    }

    /**
     * Reads the scheduler's mergeable context for taskId and reports which processes are running
     * the task and which of its predecessors still have pre-execution records. executingProcess
     * holds the process ids of entries whose isExecuting equals 1, and a null flag counts as not
     * executing. dependencyExecuteTask keeps the order of preTaskIds and lists only predecessors
     * with at least one record; for example, preTaskIds [3, 7] with records only for 7 gives [7].
     * When preTaskIds is empty or null, that field is left unset.
     */
    private TaskExecutingInfoVO getMergeableExecutingTaskInfo(Long taskId, List<Long> preTaskIds) {
        TaskContextHolder mergeableTaskContextHolder = starmapScheduler.getTaskContextFactory().getHolder();
        Map<Long, TaskPreExecution> taskExecutionParamMap = mergeableTaskContextHolder.mapTaskExecution(taskId, null, ProcessTaskType.MERGEABLE.name());
        TaskExecutingInfoVO executingInfo = new TaskExecutingInfoVO();

        Set<Long> executingProcessIds = taskExecutionParamMap.values().stream()
                .filter(e -> Objects.equals(e.getIsExecuting(), 1))
                .map(TaskPreExecution::getProcessId)
                .collect(Collectors.toSet());
        executingInfo.setExecutingProcess(executingProcessIds);
        executingInfo.setTaskExecutingContexts(taskExecutionParamMap);

        if (CollectionUtils.isNotEmpty(preTaskIds)) {
            // Records for all predecessors are fetched in one call and grouped by task id. Each
            // predecessor is then checked with a map lookup rather than a query of its own.
            Map<Long, List<TaskPreExecution>> parentPreExecution = StreamUtils.groupingByMap(mergeableTaskContextHolder.listPreExecution(null, preTaskIds, ProcessTaskType.MERGEABLE.name()), TaskPreExecution::getTaskId);
            List<Long> unCompleteTask = new ArrayList<>();
            for (Long preTaskId : preTaskIds) {
                boolean hasMeta = parentPreExecution.containsKey(preTaskId);
                if (hasMeta) {
                    unCompleteTask.add(preTaskId);
                }
            }
            executingInfo.setDependencyExecuteTask(unCompleteTask);
        }

        return executingInfo;
    }

    @RequestMapping("/{taskId}/clearOrStopTaskStatus")
    public RestResult<List<Date>> clearOrStopTaskStatus(@PathVariable Long taskId){
        // Executing instances are stopped first, through the same logic as the stop endpoint, and
        // its result is ignored. Then every mergeable pre-execution record for the task is removed
        // by its process id.
        stop(taskId);
        TaskContextHolder mergeableTaskContextHolder = starmapScheduler.getTaskContextFactory().getHolder();
        Map<Long, TaskPreExecution> taskExecutionParamMap = mergeableTaskContextHolder.mapTaskExecution(taskId, null, ProcessTaskType.MERGEABLE.name());
        if(CollectionUtils.isNotEmpty(taskExecutionParamMap)){
            for (TaskPreExecution preExecution : taskExecutionParamMap.values()) {
                mergeableTaskContextHolder.removeTaskPreExecution(preExecution.getProcessId());
            }
        }
        return RestResult.success();
    }

    @PostMapping("/asyncDelete")
    public RestResult<TaskDTO> asyncDelete(@RequestBody TaskDeleteRequest request){
        // Success is returned as soon as asyncDeleteTask returns, with no data.
        taskManager.asyncDeleteTask(request);
        return RestResult.success();
    }

    /**
     * Chosen over the processId variant when a taskId parameter is present.
     */
    @RequestMapping(value = "/task-dag", params = "taskId")
    public RestResult<TaskDagVO> getTaskDag(@RequestParam Long taskId) {
        // The iterator walks relations reachable from taskId through the scheduler's task service
        // adapter. Each pre/post pair it visits becomes an edge, and the callback returns true for
        // every pair.
        DirectedTaskIterator directedTaskIterator = new DirectedTaskIterator(taskId, starmapScheduler.getTaskServiceAdapter());
        TaskDagVO taskDagVO = new TaskDagVO();
        List<Edge> edges = new ArrayList<>();
        directedTaskIterator.forEachTaskRelation((preId, postId) -> {
            edges.add(new Edge(preId, postId));
            return true;
        });
        taskDagVO.setEdges(edges);
        List<Node> nodeList = new ArrayList<>();
        Set<Long> taskIds = directedTaskIterator.getUsedTaskIds();
        // Above 5000 tasks, the nodes carry only ids, with no label or task details; at exactly
        // 5000 the detailed branch still runs. The detailed branch loads all tasks in one query
        // but calls listPreTaskIds once per node.
        if (taskIds.size() > 5000) {
            for (Long id : taskIds) {
                // 效率上考虑，只返回ID，不需要查询任务的详细信息
                nodeList.add(new Node(id));
            }
        } else {
            List<Task> tasks = taskService.listByTaskIds(new ArrayList<>(taskIds));
            Map<Long, Task> taskMap = StreamUtils.toMap(tasks, Task::getId);
            for (Long id : taskIds) {
                Node node = new Node(id);
                Task task = taskMap.get(id);
                // An id with no matching task row still gets a bare node, so every id from the
                // walk appears among the nodes.
                if (Objects.nonNull(task)) {
                    TaskWithRelationVO taskVO = CommonVOConverter.INSTANCE.convertToTaskWithRelationVO(task);
                    taskVO.setPreTaskIds(taskRelationService.listPreTaskIds(id));
                    // The fields are nested the same way as in getById. Post task ids are not
                    // filled here.
                    JSONObject data = new JSONObject();
                    data.put("data", taskVO.getData());
                    data.put("strategyConfig", taskVO.getStrategyConfig());
                    data.put("pluginConfig", taskVO.getPluginConfig());
                    taskVO.setData(data);

                    node.setTask(taskVO);
                    node.setLabel(task.getGuid());
                }
                nodeList.add(node);
            }
        }
        taskDagVO.setNodes(nodeList);
        return RestResult.success(taskDagVO);
    }

    @RequestMapping(value = "/task-dag", params = "processId")
    public RestResult<TaskDagVO> getTaskDagByProcess(@RequestParam("processId") Long processId) {
        TaskDagVO taskDagVO = new TaskDagVO();
        List<Edge> edges = new ArrayList<>();
        TaskQuery taskQuery = new TaskQuery();
        taskQuery.setProcessId(processId);
        List<Node> nodeList = new ArrayList<>();
        // All tasks of the process are loaded, and their relations are fetched in one call by task
        // id. Every returned relation becomes an edge.
        List<Task> tasks = taskService.queryTask(taskQuery);
        List<TaskRelation> taskRelations = taskRelationService.listRelationByTaskIds(
                StreamUtils.toList(tasks, Task::getId)
        );
        for (TaskRelation taskRelation : taskRelations) {
            edges.add(new Edge(taskRelation.getPreId(), taskRelation.getPostId()));
        }
        // Grouping relations by post id gives each task its predecessors without a query per node,
        // unlike the taskId variant. A task with no incoming relation gets an empty list.
        Map<Long, List<TaskRelation>> taskPreRelationMap = taskRelations.stream()
                .collect(Collectors.groupingBy(TaskRelation::getPostId));
        for (Task task : tasks) {
            Node node = new Node(task.getId());
            TaskWithRelationVO taskVO = CommonVOConverter.INSTANCE.convertToTaskWithRelationVO(task);
            List<TaskRelation> preTaskRelations = taskPreRelationMap.getOrDefault(task.getId(), CollectionUtils.emptyList());
            taskVO.setPreTaskIds(StreamUtils.toList(preTaskRelations, TaskRelation::getPreId));
            // The fields are nested the same way as in getById. Nodes here always carry a task and
            // use its guid as the label.
            JSONObject data = new JSONObject();
            data.put("data", taskVO.getData());
            data.put("strategyConfig", taskVO.getStrategyConfig());
            data.put("pluginConfig", taskVO.getPluginConfig());
            taskVO.setData(data);

            node.setTask(taskVO);
            node.setLabel(task.getGuid());
            nodeList.add(node);
        }

        taskDagVO.setEdges(edges);
        taskDagVO.setNodes(nodeList);
        return RestResult.success(taskDagVO);
    }
}

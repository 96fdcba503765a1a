/*
 * Exposes task instance endpoints under /task-instance: a paged search, a stop request and a
 * completion report. The paged search copies filters from the bound request into a
 * PageTaskInstanceQuery and can narrow it by process instance before handing it to
 * TaskInstanceService. Stop and completion both go to the same StarmapTaskExecutor. Completion is
 * forwarded only while the stored instance is still marked executing, so a report for an instance
 * in any other status is accepted but does nothing.
 */
package com.rallavex.tse.web;

import com.alibaba.fastjson.JSONObject;
import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.core.model.ExecutionResult;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.core.model.TaskProcessInstance;
import com.rallavex.starmap.core.model.TaskStatus;
import com.rallavex.starmap.scheduler.task.StarmapTaskExecutor;
import com.rallavex.tse.common.util.DateUtils;
import com.rallavex.tse.core.model.RestResult;
import com.rallavex.tse.core.service.TaskInstanceService;
import com.rallavex.tse.core.service.TaskProcessInstanceService;
import com.rallavex.tse.core.service.query.PageTaskInstanceQuery;
import com.rallavex.tse.web.request.TaskInstancePageQueryRequest;

import java.util.Objects;
import java.util.concurrent.TimeUnit;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/task-instance")
public class TaskInstanceController {

    private static final Logger log = LoggerFactory.getLogger(TaskInstanceController.class);

    @Resource
    private TaskInstanceService taskInstanceService;

    @Resource
    private TaskProcessInstanceService taskProcessInstanceService;

    /**
     * Used by both stop and reportComplete; it receives the instance id or the parsed context and
     * result and does the actual state change.
     */
    @Resource
    private StarmapTaskExecutor starmapTaskExecutor;


    /**
     * The request and the page are both bound from request parameters, not from a JSON body; each
     * filter field is copied across one to one before the process instance step.
     */
    @RequestMapping("/page")
    public RestResult<Page<TaskInstance>> pageTaskInstance(TaskInstancePageQueryRequest request, Page<TaskInstance> page) {
        PageTaskInstanceQuery query = new PageTaskInstanceQuery();
        query.setId(request.getId());
        query.setTaskId(request.getTaskId());
        query.setProcessId(request.getProcessId());
        query.setStatus(request.getStatus());
        query.setTenantId(request.getTenantId());
        query.setGteStartTime(request.getGteStartTime());
        query.setLteStartTime(request.getLteStartTime());
        query.setGteGmtCreate(request.getGteGmtCreate());
        query.setLteGmtCreate(request.getLteGmtCreate());

        if(Objects.nonNull(request.getProcessInstanceId())) {
            TaskProcessInstance processInstance = taskProcessInstanceService.getById(request.getProcessInstanceId());
            // An unknown process instance id returns the page object as bound from the request,
            // without running the task instance query.
            if(Objects.isNull(processInstance)) {
                return RestResult.success(page);
            }
            // The id is a Long, so only a number is spliced into the FIND_IN_SET fragment.
            query.setCustomQuerySql(" FIND_IN_SET('" + request.getProcessInstanceId() + "',process_instance_ids) ");
            // Overwrites any gteStartTime copied from the request with one hour before the process
            // instance was created. For example, a process instance created at 10:30 limits
            // matches to task instances started at 09:30 or later.
            query.setGteStartTime(DateUtils.minus(processInstance.getGmtCreate(), 1L, TimeUnit.HOURS));
        }
        return RestResult.success(taskInstanceService.pageTaskInstance(page, query));
    }

    @PostMapping("stop/{taskInstanceId}")
    public RestResult<?> stop(@PathVariable Long taskInstanceId) {
        // The executor gets the id with a fixed reason text. Success is returned as soon as that
        // call returns without throwing, with no check of the instance's state here.
        starmapTaskExecutor.stop(taskInstanceId, "api 请求停止");
        return RestResult.success();
    }

    @PostMapping("/{taskInstanceId}/reportComplete")
    public RestResult<?> reportComplete(@RequestBody JSONObject data, @PathVariable Long taskInstanceId) {
        TaskInstance taskInstance = taskInstanceService.getById(taskInstanceId);
        // Logged before the lookup, so reports for unknown ids are recorded too.
        log.info("receive task instance report complete : {}", taskInstanceId);
        if(Objects.isNull(taskInstance)) {
            return RestResult.error("instance not exist");
        }
        // Only an instance whose stored status equals EXECUTING is completed. A repeated or late
        // report for an instance in any other status skips the executor and still returns success.
        if(Objects.equals(taskInstance.getStatus(), TaskStatus.EXECUTING.getValue())) {
            // The body is expected to carry the execution context under "ctx" and the outcome
            // under "result". fastjson maps each one onto its class before the executor is asked
            // to complete the instance.
            TaskExecutionContext ctx = data.getObject("ctx", TaskExecutionContext.class);
            ExecutionResult result = data.getObject("result", ExecutionResult.class);
            starmapTaskExecutor.complete(ctx, result);
        }
        return RestResult.success();
    }
}

/*
 * Provides two GET endpoints that push a task id into the scheduler. One publishes a bare
 * execution context through TaskPublisher. The other wraps the id in a manual branch-run command
 * for CommandPublisher. Both answer with the plain string "success" once publishing returns, not
 * with a RestResult.
 */
package com.rallavex.tse.web;

import com.rallavex.starmap.core.model.ProcessTaskType;
import com.rallavex.starmap.core.model.TaskExecutionContext;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.starmap.scheduler.process.CommandPublisher;
import com.rallavex.starmap.scheduler.process.ProcessCommand;
import com.rallavex.starmap.scheduler.process.command.CommandType;
import com.rallavex.starmap.scheduler.process.command.TaskParam;
import com.rallavex.starmap.scheduler.task.TaskPublisher;
import com.rallavex.tse.common.util.Holder;

import org.springframework.beans.factory.annotation.Autowired;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestMethod;
import org.springframework.web.bind.annotation.RestController;

@RestController
public class StreamMQController {
    @Autowired
    private TaskPublisher taskPublisher;
    @Autowired
    private CommandPublisher commandPublisher;

    @RequestMapping(value = "/send",method = RequestMethod.GET)
    public String send(Long taskId) {
        // Only the task id is set on the context. taskId comes from a query parameter and is null
        // if the request omits it.
        TaskExecutionContext taskExecuteContext = new TaskExecutionContext();
        taskExecuteContext.setTaskId(taskId);
        taskPublisher.publishTask(taskExecuteContext);
        return "success";
    }

    @RequestMapping(value = "/command",method = RequestMethod.GET)
    public String command(Long taskId) {
        TaskParam taskParam = new TaskParam();
        taskParam.setTaskId(taskId);
        taskParam.setProcessTaskType(ProcessTaskType.STATIC);
        // The command is fixed to tenant "0", a MANUAL trigger and RUN_BRANCH_TASK, with a STATIC
        // task parameter. Only the operator, taken from Holder, and the task id vary between
        // calls.
        ProcessCommand processCommand = ProcessCommand.builder()
                .operator(Holder.getCurrentOperator())
                .triggerType(TaskScheduleType.MANUAL)
                .tenantId("0")
                .remark("execute reflection")
                .commandType(CommandType.RUN_BRANCH_TASK)
                .commandParam(taskParam).build();
        commandPublisher.publishCommand(processCommand);
        return "success";
    }

}

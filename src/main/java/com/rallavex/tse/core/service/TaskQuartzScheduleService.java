/*
 * Each schedule row, owned by a task or a process, is mirrored by a Quartz job named 'schedule-'
 * plus the row id, which lets replacement find and remove the jobs of old rows. On startup every
 * stored row is scheduled again. Replacing an owner's schedules deletes the old jobs and rows,
 * then inserts and schedules each new one. Only CRON schedules whose expression fires again get a
 * job, and each fire runs CronFireJob, which hands off to TaskManager or TaskProcessService.
 */
package com.rallavex.tse.core.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.baomidou.mybatisplus.core.toolkit.support.SFunction;
import com.rallavex.starmap.core.model.ScheduleConfig;
import com.rallavex.starmap.core.model.TaskScheduleType;
import com.rallavex.tse.biz.shared.TaskManager;
import com.rallavex.tse.common.dao.mapper.ScheduleConfigMapper;
import com.rallavex.tse.common.util.exception.RallavexException;
import com.rallavex.tse.common.util.exception.TseErrorCode;

import java.text.ParseException;
import java.util.ArrayList;
import java.util.Date;
import java.util.List;

import javax.annotation.PostConstruct;
import javax.annotation.Resource;

import org.quartz.CronExpression;
import org.quartz.CronScheduleBuilder;
import org.quartz.Job;
import org.quartz.JobBuilder;
import org.quartz.JobExecutionContext;
import org.quartz.JobKey;
import org.quartz.Scheduler;
import org.quartz.SchedulerException;
import org.quartz.TriggerBuilder;
import org.springframework.stereotype.Service;

/**
 * Stores the schedules of tasks and processes and keeps one Quartz job per CRON schedule.
 */
@Service
public class TaskQuartzScheduleService {

    @Resource
    private ScheduleConfigMapper scheduleConfigMapper;

    @Resource
    private Scheduler scheduler;

    /**
     * Runs once after injection and passes every stored row to schedule, which skips non-CRON rows
     * and expired crons.
     */
    @PostConstruct
    public void scheduleAll() {
        scheduleConfigMapper.selectList(null).forEach(this::schedule);
    }

    /**
     * Lists up to cnt upcoming fire times starting from now, each found from the previous one; the
     * list is shorter if the cron stops firing. Example: cron '0 0 * * * ?' at 10:20 with cnt 3
     * gives 11:00, 12:00 and 13:00. An unparsable cron becomes PARAM_ERROR, and an unknown id
     * becomes NOT_FOUND.
     */
    public List<Date> calFutureTriggerTime(Long scheduleId, Integer cnt) {
        ScheduleConfig scheduleConfig = scheduleConfigMapper.selectById(scheduleId);
        if (scheduleConfig == null) {
            throw new RallavexException(TseErrorCode.NOT_FOUND, "schedule config not exist: " + scheduleId);
        }
        List<Date> times = new ArrayList<>();
        try {
            CronExpression cronExpression = new CronExpression(scheduleConfig.getCron());
            Date time = new Date();
            while (times.size() < cnt && (time = cronExpression.getNextValidTimeAfter(time)) != null) {
                times.add(time);
            }
        } catch (ParseException e) {
            throw new RallavexException(TseErrorCode.PARAM_ERROR, e.getMessage());
        }
        return times;
    }

    public List<ScheduleConfig> listByTaskId(Long taskId) {
        return scheduleConfigMapper.selectList(new LambdaQueryWrapper<ScheduleConfig>().eq(ScheduleConfig::getTaskId, taskId));
    }

    public List<ScheduleConfig> listByProcessId(Long processId) {
        return scheduleConfigMapper.selectList(new LambdaQueryWrapper<ScheduleConfig>().eq(ScheduleConfig::getProcessId, processId));
    }

    /** Replaces the task's schedules; returns how many it has now. */
    public int replaceTaskSchedules(Long taskId, List<ScheduleConfig> scheduleConfigs) {
        // The owner id is set before replace, so every inserted row belongs to this task;
        // replaceProcessSchedules does the same for a process.
        scheduleConfigs.forEach(s -> s.setTaskId(taskId));
        return replace(ScheduleConfig::getTaskId, taskId, scheduleConfigs);
    }

    public int replaceProcessSchedules(Long processId, List<ScheduleConfig> scheduleConfigs) {
        scheduleConfigs.forEach(s -> s.setProcessId(processId));
        return replace(ScheduleConfig::getProcessId, processId, scheduleConfigs);
    }

    /**
     * owner picks the column, taskId or processId, that says whose schedules these are. Old jobs
     * are removed before old rows so their ids are still known. Each new row is inserted before it
     * is scheduled because the job name needs its generated id. Returns the number of new
     * schedules.
     */
    private int replace(SFunction<ScheduleConfig, Long> owner, Long ownerId, List<ScheduleConfig> scheduleConfigs) {
        LambdaQueryWrapper<ScheduleConfig> wrapper = new LambdaQueryWrapper<ScheduleConfig>().eq(owner, ownerId);
        for (ScheduleConfig old : scheduleConfigMapper.selectList(wrapper)) {
            try {
                // The name must match the one built in schedule(); deleting a job in Quartz also
                // removes its triggers. A scheduler error aborts the replacement as an
                // IllegalStateException.
                scheduler.deleteJob(JobKey.jobKey("schedule-" + old.getId()));
            } catch (SchedulerException e) {
                throw new IllegalStateException(e);
            }
        }
        scheduleConfigMapper.delete(wrapper);
        for (ScheduleConfig scheduleConfig : scheduleConfigs) {
            scheduleConfigMapper.insert(scheduleConfig);
            schedule(scheduleConfig);
        }
        return scheduleConfigs.size();
    }

    /** Whether the cron fires again after now; a schedule that never will is not scheduled. */
    public static boolean firesAgain(String cron) {
        // Builds a throwaway trigger only to ask Quartz for the next fire time after now; a cron
        // whose years are all past, such as one limited to the year 2000, gives null and so false.
        // An unparsable cron makes cronSchedule throw.
        return TriggerBuilder.newTrigger().withSchedule(CronScheduleBuilder.cronSchedule(cron)).build().getFireTimeAfter(new Date()) != null;
    }

    private void schedule(ScheduleConfig scheduleConfig) {
        // Non-CRON schedules and crons with no future fire time get no job, both at startup and on
        // replace.
        if (scheduleConfig.getScheduleType() != TaskScheduleType.CRON || !firesAgain(scheduleConfig.getCron())) {
            return;
        }
        String name = "schedule-" + scheduleConfig.getId();
        try {
            // The job and the trigger share one name; taskId and processId travel in the job data
            // for CronFireJob to read.
            scheduler.scheduleJob(JobBuilder.newJob(CronFireJob.class).withIdentity(name)
                            .usingJobData("taskId", scheduleConfig.getTaskId())
                            .usingJobData("processId", scheduleConfig.getProcessId()).build(),
                    TriggerBuilder.newTrigger().withIdentity(name)
                            .withSchedule(CronScheduleBuilder.cronSchedule(scheduleConfig.getCron())).build());
        } catch (SchedulerException e) {
            throw new IllegalStateException(e);
        }
    }

    /**
     * A fire of a schedule: runs the task's branch, or the process while it is online.
     */
    public static class CronFireJob implements Job {

        @Resource
        private TaskManager taskManager;

        @Resource
        private TaskProcessService taskProcessService;

        @Override
        public void execute(JobExecutionContext context) {
            Object taskId = context.getMergedJobDataMap().get("taskId");
            Object processId = context.getMergedJobDataMap().get("processId");
            // taskId wins when both ids are present, and with neither set the fire does nothing.
            if (taskId != null) {
                taskManager.executeScheduledTask((Long) taskId);
            } else if (processId != null) {
                taskProcessService.executeScheduledProcess((Long) processId);
            }
        }
    }
}

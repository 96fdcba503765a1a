/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.core.model;

import com.baomidou.mybatisplus.annotation.IdType;
import com.baomidou.mybatisplus.annotation.TableId;
import com.baomidou.mybatisplus.annotation.TableName;

import java.util.Date;

import lombok.Data;

@Data
@TableName("schedule_config")
public class ScheduleConfig {

    @TableId(type = IdType.AUTO)
    private Long id;

    private Long taskId;

    private Long processId;

    private TaskScheduleType scheduleType;

    private String cron;

    private Date gmtCreate;

    private Date gmtUpdate;
}

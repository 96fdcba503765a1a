/*
 * Facade schedule types with the integer codes TaskManager compares against: MANUAL 0, CRON 1.
 */
package com.rallavex.tse.common.service.facade.constant;

import lombok.AllArgsConstructor;
import lombok.Getter;

@Getter
@AllArgsConstructor
public enum TaskScheduleType {
    MANUAL(0), CRON(1);

    private final Integer value;
}

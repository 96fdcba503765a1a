/*
 * Schedule id and cron text; validation reads only the cron.
 */
package com.rallavex.tse.common.service.facade.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class ScheduleConfigDTO implements Serializable {

    private Long id;

    private String cron;
}

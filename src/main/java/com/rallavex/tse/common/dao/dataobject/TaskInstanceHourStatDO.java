/*
 * Pairs an hour, kept as text, with a count; Lombok generates accessors.
 */
package com.rallavex.tse.common.dao.dataobject;

import lombok.Data;

@Data
public class TaskInstanceHourStatDO {

    private String hour;

    private Long count;
}

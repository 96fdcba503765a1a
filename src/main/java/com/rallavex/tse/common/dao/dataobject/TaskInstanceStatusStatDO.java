/*
 * Pairs an integer status code with a count; Lombok generates accessors.
 */
package com.rallavex.tse.common.dao.dataobject;

import lombok.Data;

@Data
public class TaskInstanceStatusStatDO {

    private Integer status;

    private Long count;
}

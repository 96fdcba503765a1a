package com.rallavex.tse.web.request;

import com.rallavex.tse.core.service.query.PageTaskInstanceQuery;

import lombok.Data;

/**
 * The controller copies the filter fields one by one; customQuerySql is never copied.
 */
@Data
public class TaskInstancePageQueryRequest extends PageTaskInstanceQuery {

    private Long processInstanceId;
}

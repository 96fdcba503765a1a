/*
 * Web-layer name for the task page filter. It adds no fields of its own to PageTaskQuery.
 */
package com.rallavex.tse.web.request;

import com.rallavex.tse.core.service.query.PageTaskQuery;

public class TaskPageQueryRequest extends PageTaskQuery {
}

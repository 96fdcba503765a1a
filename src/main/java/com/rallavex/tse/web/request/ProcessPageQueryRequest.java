/*
 * Web-layer name for the process page filter. It adds no fields of its own to PageProcessQuery.
 */
package com.rallavex.tse.web.request;

import com.rallavex.tse.core.service.query.PageProcessQuery;

public class ProcessPageQueryRequest extends PageProcessQuery {
}

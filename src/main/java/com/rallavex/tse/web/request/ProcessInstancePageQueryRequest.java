/*
 * Serializable Lombok data bean holding filter fields for a paged query over process instances;
 * each boxed field defaults to null.
 */
package com.rallavex.tse.web.request;

import lombok.Data;

import java.io.Serializable;
import java.util.Date;

@Data
public class ProcessInstancePageQueryRequest implements Serializable {

    /**
     * Pinned so serialized forms stay compatible when this class is recompiled.
     */
    private static final long serialVersionUID = 5276488381598292342L;

    private Long id;

    private Long processId;

    private Long startTaskId;

    private Date gteGmtCreate;

    private Date lteGmtCreate;
}

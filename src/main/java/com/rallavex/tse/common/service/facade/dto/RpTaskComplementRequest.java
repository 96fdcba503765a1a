/*
 * Request for a complement run; executeComplement puts bizDate into params under
 * system.datetime.override before publishing a branch run.
 */
package com.rallavex.tse.common.service.facade.dto;

import com.alibaba.fastjson.JSONObject;
import java.io.Serializable;
import java.util.Date;

import lombok.Data;

@Data
public class RpTaskComplementRequest implements Serializable {

    private Long taskId;

    private Date bizDate;

    private String remark;

    private JSONObject params;
}

/*
 * Offers one POST endpoint that passes a rerun request body to TaskManager.executeComplement. It
 * returns the Long that method produces inside a success RestResult, and the controller adds no
 * checks or state.
 */
package com.rallavex.tse.web;

import com.rallavex.tse.biz.shared.TaskManager;
import com.rallavex.tse.common.service.facade.dto.RpTaskComplementRequest;
import com.rallavex.tse.core.model.RestResult;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/rp/task")
public class RpTaskController {

    private static final Logger log = LoggerFactory.getLogger(RpTaskController.class);

    @Resource
    private TaskManager taskManager;

    /**
     * 任务重跑
     * @param requestDTO 请求参数
     * @return
     */
    @PostMapping("/complement")
    public RestResult<Long> rpComplement(@RequestBody RpTaskComplementRequest requestDTO) {
        // No field of the request is checked here; it reaches TaskManager exactly as deserialized.
        return RestResult.success(taskManager.executeComplement(requestDTO));
    }
}

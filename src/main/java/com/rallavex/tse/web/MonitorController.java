/*
 * Serves node monitoring endpoints that allow cross-origin calls. setBusy flips a process-wide
 * state held in the static Monitor class. The system endpoint gathers CPU, file system, JVM,
 * memory and OS figures from SystemMonitor into one NodeStatus.
 */
package com.rallavex.tse.web;

import com.rallavex.tse.common.util.IpUtils;
import com.rallavex.tse.core.model.RestResult;
import com.rallavex.tse.core.model.cluster.NodeStatus;
import com.rallavex.tse.core.service.monitor.Monitor;
import com.rallavex.tse.core.service.monitor.SystemMonitor;

import javax.annotation.Resource;

import org.springframework.util.StringUtils;
import org.springframework.web.bind.annotation.CrossOrigin;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@CrossOrigin
@RestController
@RequestMapping("/monitor")
public class MonitorController {

    @Resource
    private SystemMonitor systemMonitor;

    @PostMapping("/setBusy")
    public RestResult setBusy() {
        // Reads the current busy flag and writes one of two state codes depending on it. The reply
        // is success in both branches.
        if (Monitor.isBusy()) {
            Monitor.setState(1);
        } else {
            Monitor.setState(3);
        }

        return RestResult.success();
    }

    @GetMapping(value = "system")
    public RestResult<NodeStatus> system(String host) {
        // Spring's isEmpty is true for null or "", so a request with no host, or one naming this
        // machine's address, gets local figures. Any other host gets an empty success rather than
        // an error.
        if (StringUtils.isEmpty(host) || IpUtils.getLocalAddress().equals(host)) {
            NodeStatus systemInfo = new NodeStatus();
            systemInfo.setCpu(systemMonitor.getCpu());
            systemInfo.setFileSys(systemMonitor.getFileSys());
            systemInfo.setJvm(systemMonitor.getJvm());
            systemInfo.setMemory(systemMonitor.getMemory());
            systemInfo.setSys(systemMonitor.getSys());
            return RestResult.success(systemInfo);
        }

        return RestResult.success();
    }
}

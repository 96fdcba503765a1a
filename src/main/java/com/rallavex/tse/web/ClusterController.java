/*
 * Exposes the cluster REST endpoints under /cluster. Worker registration, unregistration, per-node
 * status, per-node task status and task-instance sync are all passed to MasterClusterManager. Node
 * listing and single-node lookup go to ClusterNodeService instead. Every handler wraps the
 * delegate's result in RestResult.success and catches nothing, so any exception from a service
 * reaches the caller unchanged.
 */
package com.rallavex.tse.web;

import com.rallavex.tse.core.model.RestResult;
import com.rallavex.tse.core.model.cluster.ClusterNode;
import com.rallavex.tse.core.model.cluster.NodeInfo;
import com.rallavex.tse.core.model.cluster.NodeStatus;
import com.rallavex.tse.core.model.worker.WorkerTaskStatus;
import com.rallavex.tse.core.service.ClusterNodeService;
import com.rallavex.tse.core.service.cluster.MasterClusterManager;

import java.util.List;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestBody;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/cluster")
public class ClusterController {
    private static final Logger log = LoggerFactory.getLogger(ClusterController.class);
    @Resource
    private MasterClusterManager masterClusterManager;

    @Resource
    private ClusterNodeService clusterNodeService;

    /**
     * Hands the posted worker description to the master manager and reports success once that call
     * returns. Unregistration below follows the same pattern.
     */
    @PostMapping(value = "/registerWorker")
    public RestResult registerWorker(@RequestBody NodeInfo workerNode) {
        masterClusterManager.onWorkRegister(workerNode);
        return RestResult.success();
    }

    @PostMapping(value = "/unregisterWorker")
    public RestResult unRegisterWorker(@RequestBody NodeInfo workerNode) {
        masterClusterManager.onWorkUnRegister(workerNode);
        return RestResult.success();
    }

    @GetMapping(value = "/nodes")
    public RestResult<List<ClusterNode>> listAllNode() {
        return RestResult.success(clusterNodeService.listNodes());
    }

    /**
     * Status comes from MasterClusterManager, while the stored node record at /node/{nodeId} comes
     * from ClusterNodeService.
     */
    @GetMapping(value = "/workStatus/{nodeId}")
    public RestResult<NodeStatus> getNodeStatus(@PathVariable Long nodeId) {
        return RestResult.success(masterClusterManager.getNodeStatus(nodeId));
    }

    @GetMapping(value = "/workTaskStatus/{nodeId}")
    public RestResult<WorkerTaskStatus> getNodeTaskStatus(@PathVariable Long nodeId) {
        return RestResult.success(masterClusterManager.getWorkTaskStatus(nodeId));
    }

    /**
     * Takes no input and starts the manager's sync of worker task instances. The reply carries no
     * data.
     */
    @PostMapping(value = "/syncWorkTaskInstance")
    public RestResult<Object> syncWorkTaskInstance() {
        masterClusterManager.syncWorkTaskInstance();
        return RestResult.success();
    }

    @GetMapping(value = "/node/{nodeId}")
    public RestResult<ClusterNode> getNode(@PathVariable Long nodeId) {
        return RestResult.success(clusterNodeService.get(nodeId));
    }
}

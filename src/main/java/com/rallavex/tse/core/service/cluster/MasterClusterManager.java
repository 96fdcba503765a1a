/*
 * Keeps the registry of worker nodes and reconciles executing task instances with it. Workers
 * register and unregister by ip and port, and status calls either ask a node's own HTTP monitor
 * endpoint or filter executing instances by the node's ip. An instance's node is read from its
 * param map, where workerIp overrides instanceIp. syncWorkTaskInstance stops executing instances
 * whose ip matches no registered node and is not this node.
 */
package com.rallavex.tse.core.service.cluster;

import com.alibaba.fastjson.JSON;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.starmap.scheduler.task.StarmapTaskExecutor;
import com.rallavex.tse.common.util.IpUtils;
import com.rallavex.tse.common.util.exception.RallavexException;
import com.rallavex.tse.common.util.exception.TseErrorCode;
import com.rallavex.tse.core.model.RestResult;
import com.rallavex.tse.core.model.cluster.ClusterNode;
import com.rallavex.tse.core.model.cluster.NodeInfo;
import com.rallavex.tse.core.model.cluster.NodeStatus;
import com.rallavex.tse.core.model.worker.WorkerTaskStatus;
import com.rallavex.tse.core.service.ClusterNodeService;
import com.rallavex.tse.core.service.TaskInstanceService;

import java.util.Collections;
import java.util.Map;
import java.util.Objects;
import java.util.Set;
import java.util.stream.Collectors;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;
import org.springframework.web.client.RestTemplate;

@Service
public class MasterClusterManager {

    @Resource
    private ClusterNodeService clusterNodeService;

    @Resource
    private TaskInstanceService taskInstanceService;

    @Resource
    private StarmapTaskExecutor starmapTaskExecutor;

    @Resource
    private RestTemplate restTemplate;

    public void onWorkRegister(NodeInfo nodeInfo) {
        // Registration is idempotent: a known ip and port only calls touch on the existing node,
        // so repeated registrations add no duplicate rows.
        ClusterNode clusterNode = clusterNodeService.getByIpAndPort(nodeInfo.getIp(), nodeInfo.getPort());
        if (clusterNode != null) {
            clusterNodeService.touch(clusterNode.getId());
            return;
        }
        clusterNode = new ClusterNode();
        clusterNode.setIp(nodeInfo.getIp());
        clusterNode.setPort(nodeInfo.getPort());
        clusterNodeService.save(clusterNode);
    }

    public void onWorkUnRegister(NodeInfo nodeInfo) {
        clusterNodeService.delete(nodeInfo.getIp(), nodeInfo.getPort());
    }

    public NodeStatus getNodeStatus(Long nodeId) {
        ClusterNode clusterNode = getNode(nodeId);
        // The node's own ip is passed back as the host query parameter; the reply's data is
        // re-serialized and parsed to map it onto NodeStatus.
        RestResult<?> result = restTemplate.getForObject(String.format("http://%s:%s/monitor/system?host=%s",
                clusterNode.getIp(), clusterNode.getPort(), clusterNode.getIp()), RestResult.class);
        return JSON.parseObject(JSON.toJSONString(result.getData()), NodeStatus.class);
    }

    public WorkerTaskStatus getWorkTaskStatus(Long nodeId) {
        ClusterNode clusterNode = getNode(nodeId);
        WorkerTaskStatus status = new WorkerTaskStatus();
        status.setNodeId(clusterNode.getId());
        status.setIp(clusterNode.getIp());
        status.setPort(clusterNode.getPort());
        // Instances are matched to the node by ip alone, so two nodes on one ip with different
        // ports list the same instances.
        status.setExecutingTaskInstanceIds(taskInstanceService.listExecuting().stream()
                .filter(i -> Objects.equals(clusterNode.getIp(), getIp(i)))
                .map(TaskInstance::getId).collect(Collectors.toList()));
        return status;
    }

    /** Stops the EXECUTING instances whose node is neither registered nor this one. */
    public void syncWorkTaskInstance() {
        Set<String> ips = clusterNodeService.listNodes().stream().map(ClusterNode::getIp).collect(Collectors.toSet());
        // The local address is added so instances running on this node are never stopped here,
        // even if it is not registered.
        ips.add(IpUtils.getLocalAddress());
        for (TaskInstance taskInstance : taskInstanceService.listExecuting()) {
            Object ip = getIp(taskInstance);
            // An instance with neither ip gives null and is stopped with "[null]" in its message
            // unless a registered node has a null ip; a non-String ip value never equals a set
            // entry.
            if (!ips.contains(ip)) {
                starmapTaskExecutor.stop(taskInstance.getId(), String.format("task execute server:[%s] is down", ip));
            }
        }
    }

    private ClusterNode getNode(Long nodeId) {
        ClusterNode clusterNode = clusterNodeService.get(nodeId);
        // Unknown ids fail with NOT_FOUND instead of returning null, so callers can use the node
        // directly.
        if (clusterNode == null) {
            throw new RallavexException(TseErrorCode.NOT_FOUND, "cluster node not exist: " + nodeId);
        }
        return clusterNode;
    }

    /** workerIp takes precedence over instanceIp; an instance without param has no ip. */
    private Object getIp(TaskInstance taskInstance) {
        // A null param map is read as empty, so both lookups return null.
        Map<String, Object> param = taskInstance.getParam() == null ? Collections.emptyMap() : taskInstance.getParam();
        Object ip = param.get("workerIp");
        return ip != null ? ip : param.get("instanceIp");
    }
}

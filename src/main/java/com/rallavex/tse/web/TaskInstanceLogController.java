/*
 * Serves a task instance's log pages. It reads them from this node's TaskLogAppender when the log
 * lives here, and otherwise fetches them from another cluster node over HTTP with RestTemplate.
 * pageLog is the entry point: it takes the instance's recorded worker or instance ip and reads
 * locally on a match. If there is no match, it looks for the cluster node with that ip, and if
 * none has it, asks every node through /exists whether it holds the log file. The /exists and
 * /local endpoints only touch the receiving node's own files and are the targets of those remote
 * calls. pageLog also calls itself on a node found by ip.
 */
package com.rallavex.tse.web;

import com.rallavex.starmap.common.entity.Page;
import com.rallavex.starmap.common.utils.StringUtils;
import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.tse.base.log.TaskLogAppender;
import com.rallavex.tse.common.util.CollectionUtils;
import com.rallavex.tse.common.util.IpUtils;
import com.rallavex.tse.core.model.RestResult;
import com.rallavex.tse.core.model.cluster.ClusterNode;
import com.rallavex.tse.core.service.ClusterNodeService;
import com.rallavex.tse.core.service.TaskInstanceService;

import java.time.Instant;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.Objects;

import javax.annotation.Resource;

import org.slf4j.Logger;
import org.slf4j.LoggerFactory;
import org.springframework.beans.factory.annotation.Value;
import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RequestParam;
import org.springframework.web.bind.annotation.RestController;
import org.springframework.web.client.RestTemplate;

/**
 * 任务实例日志
 * Serves task logs from this node or forwards to the cluster node that holds them.
 */
@RestController
@RequestMapping("/task-instance/log")
public class TaskInstanceLogController {

    private static final Logger log = LoggerFactory.getLogger(TaskInstanceLogController.class);

    @Resource
    private TaskLogAppender taskLogAppender;

    @Resource
    private TaskInstanceService taskInstanceService;

    @Value("${server.port}")
    private Integer serverPort;

    /**
     * Empty when the property is unset. The URL builders strip the first character of a non-blank
     * value, which they expect to be "/".
     */
    @Value("${server.servlet.context-path:}")
    private String serverContextPath;

    @Resource
    private ClusterNodeService clusterNodeService;

    @Resource
    private RestTemplate restTemplate;


    /**
     * Answers whether this node holds the log for the instance. A missing taskInstanceStartTime
     * defaults to 0, so the appender is given the epoch instant.
     */
    @GetMapping("/{taskInstanceId}/exists")
    public RestResult<Boolean> existsLog(@PathVariable("taskInstanceId") Long taskInstanceId,
                                         @RequestParam(required = false, defaultValue = "0") Long taskInstanceStartTime) {
        return RestResult.success(taskLogAppender.existsLog(String.valueOf(taskInstanceId), Instant.ofEpochMilli(taskInstanceStartTime)));
    }

    /**
     * Reads a page of this node's log with no routing, starting at startLineNum (default 0). Other
     * nodes call this after finding the file here through /exists.
     */
    @GetMapping("/{taskInstanceId}/local")
    public RestResult<?> localLog(@PathVariable("taskInstanceId") Long taskInstanceId,
                                  @RequestParam(required = false, defaultValue = "0") Integer startLineNum,
                                  @RequestParam(required = false, defaultValue = "0") Long taskInstanceStartTime,
                                  Page<String> pageCond) {
        return RestResult.success(taskLogAppender.readerLog(String.valueOf(taskInstanceId),
                Instant.ofEpochMilli(taskInstanceStartTime), startLineNum, pageCond));
    }

    /**
     * getRemoteLog fills sourceIp with the forwarding node's address. startLineNum and the page
     * come from query parameters.
     */
    @GetMapping("/{taskInstanceId}")
    public RestResult<?> pageLog(@PathVariable("taskInstanceId") Long taskInstanceId, String sourceIp, Integer startLineNum,
                                 Page<String> pageCond) {
        TaskInstance taskInstance = taskInstanceService.getById(taskInstanceId);

        if(Objects.isNull(taskInstance)) {
            return RestResult.error("instance not exist");
        }
        // The worker ip takes precedence; the instance ip is consulted only when the param map has
        // no workerIp value.
        Object ip = taskInstance.getParam().get("workerIp");
        if(Objects.isNull(ip)) {
            ip = taskInstance.getParam().get("instanceIp");
        }
        if(Objects.isNull(ip)) {
            // With no recorded ip there is nothing to route to, so the page's content is replaced
            // by a single message line and returned as a success.
            pageCond.setRecords(CollectionUtils.singletonList("Task instance has no server ip"));
            return RestResult.success(pageCond);
        }

        // When the recorded ip is this node's address, the log is read locally, passing the
        // instance's start time to the appender.
        if(Objects.equals(IpUtils.getLocalAddress(), ip)) {
            return RestResult.success(taskLogAppender.readerLog(String.valueOf(taskInstanceId),
                    Instant.ofEpochMilli(taskInstance.getStartTime().getTime()), startLineNum, pageCond));
        }

        // A forwarded request that still does not match this node's address is answered with a
        // message rather than forwarded again. This keeps a request from bouncing between nodes.
        if (StringUtils.isNotBlank(sourceIp)) {
            pageCond.setRecords(CollectionUtils.singletonList("request from " + sourceIp + ",but current server ip is " + IpUtils.getLocalAddress()));
            return RestResult.success(pageCond);
        }

        final Object clusterIp = ip;
        // A node whose ip equals the recorded ip is preferred; the first match in list order wins.
        List<ClusterNode> clusterNodes = clusterNodeService.listNodes();
        // 根据配置的ip查找集群节点
        ClusterNode clusterNode = clusterNodes.stream().filter(n -> Objects.equals(n.getIp(), clusterIp))
                .findFirst().orElse(null);
        boolean foundByLogFile = false;
        // 未找到再根据日志文件查找所在集群节点
        if (clusterNode == null) {
            // Fallback for when no listed node carries the recorded ip: each node's /exists
            // endpoint is probed in turn.
            clusterNode = findNodeByLogFile(clusterNodes, taskInstanceId, taskInstance.getStartTime().getTime());
            foundByLogFile = clusterNode != null;
        }
        // 找不到说明该任务所在节点已下线
        if(clusterNode == null) {
            // Neither lookup found a node. A single message line naming the recorded ip becomes
            // the page content, and the result is still a success rather than an error.
            pageCond.setRecords(CollectionUtils.singletonList(String.format("task execute server:[%s] is down", ip)));
            return RestResult.success(pageCond);
        }

        // 找到 同本地读取方式
        if (foundByLogFile) {
            // A node found only by its log file does not carry the recorded ip, so its /local
            // endpoint is called to read the file directly instead of routing again.
            return getRemoteLocalLog(clusterNode, taskInstanceId, startLineNum, pageCond,
                    taskInstance.getStartTime().getTime());
        }
        // 通过配置ip找到的，调用远程日志接口
        return getRemoteLog(clusterNode, taskInstanceId, startLineNum, pageCond, taskInstance.getStartTime().getTime());
    }

    /**
     * Calls the remote node's pageLog with this node's address as sourceIp. The remote side then
     * either reads locally or replies with a message, and never forwards further. The reply is
     * deserialized as a raw RestResult and returned unchanged.
     */
    private RestResult<?> getRemoteLog(ClusterNode clusterNode, Long taskInstanceId, Integer startLineNum, Page<String> pageCond,
                                     Long taskInstanceStartTime) {
        Map<String, Object> uriParams = new HashMap<>();
        uriParams.put("current", pageCond.getCurrent());
        uriParams.put("size", pageCond.getSize());
        uriParams.put("sourceIp", IpUtils.getLocalAddress());
        uriParams.put("startLineNum", startLineNum);
        uriParams.put("taskInstanceStartTime", taskInstanceStartTime);
        return restTemplate.getForObject(getLogUrl(clusterNode.getIp(), clusterNode.getPort(), taskInstanceId),
                RestResult.class, uriParams);
    }

    /**
     * Same call shape as getRemoteLog, but it targets /local and sends no sourceIp, since that
     * endpoint does no routing.
     */
    private RestResult<?> getRemoteLocalLog(ClusterNode clusterNode, Long taskInstanceId, Integer startLineNum, Page<String> pageCond,
                                          Long taskInstanceStartTime) {
        Map<String, Object> uriParams = new HashMap<>();
        uriParams.put("current", pageCond.getCurrent());
        uriParams.put("size", pageCond.getSize());
        uriParams.put("startLineNum", startLineNum);
        uriParams.put("taskInstanceStartTime", taskInstanceStartTime);
        return restTemplate.getForObject(getLocalLogUrl(clusterNode.getIp(), clusterNode.getPort(), taskInstanceId),
                RestResult.class, uriParams);
    }

    /**
     * Asks the nodes one at a time in list order and returns the first whose /exists reply is
     * successful with data TRUE. A null reply, an unsuccessful result, a non-TRUE value or an
     * exception all move on to the next node; exceptions are only logged. Returns null when no
     * node confirms, which includes an empty list.
     */
    private ClusterNode findNodeByLogFile(List<ClusterNode> clusterNodes, Long taskInstanceId, Long taskInstanceStartTime) {
        Map<String, Object> uriParams = new HashMap<>();
        uriParams.put("taskInstanceStartTime", taskInstanceStartTime);
        for (ClusterNode clusterNode : clusterNodes) {
            try {
                RestResult<?> result = restTemplate.getForObject(
                        getLogExistsUrl(clusterNode.getIp(), clusterNode.getPort(), taskInstanceId),
                        RestResult.class, uriParams);
                if (Objects.isNull(result) || !result.isSuccess() || !Boolean.TRUE.equals(result.getData())) {
                    continue;
                }
                return clusterNode;
            } catch (Exception e) {
                log.warn("check task instance log file on cluster node {}:{} failed", clusterNode.getIp(),
                        clusterNode.getPort(), e);
            }
        }
        return null;
    }

    /**
     * The ip and port come from the node. The serverPort argument shadows the field. A blank
     * context path adds no prefix; any other value drops its leading "/" and is followed by "/".
     * RestTemplate fills the {…} placeholders from uriParams.
     */
    private String getLogUrl(String ip, Integer serverPort, Long taskInstanceId) {
        String contextPath = StringUtils.isBlank(serverContextPath) ? "" : serverContextPath.substring(1) + "/";
        return String.format("http://%s:%s/%stask-instance/log/%s?current={current}&size={size}&sourceIp={sourceIp}&startLineNum={startLineNum}&taskInstanceStartTime={taskInstanceStartTime}", ip, serverPort, contextPath, taskInstanceId);
    }

    private String getLocalLogUrl(String ip, Integer serverPort, Long taskInstanceId) {
        String contextPath = StringUtils.isBlank(serverContextPath) ? "" : serverContextPath.substring(1) + "/";
        // With context path "/tse" and id 42, this yields the path
        // /tse/task-instance/log/42/local. RestTemplate fills current, size, startLineNum and
        // taskInstanceStartTime from uriParams.
        return String.format("http://%s:%s/%stask-instance/log/%s/local?current={current}&size={size}&startLineNum={startLineNum}&taskInstanceStartTime={taskInstanceStartTime}", ip, serverPort, contextPath, taskInstanceId);
    }

    private String getLogExistsUrl(String ip, Integer serverPort, Long taskInstanceId) {
        String contextPath = StringUtils.isBlank(serverContextPath) ? "" : serverContextPath.substring(1) + "/";
        // Only taskInstanceStartTime is templated here, matching the single entry
        // findNodeByLogFile puts in its uriParams.
        return String.format("http://%s:%s/%stask-instance/log/%s/exists?taskInstanceStartTime={taskInstanceStartTime}",
                ip, serverPort, contextPath, taskInstanceId);
    }
}

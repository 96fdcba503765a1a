/*
 * Keeps the registry of cluster nodes, whose rows are addressed by ip and port: it lists them in
 * id order, looks them up by id or address, inserts them, refreshes gmtUpdate through touch, and
 * removes them by address.
 */
package com.rallavex.tse.core.service;

import com.baomidou.mybatisplus.core.conditions.query.LambdaQueryWrapper;
import com.rallavex.tse.common.dao.mapper.ClusterNodeMapper;
import com.rallavex.tse.core.model.cluster.ClusterNode;

import java.util.Date;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.stereotype.Service;

@Service
public class ClusterNodeService {

    @Resource
    private ClusterNodeMapper clusterNodeMapper;

    public List<ClusterNode> listNodes() {
        return clusterNodeMapper.selectList(new LambdaQueryWrapper<ClusterNode>().orderByAsc(ClusterNode::getId));
    }

    public ClusterNode get(Long id) {
        return clusterNodeMapper.selectById(id);
    }

    /**
     * selectOne expects at most one matching row, so each ip and port pair should be registered
     * once; no match returns null.
     */
    public ClusterNode getByIpAndPort(String ip, Integer port) {
        return clusterNodeMapper.selectOne(new LambdaQueryWrapper<ClusterNode>()
                .eq(ClusterNode::getIp, ip)
                .eq(ClusterNode::getPort, port));
    }

    public void save(ClusterNode clusterNode) {
        clusterNodeMapper.insert(clusterNode);
    }

    /** Sets gmtUpdate to now. */
    public void touch(Long id) {
        // Only id and gmtUpdate are set on a new object, so the row is not read before it is
        // updated.
        ClusterNode clusterNode = new ClusterNode();
        clusterNode.setId(id);
        clusterNode.setGmtUpdate(new Date());
        clusterNodeMapper.updateById(clusterNode);
    }

    /**
     * Deletes every row with this ip and port, so duplicates would all be removed.
     */
    public void delete(String ip, Integer port) {
        clusterNodeMapper.delete(new LambdaQueryWrapper<ClusterNode>()
                .eq(ClusterNode::getIp, ip)
                .eq(ClusterNode::getPort, port));
    }
}

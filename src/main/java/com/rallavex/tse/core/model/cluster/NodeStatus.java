/*
 * Holds a node's metrics as loosely typed maps grouped by area, with one map per file system in
 * fileSys.
 */
package com.rallavex.tse.core.model.cluster;

import java.util.List;
import java.util.Map;

import lombok.Data;

@Data
public class NodeStatus {

    private Map<String, Object> cpu;

    private Map<String, Object> memory;

    private Map<String, Object> jvm;

    private Map<String, Object> sys;

    private List<Map<String, Object>> fileSys;
}

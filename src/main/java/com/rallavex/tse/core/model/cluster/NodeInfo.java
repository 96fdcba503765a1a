/*
 * Plain ip and port pair naming a node, without a database id.
 */
package com.rallavex.tse.core.model.cluster;

import lombok.Data;

@Data
public class NodeInfo {

    private String ip;

    private Integer port;
}

/*
 * Answer of the DAG endpoints: a list of nodes and a list of edges that point to node ids.
 */
package com.rallavex.tse.web.vo.dag;

import java.util.List;

import lombok.Data;

@Data
public class TaskDagVO {

    private List<Node> nodes;

    private List<Edge> edges;
}

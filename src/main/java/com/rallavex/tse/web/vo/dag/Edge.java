/*
 * One directed DAG edge from a source node id to a target node id. The tests compare its JSON form
 * exactly as {"source":..,"target":..}.
 */
package com.rallavex.tse.web.vo.dag;

import lombok.AllArgsConstructor;
import lombok.Data;
import lombok.NoArgsConstructor;

@Data
@NoArgsConstructor
@AllArgsConstructor
public class Edge {

    private Long source;

    private Long target;
}

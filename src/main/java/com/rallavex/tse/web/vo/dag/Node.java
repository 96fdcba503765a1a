/*
 * DAG node keyed by id. The only constructor takes just the id, so the label, task and instance
 * have to be set afterwards through the Lombok setters.
 */
package com.rallavex.tse.web.vo.dag;

import com.rallavex.starmap.core.model.TaskInstance;
import com.rallavex.tse.web.vo.TaskWithRelationVO;

import lombok.Data;

@Data
public class Node {

    private Long id;

    private String label;

    private TaskWithRelationVO task;

    private TaskInstance instance;

    public Node(Long id) {
        this.id = id;
    }
}

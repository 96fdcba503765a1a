/* Stand-in for the starmap scheduler library. */
package com.rallavex.starmap.service.model.query;

import lombok.Data;

@Data
public class TaskQuery {

    private Long processId;
}

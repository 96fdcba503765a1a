/* Stand-in for the starmap scheduler library, which cannot be had here. */
package com.rallavex.starmap.service.model.query;

import lombok.Data;

@Data
public class TaskQuery {

    private Long processId;
}

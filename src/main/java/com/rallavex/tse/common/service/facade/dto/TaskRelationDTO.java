/*
 * One dependency edge, by id and guid at both ends; savePreRelations overwrites the post end.
 */
package com.rallavex.tse.common.service.facade.dto;

import java.io.Serializable;

import lombok.Data;

@Data
public class TaskRelationDTO implements Serializable {

    private Long preId;

    private Long postId;

    private String preGuid;

    private String postGuid;
}

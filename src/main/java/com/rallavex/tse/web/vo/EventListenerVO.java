/*
 * View object for one event listener: its name, a status text and a free-form property map.
 */
package com.rallavex.tse.web.vo;

import java.util.Map;

import lombok.Data;

@Data
public class EventListenerVO {

    private String name;

    private String listenerStatus;

    private Map<String, Object> properties;
}

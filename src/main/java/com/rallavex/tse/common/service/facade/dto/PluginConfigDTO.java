/*
 * Plugin name with free-form parameters, turned into the task's JSON plugin config by a JSON
 * round-trip.
 */
package com.rallavex.tse.common.service.facade.dto;

import java.io.Serializable;
import java.util.Map;

import lombok.Data;

@Data
public class PluginConfigDTO implements Serializable {

    private String name;

    private Map<String, Object> params;
}

/*
 * Lets callers reload the trigger event listeners held by TriggerEventListenerFactory, either all
 * at once or one by name. It also lists the current listeners as VOs built from each listener's
 * name, status and properties.
 */
package com.rallavex.tse.web;

import com.rallavex.tse.core.model.RestResult;
import com.rallavex.tse.core.service.event.EventListener;
import com.rallavex.tse.core.service.event.TriggerEventListenerFactory;
import com.rallavex.tse.web.vo.EventListenerVO;

import java.util.ArrayList;
import java.util.List;

import javax.annotation.Resource;

import org.springframework.web.bind.annotation.GetMapping;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.PostMapping;
import org.springframework.web.bind.annotation.RequestMapping;
import org.springframework.web.bind.annotation.RestController;

@RestController
@RequestMapping("/triggerEventListener")
public class TriggerEventListenerController {

    @Resource
    private TriggerEventListenerFactory triggerEventListenerFactory;

    @PostMapping("/refresh")
    public RestResult<String> refresh() {
        // Returns success once the factory's refresh returns; nothing is reported about which
        // listeners changed.
        triggerEventListenerFactory.refresh();
        return RestResult.success();
    }

    @PostMapping("/refresh/{name}")
    public RestResult<String> refreshListener(@PathVariable String name) {
        // The name is taken straight from the path; what happens for an unknown name is left to
        // the factory.
        triggerEventListenerFactory.refresh(name);
        return RestResult.success();
    }

    @GetMapping
    public RestResult<List<EventListenerVO>> listListener() {
        List<EventListenerVO> listenerVOS = new ArrayList<>();
        // One VO per value of the factory's listener map, in that map's iteration order. The map
        // keys are not used; each name comes from the listener itself.
        for (EventListener value : triggerEventListenerFactory.getEventListener().values()) {
            EventListenerVO listenerVO = new EventListenerVO();
            listenerVO.setName(value.getName());
            listenerVO.setListenerStatus(value.getStatus());
            listenerVO.setProperties(value.getProperties());
            listenerVOS.add(listenerVO);
        }
        return RestResult.success(listenerVOS);
    }

}

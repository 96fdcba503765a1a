/*
 * Reads the listener settings from the Spring Environment, starts one EventListener per configured
 * name, and keeps them in a map exposed to callers. A full refresh stops every listener and
 * rebuilds from the settings as they are now. A per-name refresh restarts one listener that is
 * both running and still configured, and stopAll runs at shutdown.
 */
package com.rallavex.tse.core.service.event;

import com.rallavex.starmap.scheduler.task.StarmapTaskExecutor;
import com.rallavex.starmap.scheduler.task.TaskPublisher;

import java.util.Collections;
import java.util.LinkedHashMap;
import java.util.Map;

import javax.annotation.PostConstruct;
import javax.annotation.PreDestroy;
import javax.annotation.Resource;

import org.springframework.boot.context.properties.bind.Bindable;
import org.springframework.boot.context.properties.bind.Binder;
import org.springframework.core.env.Environment;
import org.springframework.stereotype.Component;

/**
 * Builds one listener per entry of tse.trigger-event-listeners and keeps them running.
 */
@Component
public class TriggerEventListenerFactory {

    private static final String SETTINGS = "tse.trigger-event-listeners";

    @Resource
    private Environment environment;

    @Resource
    private TaskPublisher taskPublisher;

    @Resource
    private StarmapTaskExecutor starmapTaskExecutor;

    /**
     * Synchronized and insertion-ordered, so after a full refresh the listeners are listed in
     * settings order.
     */
    private final Map<String, EventListener> eventListener = Collections.synchronizedMap(new LinkedHashMap<>());

    public Map<String, EventListener> getEventListener() {
        return eventListener;
    }

    @PostConstruct
    public synchronized void refresh() {
        // Stopping first ensures listeners removed from the settings do not keep running.
        stopAll();
        settings().forEach(this::startListener);
    }

    /** Restarts the named listener; an unknown name does nothing. */
    public synchronized void refresh(String name) {
        EventListener listener = eventListener.get(name);
        // Settings are read anew, so edited properties for this name take effect; a name added to
        // the settings but not yet running is not started here.
        Object properties = settings().get(name);
        if (listener != null && properties != null) {
            listener.stop();
            startListener(name, properties);
        }
    }

    @SuppressWarnings("unchecked")
    private void startListener(String name, Object properties) {
        // Each setting value must be a map of properties; otherwise start fails with a
        // ClassCastException when it reads threads.
        EventListener listener = new EventListener(name, (Map<String, Object>) properties, taskPublisher, starmapTaskExecutor);
        listener.start();
        eventListener.put(name, listener);
    }

    private Map<String, Object> settings() {
        // Binds the whole prefix as a map from listener name to its properties; with no settings
        // the map is empty and no listeners start.
        return Binder.get(environment).bind(SETTINGS, Bindable.mapOf(String.class, Object.class)).orElse(Collections.emptyMap());
    }

    @PreDestroy
    public synchronized void stopAll() {
        eventListener.values().forEach(EventListener::stop);
        eventListener.clear();
    }
}

/*
 * Collects this node's CPU, physical memory, JVM heap, OS and disk figures into small
 * insertion-ordered maps. Each call reads fresh values, and nothing is cached between calls.
 */
package com.rallavex.tse.core.service.monitor;

import com.rallavex.tse.common.util.IpUtils;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.OperatingSystemMXBean;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * This node's system figures, read from the JDK's management beans, Runtime and the file roots; sizes in bytes.
 */
@Component
public class SystemMonitor {

    private final OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();

    public Map<String, Object> getCpu() {
        Map<String, Object> cpu = new LinkedHashMap<>();
        cpu.put("cpuNum", os.getAvailableProcessors());
        // This is the system load average over the last minute; it is negative where the platform
        // cannot provide it.
        cpu.put("loadAverage", os.getSystemLoadAverage());
        return cpu;
    }

    public Map<String, Object> getMemory() {
        Map<String, Object> memory = new LinkedHashMap<>();
        // Physical memory figures come only from the com.sun extension of the bean; on a JVM
        // without it the map is empty.
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            memory.put("total", ((com.sun.management.OperatingSystemMXBean) os).getTotalPhysicalMemorySize());
            memory.put("free", ((com.sun.management.OperatingSystemMXBean) os).getFreePhysicalMemorySize());
        }
        return memory;
    }

    public Map<String, Object> getJvm() {
        Map<String, Object> jvm = new LinkedHashMap<>();
        jvm.put("version", System.getProperty("java.version"));
        // Uptime is in milliseconds since the JVM started.
        jvm.put("uptime", ManagementFactory.getRuntimeMXBean().getUptime());
        // total is the heap currently reserved, free is the unused part of it, and max is the
        // limit the heap may grow to, so used heap is total minus free.
        jvm.put("total", Runtime.getRuntime().totalMemory());
        jvm.put("free", Runtime.getRuntime().freeMemory());
        jvm.put("max", Runtime.getRuntime().maxMemory());
        return jvm;
    }

    public Map<String, Object> getSys() {
        Map<String, Object> sys = new LinkedHashMap<>();
        sys.put("ip", IpUtils.getLocalAddress());
        sys.put("osName", os.getName());
        sys.put("osArch", os.getArch());
        return sys;
    }

    public List<Map<String, Object>> getFileSys() {
        List<Map<String, Object>> fileSys = new ArrayList<>();
        // There is one entry per file system root, for example a single "/" on Unix-like systems
        // and one per drive on Windows; free space counts all unallocated bytes, not only those
        // usable by this process.
        for (File root : File.listRoots()) {
            Map<String, Object> fs = new LinkedHashMap<>();
            fs.put("path", root.getAbsolutePath());
            fs.put("total", root.getTotalSpace());
            fs.put("free", root.getFreeSpace());
            fileSys.add(fs);
        }
        return fileSys;
    }
}

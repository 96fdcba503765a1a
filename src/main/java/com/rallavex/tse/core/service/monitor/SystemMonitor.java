package com.rallavex.tse.core.service.monitor;

import com.rallavex.tse.common.util.IpUtils;

import java.io.File;
import java.lang.management.ManagementFactory;
import java.lang.management.MemoryUsage;
import java.lang.management.OperatingSystemMXBean;
import java.lang.management.RuntimeMXBean;
import java.util.ArrayList;
import java.util.LinkedHashMap;
import java.util.List;
import java.util.Map;

import org.springframework.stereotype.Component;

/**
 * This node's system figures, read from the JDK's management beans, Runtime and the file roots.
 * Sizes are in bytes, loads are fractions from 0 to 1 (negative when unknown).
 */
@Component
public class SystemMonitor {

    public Map<String, Object> getCpu() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        Map<String, Object> cpu = new LinkedHashMap<>();
        cpu.put("cpuNum", os.getAvailableProcessors());
        cpu.put("loadAverage", os.getSystemLoadAverage());
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean sunOs = (com.sun.management.OperatingSystemMXBean) os;
            cpu.put("systemLoad", sunOs.getSystemCpuLoad());
            cpu.put("processLoad", sunOs.getProcessCpuLoad());
        }
        return cpu;
    }

    public Map<String, Object> getMemory() {
        Map<String, Object> memory = new LinkedHashMap<>();
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        if (os instanceof com.sun.management.OperatingSystemMXBean) {
            com.sun.management.OperatingSystemMXBean sunOs = (com.sun.management.OperatingSystemMXBean) os;
            long total = sunOs.getTotalPhysicalMemorySize();
            long free = sunOs.getFreePhysicalMemorySize();
            memory.put("total", total);
            memory.put("used", total - free);
            memory.put("free", free);
        }
        return memory;
    }

    public Map<String, Object> getJvm() {
        RuntimeMXBean runtime = ManagementFactory.getRuntimeMXBean();
        MemoryUsage heap = ManagementFactory.getMemoryMXBean().getHeapMemoryUsage();
        Map<String, Object> jvm = new LinkedHashMap<>();
        jvm.put("name", runtime.getVmName());
        jvm.put("version", System.getProperty("java.version"));
        jvm.put("home", System.getProperty("java.home"));
        jvm.put("startTime", runtime.getStartTime());
        jvm.put("uptime", runtime.getUptime());
        jvm.put("total", Runtime.getRuntime().totalMemory());
        jvm.put("free", Runtime.getRuntime().freeMemory());
        jvm.put("max", Runtime.getRuntime().maxMemory());
        jvm.put("heapUsed", heap.getUsed());
        return jvm;
    }

    public Map<String, Object> getSys() {
        OperatingSystemMXBean os = ManagementFactory.getOperatingSystemMXBean();
        Map<String, Object> sys = new LinkedHashMap<>();
        sys.put("ip", IpUtils.getLocalAddress());
        sys.put("osName", os.getName());
        sys.put("osArch", os.getArch());
        sys.put("osVersion", os.getVersion());
        sys.put("userDir", System.getProperty("user.dir"));
        return sys;
    }

    public List<Map<String, Object>> getFileSys() {
        List<Map<String, Object>> fileSys = new ArrayList<>();
        for (File root : File.listRoots()) {
            Map<String, Object> fs = new LinkedHashMap<>();
            fs.put("path", root.getAbsolutePath());
            fs.put("total", root.getTotalSpace());
            fs.put("free", root.getFreeSpace());
            fs.put("usable", root.getUsableSpace());
            fileSys.add(fs);
        }
        return fileSys;
    }
}

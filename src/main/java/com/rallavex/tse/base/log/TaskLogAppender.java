/*
 * Writes and reads plain-text log lines for task instances, one file per instance, under a
 * configured directory and a day folder taken from the instance's start time. append, existsLog
 * and readerLog all locate the file through getLogPath, so callers must pass the same id and start
 * time to each; a start time that falls on another day points at another file. Writes are
 * serialized on this component's monitor, while reads take no lock.
 */
package com.rallavex.tse.base.log;

import com.rallavex.starmap.common.entity.Page;

import java.io.IOException;
import java.io.UncheckedIOException;
import java.nio.charset.StandardCharsets;
import java.nio.file.Files;
import java.nio.file.Path;
import java.nio.file.Paths;
import java.nio.file.StandardOpenOption;
import java.time.Instant;
import java.time.ZoneId;
import java.time.format.DateTimeFormatter;
import java.util.Collections;
import java.util.List;
import java.util.stream.Collectors;

import org.springframework.beans.factory.annotation.Value;
import org.springframework.stereotype.Component;

/**
 * One log file per task instance: {tse.task-log.dir}/{yyyyMMdd of the start time}/{taskInstanceId}.log.
 */
@Component
public class TaskLogAppender {

    /**
     * Both formatters use the JVM's default zone, so the day folder and the line timestamps depend
     * on the server's time zone.
     */
    private static final DateTimeFormatter DAY_FORMAT = DateTimeFormatter.ofPattern("yyyyMMdd")
            .withZone(ZoneId.systemDefault());

    private static final DateTimeFormatter TIME_FORMAT = DateTimeFormatter.ofPattern("yyyy-MM-dd HH:mm:ss.SSS")
            .withZone(ZoneId.systemDefault());

    /**
     * Relative by default, so the folder resolves against the process's working directory.
     */
    @Value("${tse.task-log.dir:logs/task}")
    private String logDir;

    /** Appends the line, prefixed with the current time, to the instance's file. */
    public synchronized void append(String taskInstanceId, Instant startTime, String line) {
        Path file = getLogPath(taskInstanceId, startTime);
        try {
            // Making the day folder first lets the first line of a new day succeed.
            Files.createDirectories(file.getParent());
            // CREATE with APPEND makes the file on first write and adds to its end afterwards;
            // each call writes exactly one newline-terminated line.
            Files.write(file, (TIME_FORMAT.format(Instant.now()) + " " + line + "\n").getBytes(StandardCharsets.UTF_8),
                    StandardOpenOption.CREATE, StandardOpenOption.APPEND);
        } catch (IOException e) {
            // I/O failures surface unchecked to the caller.
            throw new UncheckedIOException(e);
        }
    }

    public boolean existsLog(String taskInstanceId, Instant startTime) {
        return Files.exists(getLogPath(taskInstanceId, startTime));
    }

    /**
     * The page's records are up to size lines from line startLineNum (null is 0) + (current - 1) * size;
     * its total is the file's line count. No file gives no records.
     */
    public Page<String> readerLog(String taskInstanceId, Instant startTime, Integer startLineNum, Page<String> page) {
        Path file = getLogPath(taskInstanceId, startTime);
        if (!Files.exists(file)) {
            page.setRecords(Collections.emptyList());
            page.setTotal(0);
            return page;
        }
        List<String> lines;
        try {
            // The whole file is read on every call, whatever the page size.
            lines = Files.readAllLines(file, StandardCharsets.UTF_8);
        } catch (IOException e) {
            throw new UncheckedIOException(e);
        }
        long from = (startLineNum == null ? 0 : startLineNum) + (page.getCurrent() - 1) * page.getSize();
        page.setRecords(lines.stream().skip(from).limit(page.getSize()).collect(Collectors.toList()));
        page.setTotal(lines.size());
        return page;
    }

    private Path getLogPath(String taskInstanceId, Instant startTime) {
        // A start time near midnight maps to different folders in different zones.
        return Paths.get(logDir, DAY_FORMAT.format(startTime), taskInstanceId + ".log");
    }
}

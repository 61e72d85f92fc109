/*
 * Keeps a health-status XML file rewritten on a fixed schedule so that another process can read
 * it. Each constructor picks the target path and the refresh period, then starts a single-thread
 * scheduler. The scheduled task fills the XML template with the GREEN state and an expiry in
 * monotonic seconds, then passes the text to writeToFile. writeToFile writes into a "tmp-" file
 * next to the target and atomically moves it over the target, so a reader sees either the old file
 * or the new one, whole. A JVM shutdown hook stops the scheduler.
 */
package com.vmware.certificateauthority.health;

import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.nio.file.Files;
import java.nio.file.Paths;
import java.nio.file.StandardCopyOption;
import java.text.SimpleDateFormat;
import java.util.concurrent.Executors;
import java.util.concurrent.ScheduledExecutorService;
import java.util.concurrent.TimeUnit;

import org.apache.commons.logging.Log;
import org.apache.commons.logging.LogFactory;

public class HealthStatus {
    private static Log _logger = LogFactory.getLog(HealthStatus.class);
    private static final String DEFAULT_HEALTH_FILE 
        = "/var/lib/vmware-certificateauthority/certificateathority-health.xml";
    private static final String DEFAULT_HEALTH_FILE_TEMP 
        = "/var/lib/vmware-certificateauthority/tmp-certificateathority-health.xml";
    private static final SimpleDateFormat DATE_FORMAT = 
        new SimpleDateFormat("yyyy-MM-dd'T'HH:mm:ss.000'Z'");
    /**
     * Five minutes. It is both the expiry offset written into each document and the bound on the
     * refresh period.
     */
    private static final int HEALTH_EXPIRY_SECS = 5 * 60; 
    private static final String SUCCESS_HEALTH_STATE = "GREEN";

    private String _healthStatusFile = DEFAULT_HEALTH_FILE;
    private static long _maxRefreshInterval = HEALTH_EXPIRY_SECS * 1000;
    /**
     * The default period is four fifths of the expiry window, 300000 * 4 / 5 = 240000 ms, so a new
     * file lands before the previous one expires.
     */
    private long _healthRefreshInterval =  (_maxRefreshInterval * 4)/5;
    private ScheduledExecutorService _scheduledExecutorService;

    /**
     * The positional arguments are %1$s for the status, %2$s for the default message, %3$s for the
     * message parameter and %4$s for the expiry second.
     */
    private static final String HEALTH_DOC_TMPL
    = "<?xml version=\"1.0\" encoding=\"utf-8\"?>"
        + "<healthStatus xmlns=\"http://www.vmware.com/cis/cm/common/jaxb/healthstatus\""
        + " xmlns:xsi=\"http://www.w3.org/2001/XMLSchema-instance\""
        +" schemaVersion=\"1.0\">"
        + "<status>%1$s</status>"
        + "<message messageKey=\"certificateathority.health.statuscode\""
        + " defaultMessage=\"Health is %2$s\"><param>%3$s</param></message>"
        + "<expirationMonoSec>%4$s</expirationMonoSec></healthStatus>";

    public HealthStatus(String fileName) {

        // A null or empty name keeps the default path; any other name is trimmed.
        if(null != fileName && !(fileName.isEmpty())) {
            _healthStatusFile = fileName.trim();
        }
        startHealthTask();
    }

    public HealthStatus(String fileName, long healthRefreshIntervalMs) {

        if(null != fileName && !(fileName.isEmpty())) {
            _healthStatusFile = fileName.trim();
        }

        // Only a period below 300000 ms replaces the 240000 ms default. A value of zero or below
        // reaches scheduleAtFixedRate, which rejects a non-positive period with
        // IllegalArgumentException.
        if(healthRefreshIntervalMs < _maxRefreshInterval) {
            _healthRefreshInterval = healthRefreshIntervalMs;
        }
        startHealthTask();
    }

    private void startHealthTask() {
        _scheduledExecutorService = Executors.newScheduledThreadPool(1);
        // The initial delay is zero, so the first file is written as soon as the object is built.
        _scheduledExecutorService.scheduleAtFixedRate(
                new UpdateCertificateAuthorityHealthStatus(),
                0,
                _healthRefreshInterval,
                TimeUnit.MILLISECONDS);

        Runtime.getRuntime().addShutdownHook(new Thread() {
            @Override
            public void run() {
                _logger.info("Shutting down health executor");
                try {           
                    _scheduledExecutorService.shutdown();
                } catch (Exception e) {
                    _logger.error("stop: failed to stop health executor ", e);
                }
            }
        });
    }


    private class UpdateCertificateAuthorityHealthStatus implements Runnable {
        @Override
        public void run() {
            // An exception that escaped run() would cancel every later run of a
            // scheduleAtFixedRate task, so each failure is logged here and the schedule carries
            // on.
            try {
                 writeToFile(String.format(HEALTH_DOC_TMPL,
                                                SUCCESS_HEALTH_STATE,
                                                SUCCESS_HEALTH_STATE,
                                                SUCCESS_HEALTH_STATE,
                                                getExpiryDate()));
             } catch (Exception e) {
                _logger.info("Exception while updating health status", e);
            }
        }
    }
  
    // Writes to the temp file, then moves it over the health file atomically.
    private void writeToFile(String str) throws Exception {

        File file = new File(_healthStatusFile);

        if (!file.exists()) {
            file.createNewFile();
        }
        // The temp file sits beside the target, so ATOMIC_MOVE stays on one file system.
        File tmpFile = new File(file.getParentFile(), "tmp-" + file.getName());
        if (!tmpFile.exists()) {
            tmpFile.createNewFile();
        }

        BufferedWriter bw = null;
        FileWriter fw = null;
        try {
            fw = new FileWriter(tmpFile);
            bw = new BufferedWriter(fw);
            bw.write(str);
            // The writers are only closed in finally, after the move, so the flush is what puts
            // the text into the temp file before it is moved.
            bw.flush();
            Files.move(tmpFile.toPath(),
                Paths.get(_healthStatusFile), StandardCopyOption.ATOMIC_MOVE);
            _logger.trace("File moved to health-status");
        } catch (IOException e) {

            // An IOException stops here and is logged. Other exceptions reach the task's catch.
            _logger.error("Failed to write health status file", e);

        } finally {

            try {

                if (bw != null)
                    bw.close();

                if (fw != null)
                    fw.close();

            } catch (IOException ex) {

                ex.printStackTrace();

            }

        }
    }
    private String getExpiryDate() {
        // Worked example: a nanoTime of 1,000,000,000,000 converts to 1000 s, so the method
        // returns "1300". The origin of nanoTime is arbitrary, so the value only compares with
        // other readings of the same monotonic clock.
        return TimeUnit.SECONDS.convert(System.nanoTime(),TimeUnit.NANOSECONDS) 
                   + HEALTH_EXPIRY_SECS + "";
    }
}

/*
 * Runs on its own thread to capture this process's logcat output into a fresh file, then hands
 * that file to LogcatManager for sending. It marks the manager as running before capturing and
 * clears the flag in a finally block on every exit from the main try. It keeps copying until
 * another caller turns manager.running off or the logcat stream ends. A successful send raises
 * today's capture count in LogConfig.
 */
package com.dratatix.stream.rapid.agent.logcat;

import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileWriter;
import java.io.IOException;
import java.io.InputStreamReader;

public class LogcatWriter extends Thread {
    public final LogcatManager manager;
    public final String logDir;
    public final String logFileName;
    public final int eventType;
    public final int eventValue;

    public LogcatWriter(LogcatManager manager, String logDir, String logFileName, int eventType, int eventValue) {
        this.manager = manager;
        this.logDir = logDir;
        this.logFileName = logFileName;
        this.eventType = eventType;
        this.eventValue = eventValue;
    }

    @Override
    public void run() {
        BufferedReader logReader = null;
        BufferedWriter logWriter = null;
        FileWriter fileWriter = null;

        // Counts chars copied, not bytes written, and is used only in the final log line.
        int size = 0;
        try {
            File dir = new File(logDir);
            if (!dir.exists()) {
                boolean result = dir.mkdirs();
                if (!result) {
                    Log.e("LogcatHelper", "fail to create log file dir");
                    return;
                }
            }

            File logFile = new File(logDir, logFileName);
            // 先删掉旧的
            if (logFile.exists()) {
                boolean result = logFile.delete();
                if (!result) {
                    Log.e("LogcatHelper", "fail to delete the old file");
                    return;
                }
            }

            // 再创建新的
            boolean result = logFile.createNewFile();
            if (!result) {
                Log.e("LogcatHelper", "fail to create log file");
                return;
            }

            // Append mode has no effect on the content, since the file was just created empty.
            fileWriter = new FileWriter(logFile, true);
            logWriter = new BufferedWriter(fileWriter);
            Log.i("LogcatHelper", "start logcat to file " + logFileName);
            LogcatManager.setRunning(manager, true);

            int pid = android.os.Process.myPid();
            // The threadtime format adds date, time, pid and thread id to each line, and --pid
            // limits output to this app's process.
            Process process = new ProcessBuilder("logcat", "-v","threadtime", "--pid", String.valueOf(pid)).start();
            logReader = new BufferedReader(new InputStreamReader(process.getInputStream()));

            int writeSize;
            char[] buffer = new char[1024];
            // running is checked only between reads, and read blocks until logcat produces output,
            // so a stop may wait for the next output.
            while(manager.running && (writeSize = logReader.read(buffer)) > 0) {
                logWriter.write(buffer, 0, writeSize);
                size += writeSize;
            }
            // The logcat process is stopped before the send, so the file holds only what was read
            // up to the stop.
            process.destroy();
            logWriter.flush();

            // 发送
            if (LogcatManager.sendLogFile(manager, logFile, eventType, eventValue)) {
                // The daily count rises only when sendLogFile reports success, so a failed send
                // does not use up a capture.
                LogConfig.incrementLogTimes();
            }
        } catch (IOException e) {
            e.printStackTrace();
        } finally {
            // This also runs on the early returns, so a failed setup still clears the running
            // flag.
            LogcatManager.setRunning(manager, false);
            Log.i("LogcatHelper", "finish logcat and size:" + size + " for today time:" + LogConfig.todayLogTimes);
        }

        // The early returns leave before any stream opens, so they have nothing to close here.
        try {
            if (logReader != null) {
                logReader.close();
            }

            if (logWriter != null) {
                logWriter.close();
            }

            if (fileWriter != null) {
                fileWriter.close();
            }
        } catch (IOException e) {
            e.printStackTrace();
        }
    }
}

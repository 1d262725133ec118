package com.dratatix.stream.rapid.agent.prt;

import com.dratatix.stream.rapid.agent.AgentStatistics;

import java.util.LinkedHashMap;
import java.util.Map;

/**
 * The per-call counters that a RapidAgentCall gathers from engine metrics between two status
 * reports.
 */
public class CallStatistic {
    /**
     * The statistics every call reports to, set when the SDK initialises.
     */
    public static AgentStatistics statistics;

    public boolean ready;
    public boolean startUpReported;
    public long intervalTimeNanos = System.nanoTime();
    public final Map<String, Integer> metrics = new LinkedHashMap<>();

    public int indexOkPeriod;
    public int indexFailPeriod;
    public int tsSvrReported;
    public int tsPeerReported;
    public int tsFailReported;
    public int tsSvrLastReported;
    public int tsPeerLastReported;
    public int tsFailLastReported;
    public int psAllReported;
    public int psTryReported;
    public int bytesSvr;
    public int bytesPeer;
    public int bytesTurbo;
    public int retransRtt;
    public int tsFwdDelayMax;
    public int tsEngDelayMax;
    public int tsPlayDelayMax;
    public int downMsMax;
    public int decFecMax;
    public int statsCount;
    public int statsRetransOkFecOk;
    public int statsNoRetransOkFecOk;
}

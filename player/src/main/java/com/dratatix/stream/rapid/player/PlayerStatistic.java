package com.dratatix.stream.rapid.player;

import android.net.Uri;

import androidx.annotation.NonNull;

import java.util.Map;

import org.json.JSONObject;

/**
 * Receives player lifecycle events and performance reports. The Start/Finished pairs bracket a
 * single stop or release, and releasePerformance reports the same span as start time, end time and
 * total period.
 */
public interface PlayerStatistic {
    // 设置播放器类型
    void setPlayerType(int playerType, int playerSubType);
    // 设置数据源
    void setDataSource(Uri dataSource);
    // 异步准备
    void prepareAsync();
    // 开始播放
    void start();
    // 开始停止
    void stopStart();
    // 结束停止
    void stopFinished();
    // 暂停
    void pause();
    // seek
    void seekTo(long msec);
    // 开始释放
    void releaseStart();
    // 结束释放
    void releaseFinished();
    // 重置
    void reset();
    // 播放错误
    void onError(int what, int extra);
    // Info事件
    void onInfo(int what, int extra, String message);
    // 播放结束
    void onCompletion();
    // 状态变化事件
    void onStatusChanged(@NonNull Map<String, String> status);
    // seek完成事件
    void onSeekComplete();
    // 起播性能
    // info 补充和播放相关信息
    void startupPerformance(JSONObject info);
    // 卡顿性能
    // bufferingCount 卡顿次数
    // period 累计耗时
    // reason 上报结果的原因
    // initialBuffering 初始缓冲
    void bufferingPerformance(int bufferingCount, long period, String reason, String initialBuffering);
    // seek 性能
    // period 耗时
    void seekPerformance(long period);
    // 关闭性能
    // startTime 开始时间
    // endTime 结束时间
    // totalPeriod 关闭总耗时
    void releasePerformance(long startTime, long endTime, long totalPeriod);
    // 下载统计数据
    void downloadPerformance(@NonNull Map<String, Object> info);
}

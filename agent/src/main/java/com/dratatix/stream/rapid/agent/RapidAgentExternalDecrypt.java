package com.dratatix.stream.rapid.agent;

import androidx.annotation.NonNull;
import androidx.annotation.Nullable;

import java.nio.ByteBuffer;

// 外部解密接口
public interface RapidAgentExternalDecrypt {
  // 标志：起始标志
  int INPUT_FLAG_START      = 1;
  // 标志：末尾标志
  int INPUT_FLAG_END        = 1 << 1;
  // 标志：载荷的时间戳不连续
  int INPUT_FLAG_DISCONTINUITY    = 1 << 2;

  // 返回值: 成功
  int INPUT_SUCCESS           = 1;
  // 返回值: 未知的失败
  int INPUT_ERROR_UNKNOWN     = 0;
  // 返回值: 错误 - 无法解密
  int INPUT_ERROR_CANT_DECRYPT      = -1;
  // 返回值: 错误 - 内存不足
  int INPUT_ERROR_OOM             = -2;

  // 类型：可读取数据
  int OUTPUT_FLAG_AVAILABLE   = 1;
  // 类型：当前读取状态
  int OUTPUT_FLAG_CURRENT   = 1 << 1;
  // 类型：全部读取模式
  int OUTPUT_FLAG_ALL   = 1 << 2;

  // 返回值: 未知的失败
  int OUTPUT_ERROR_UNKNOWN     = 0;
  // 返回值: 错误 - 无数据返回
  int OUTPUT_ERROR_NO_DATA      = -1;
  // 返回值: 错误 - 需要重新读取
  int OUTPUT_ERROR_RETRY      = -2;
  // 返回值: 错误 - 内存不足
  int OUTPUT_ERROR_OOM        = -3;
  // 返回值: 错误 - 参数非法
  int OUTPUT_ERROR_INVALID_PARAMS = -4;

  /** 写入未解密的数据
   *
   * @param id            解密通道标号
   * @param peerId        对端ID
   * @param flags         标志 {@link #INPUT_FLAG_START 起始标志}{@link #INPUT_FLAG_END 末尾标志}
   * @param presentationTimeUs  有效载荷的时间戳
   * @param buffer        输入的字节内存块
   * @param size          输入载荷字节大小
   * @return              成功 {@link #INPUT_SUCCESS 成功} 或 错误号值 {@link #INPUT_ERROR_CANT_DECRYPT}
   */
  int sendEncryptedData(int id, int peerId, int flags, long presentationTimeUs, @Nullable ByteBuffer buffer, long size, int evMs);

  /** 从解密队列中获取数据
   *
   * @param id                解密通道
   * @param peerId            对端ID
   * @param flagType          希望获取的数据标志类型 {@link #OUTPUT_FLAG_AVAILABLE 可读取数据} {@link #OUTPUT_FLAG_CURRENT 当前读取状态} {@link #OUTPUT_FLAG_ALL 全部数据}
   * @param inoutBuffer       此字节内存块中填充读取的数据, 不要设置为NULL
   * @param presentationTimeUs 时间戳
   * @param blockMs           阻塞的毫秒时间
   * @return                  读取到的字节大小 或 错误码 {@link #OUTPUT_ERROR_UNKNOWN 未知}
   *                          {@link #OUTPUT_ERROR_NO_DATA 无数据}
   *                          {@link #OUTPUT_ERROR_RETRY 需要重试}
   */
  int receiveDecryptedData(int id, int peerId, int flagType, @NonNull ByteBuffer inoutBuffer, long presentationTimeUs, int blockMs);
}

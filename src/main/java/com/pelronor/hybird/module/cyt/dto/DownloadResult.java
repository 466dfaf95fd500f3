package com.pelronor.hybird.module.cyt.dto;

/**
 * 药品目录下载结果的一项（EsbResult.result的元素）
 */
public class DownloadResult {
}

package cn.teldanor.socialsec.client.net;

import cn.teldanor.socialsec.client.data.TaskInfo;

/**
 * Callbacks that follow one TaskInfo through an upload. onNoMoreUploadTask fires when no upload
 * tasks remain.
 */
public interface UploadListener {
    /**
     * 没有多余的上传任务
     */
    void onNoMoreUploadTask();

    /**
     * 开始上传准备时触发的event
     *
     * @param tInfo
     */
    void onUploadStart(TaskInfo tInfo);

    /**
     * 上传进度
     *
     * @param percent
     */
    void onUploadProgress(int percent);

    /**
     * 上传完成触发的回调
     *
     * @param tInfo
     */
    void onUploadComplete(TaskInfo tInfo);

    /**
     * 上传失败触发的回调
     *
     * @param tInfo
     * @param errorMsg
     */
    void onUploadFailed(TaskInfo tInfo, String errorMsg);
}

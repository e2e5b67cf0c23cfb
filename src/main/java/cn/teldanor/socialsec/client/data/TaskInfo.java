/*
 * Describes one task as a Serializable value: the user's EzidEntity, local picture and video
 * paths, and the zip package's path, MD5 and size, plus a creation time and an int status.
 * Identity rests only on zipFilePath: equals and hashCode both use it, so two tasks with the same
 * zip path are equal in collections whatever their other fields hold.
 */
package cn.teldanor.socialsec.client.data;

import cn.teldanor.socialsec.client.Constants;

import java.io.Serializable;

public class TaskInfo implements Serializable {
	private static final long serialVersionUID = 1L;
	private EzidEntity userEntity;
	private String picPath;
	private String videoPath;
	private String zipFilePath;
	private String zipFileMd5;
	/**
	 * Kept as a String, matching the provider's TEXT zip_pack_size column.
	 */
	private String zipFileSize;
	/**
	 * New instances start as INFO_NOT_COMPLETE until setStatus is called.
	 */
	private int status = Constants.INFO_NOT_COMPLETE;
	private String createTime;
	
	public String getCreateTime() {
		return createTime;
	}
	public void setCreateTime(String createTime) {
		this.createTime = createTime;
	}
	public int getStatus() {
		return status;
	}
	public void setStatus(int status) {
		this.status = status;
	}
	public EzidEntity getUserEntity() {
		return userEntity;
	}
	public void setUserEntity(EzidEntity userEntity) {
		this.userEntity = userEntity;
	}
	public String getPicPath() {
		return picPath;
	}
	public void setPicPath(String picPath) {
		this.picPath = picPath;
	}
	public String getVideoPath() {
		return videoPath;
	}
	public void setVideoPath(String videoPath) {
		this.videoPath = videoPath;
	}
	public String getZipFilePath() {
		return zipFilePath;
	}
	public void setZipFilePath(String zipFilePath) {
		this.zipFilePath = zipFilePath;
	}
	public String getZipFileMd5() {
		return zipFileMd5;
	}
	public void setZipFileMd5(String zipFileMd5) {
		this.zipFileMd5 = zipFileMd5;
	}
	public String getZipFileSize() {
		return zipFileSize;
	}
	public void setZipFileSize(String zipFileSize) {
		this.zipFileSize = zipFileSize;
	}
	
	@Override
	public boolean equals(Object obj) {
		boolean result = false;
		if (obj != null && obj instanceof TaskInfo) {
			TaskInfo taskInfo = (TaskInfo)obj;
			// Only the zip path is compared, so tasks for different users or statuses that share a
			// path count as equal.
			result = taskInfo.getZipFilePath().equals(zipFilePath);
		}
		return result;
	}
	
	@Override
	public int hashCode() {
		// Built from the same field equals compares, so equal tasks always share a hash code.
		return zipFilePath.hashCode();
	}
}

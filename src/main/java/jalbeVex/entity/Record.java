/*
 * Holds one sent-code row as two strings: the text shown as the code and the text shown as its
 * expiry.
 */
package jalbeVex.entity;

/**
 * 发送记录:提取码和过期时间
 */
public class Record {
	private String recordContent;
	private String recordTime;

	public String getRecordContent() {
		return recordContent;
	}

	public void setRecordContent(String recordContent) {
		this.recordContent = recordContent;
	}

	public String getRecordTime() {
		return recordTime;
	}

	public void setRecordTime(String recordTime) {
		this.recordTime = recordTime;
	}
}

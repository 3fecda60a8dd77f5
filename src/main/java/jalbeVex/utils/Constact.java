/*
 * Integer codes shared across the app for send and download progress, list states and check marks.
 */
package jalbeVex.utils;

/**
 * 定制一些常量
 *
 */

public class Constact {
	
	
	/**
	 * 发送相关 
	 */
	public static final int SEND_PREPARE = 0;
	
	public static final int SEND_WORK = 1;
	
	public static final int SEND_RESULT = 2;
	
	public static final int SEND_ERROR = 3;
	
	public static final int MAX = 10;
	
	
	/**
	 * 下载相关
	 */
	public static final int DOWNLOAD_PREPARE = 0;
	
	public static final int DOWNLOAD_WORK = 1;
	
	public static final int DOWNLOAD_OK = 2;
	
	public static final int DOWNLOAD_ERROR = 3;
	
	public static final int STATE_FIRST = 0;
	
	public static final int STATE_MORE = 2;
	
	public static final int STATE_DELETE = 3;
	
	/**
	 * 选择check 0 表示没有选中,  1 表示选中
	 */
	public static final int UN_CHECKED = 0;
	public static final int CHECKED = 1;
	public static final int CHECKED_IMAGE = 20;
}

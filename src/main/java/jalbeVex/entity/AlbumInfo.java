/*
 * Holds one album's name and photo count for the album list, which shows the count as "(11)".
 */
package jalbeVex.entity;

/**
 * 相册信息:相册名和照片数量
 */
public class AlbumInfo {
	private String name;
	private int count;

	public String getName() {
		return name;
	}

	public void setName(String name) {
		this.name = name;
	}

	public int getCount() {
		return count;
	}

	public void setCount(int count) {
		this.count = count;
	}
}

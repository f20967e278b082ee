/*
 * Plain data holder with a getter and setter for each of its nine fields; nothing is checked, so
 * any value, null strings included, is stored and returned as given.
 */
package jp.evnedor.netradio.db;

/**
 * One row of the ondemand_bookmark table (see OndemandBookmarkDao).
 * openTime and closeTime hold the low 32 bits of the epoch milliseconds, as the pages store them.
 */
public class OndemandBookmark {

	private int id;
	private int sortId;
	private String programName;
	private String cornerName;
	private String thumbnailUrl;
	private String detailJsonUrl;
	/**
	 * Being an int, a truncated millisecond count can be negative, and comparing it with a full
	 * long time only works after the same cast to int, for example
	 * (int)System.currentTimeMillis().
	 */
	private int openTime;
	private int closeTime;
	private String onAirDate;

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}

	public int getSortId() {
		return sortId;
	}

	public void setSortId(int sortId) {
		this.sortId = sortId;
	}

	public String getProgramName() {
		return programName;
	}

	public void setProgramName(String programName) {
		this.programName = programName;
	}

	public String getCornerName() {
		return cornerName;
	}

	public void setCornerName(String cornerName) {
		this.cornerName = cornerName;
	}

	public String getThumbnailUrl() {
		return thumbnailUrl;
	}

	public void setThumbnailUrl(String thumbnailUrl) {
		this.thumbnailUrl = thumbnailUrl;
	}

	public String getDetailJsonUrl() {
		return detailJsonUrl;
	}

	public void setDetailJsonUrl(String detailJsonUrl) {
		this.detailJsonUrl = detailJsonUrl;
	}

	public int getOpenTime() {
		return openTime;
	}

	public void setOpenTime(int openTime) {
		this.openTime = openTime;
	}

	public int getCloseTime() {
		return closeTime;
	}

	public void setCloseTime(int closeTime) {
		this.closeTime = closeTime;
	}

	public String getOnAirDate() {
		return onAirDate;
	}

	public void setOnAirDate(String onAirDate) {
		this.onAirDate = onAirDate;
	}
}

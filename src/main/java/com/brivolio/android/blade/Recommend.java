/*
 * Holds the fields of one recommendation entry, with plain getters and setters and no validation.
 * The fields are package-private, so classes in the same package can also read and write them
 * directly.
 */
package com.brivolio.android.blade;

public class Recommend {
	
	int id;
	
	String end;

	String imgurl;
	
	String banText;
	
	String jumpUrl;
	
	String popImg;
	
	public String getImgurl() {
		return imgurl;
	}

	public void setImgurl(String imgurl) {
		this.imgurl = imgurl;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}

	public int getId() {
		return id;
	}

	public void setId(int id) {
		this.id = id;
	}
	
	public String getBanText() {
		return banText;
	}

	public void setBanText(String banText) {
		this.banText = banText;
	}

	public String getJumpUrl() {
		return jumpUrl;
	}

	public void setJumpUrl(String jumpUrl) {
		this.jumpUrl = jumpUrl;
	}

	public String getPopImg() {
		return popImg;
	}

	public void setPopImg(String popImg) {
		this.popImg = popImg;
	}

}

/*
 * Holds six string properties of an ad video record, each exposed through a plain getter and
 * setter with no validation or conversion, so every field stays null until its setter is called.
 */
package com.brivolio.entity;

public class AdVideo {
	private String id;
	private String video;
	private String itunes_id;
	private String ban_img;
	private String jump_url;
	/**
	 * Kept as a String like the other fields; nothing here parses or checks it.
	 */
	private String end;

	public String getId() {
		return id;
	}

	public void setId(String id) {
		this.id = id;
	}

	public String getItunes_id() {
		return itunes_id;
	}

	public void setItunes_id(String itunes_id) {
		this.itunes_id = itunes_id;
	}

	public String getBan_img() {
		return ban_img;
	}

	public void setBan_img(String ban_img) {
		this.ban_img = ban_img;
	}

	public String getJump_url() {
		return jump_url;
	}

	public void setJump_url(String jump_url) {
		this.jump_url = jump_url;
	}

	public String getVideo() {
		return video;
	}

	public void setVideo(String video) {
		this.video = video;
	}

	public String getEnd() {
		return end;
	}

	public void setEnd(String end) {
		this.end = end;
	}
}

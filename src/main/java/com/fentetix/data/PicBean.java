/*
 * Serializable record of one picture: image URL, time text, uploader nickname, avatar URL and pid,
 * all public and possibly null.
 */
package com.fentetix.data;

import java.io.Serializable;

public class PicBean implements Serializable {
	public String picUrl;
	public String time;
	public String nickName;
	public String userHeadUrl;
	public String pid;

	/**
	 * pid is left null.
	 */
	public PicBean(String url, String time, String nickName, String headUrl) {
		super();
		this.picUrl = url;
		this.time = time;
		this.nickName = nickName;
		this.userHeadUrl = headUrl;
	}

	public PicBean() {
	}
}

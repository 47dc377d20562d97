package com.velvivo.bean;

import com.velvivo.dao.Share;

import java.util.List;

/**
 * A post or notice on its way to the server. url is the path it is posted to ("v2/show" or
 * "notice"), files the local pictures, groupids the target group ids ("12,15,"), sameFlag the
 * client's upload time that ties the local rows to it and type its subject type (0 show, 1 work,
 * 2 notice, 3 cookbook). id starts as the negative local id and becomes the server id; status is
 * 1 while sending, 0 once sent and 2 when sending failed.
 */
public class BabyshowSubject {

	private long id;
	private String url;
	private String title;
	private String content;
	private List<String> files;
	private String groupids;
	private String sameFlag;
	private long mainBabyshowId;
	private boolean isNotice;
	private int type;
	private int status = 1;
	private Share share;

	public BabyshowSubject(String url, String title, String content, List<String> files,
			String groupids, String sameFlag, long mainBabyshowId, boolean isNotice, int type) {
		this.url = url;
		this.title = title;
		this.content = content;
		this.files = files;
		this.groupids = groupids;
		this.sameFlag = sameFlag;
		this.mainBabyshowId = mainBabyshowId;
		this.isNotice = isNotice;
		this.type = type;
	}

	public long getId() {
		return id;
	}

	public void setId(long id) {
		this.id = id;
	}

	public String getUrl() {
		return url;
	}

	public String getTitle() {
		return title;
	}

	public String getContent() {
		return content;
	}

	public List<String> getFiles() {
		return files;
	}

	public void setFiles(List<String> files) {
		this.files = files;
	}

	public String getGroupids() {
		return groupids;
	}

	public String getSameFlag() {
		return sameFlag;
	}

	public long getMainBabyshowId() {
		return mainBabyshowId;
	}

	public void setMainBabyshowId(long mainBabyshowId) {
		this.mainBabyshowId = mainBabyshowId;
	}

	public boolean isNotice() {
		return isNotice;
	}

	public int getType() {
		return type;
	}

	public int getStatus() {
		return status;
	}

	public void setStatus(int status) {
		this.status = status;
	}

	public Share getShare() {
		return share;
	}

	public void setShare(Share share) {
		this.share = share;
	}
}

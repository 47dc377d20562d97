/*
 * Merges baby-show posts and notices into one display model: author, time, groups, counts, likes,
 * replies, share and attachments. The two static converters pass each source's fields through the
 * long constructor, set isNotice to mark which kind it is, and then add the share and the
 * converted attachments. addLike and addReply create their lists on first use, so items can be
 * appended to a display built without them.
 */
package com.velvivo.bean;

import com.velvivo.dao.Babyshow;
import com.velvivo.dao.Likes;
import com.velvivo.dao.Notice;
import com.velvivo.dao.Reply;
import com.velvivo.dao.Share;

import java.util.ArrayList;
import java.util.Date;
import java.util.List;

public class ShowDisplay {

	private Long id;

	private String title;

	private String content;

	private String postUsername;

	private String postUsericon;

	private Date postTime;

	private Integer postUserid;

	private String groupName;

	/**
	 * Held as one string and copied from the source unchanged.
	 */
	private String groupIds;

	private Integer status;

	private Integer replyCount;

	private Integer likeCount;

	/**
	 * Both converters fill this with String.valueOf of the source's flag.
	 */
	private String sameFlag;

	private String memberOf;

	private List<Likes> likes;

	private List<Reply> replys;

	/**
	 * The long constructor never sets this; the converters or setAtts fill it, and for a notice it
	 * can stay null.
	 */
	private List<AttachmentDisplay> atts;

	private Share share;
	
	/**
	 * Neither converter sets this or initiateTime, so they stay zero and null until their setters
	 * run.
	 */
	private int initiatorAuthId;
	
	private Date initiateTime;

	/**
	 * The converters set this false for shows and true for notices.
	 */
	private boolean isNotice;

	public ShowDisplay() {
		super();
	}

	/**
	 * The argument order differs from the field order: replys comes before likes here.
	 * Attachments, share and the initiator fields are left unset.
	 */
	public ShowDisplay(Long id, String title, String content, String postUsername, String postUsericon, Date postTime,
			Integer postUserid, String groupName, String groupIds, Integer status, Integer replyCount,
			Integer likeCount, String sameFlag, String memberOf, List<Reply> replys, List<Likes> likes, boolean isNotice) {
		super();
		this.id = id;
		this.title = title;
		this.content = content;
		this.postUsername = postUsername;
		this.postUsericon = postUsericon;
		this.postTime = postTime;
		this.postUserid = postUserid;
		this.groupName = groupName;
		this.groupIds = groupIds;
		this.status = status;
		this.replyCount = replyCount;
		this.likeCount = likeCount;
		this.sameFlag = sameFlag;
		this.memberOf = memberOf;
		this.replys = replys;
		this.likes = likes;
		this.isNotice = isNotice;
	}

	public Long getId() {
		return id;
	}

	public void setId(Long id) {
		this.id = id;
	}

	public String getTitle() {
		return title;
	}

	public void setTitle(String title) {
		this.title = title;
	}

	public String getContent() {
		return content;
	}

	public void setContent(String content) {
		this.content = content;
	}

	public String getPostUsername() {
		return postUsername;
	}

	public void setPostUsername(String postUsername) {
		this.postUsername = postUsername;
	}

	public String getPostUsericon() {
		return postUsericon;
	}

	public void setPostUsericon(String postUsericon) {
		this.postUsericon = postUsericon;
	}

	public Date getPostTime() {
		return postTime;
	}

	public void setPostTime(Date postTime) {
		this.postTime = postTime;
	}

	public Integer getPostUserid() {
		return postUserid;
	}

	public void setPostUserid(Integer postUserid) {
		this.postUserid = postUserid;
	}

	public String getGroupName() {
		return groupName;
	}

	public void setGroupName(String groupName) {
		this.groupName = groupName;
	}

	public Integer getStatus() {
		return status;
	}

	public void setStatus(Integer status) {
		this.status = status;
	}

	public Integer getReplyCount() {
		return replyCount;
	}

	public void setReplyCount(Integer replyCount) {
		this.replyCount = replyCount;
	}

	public Integer getLikeCount() {
		return likeCount;
	}

	public void setLikeCount(Integer likeCount) {
		this.likeCount = likeCount;
	}

	public String getSameFlag() {
		return sameFlag;
	}

	public void setSameFlag(String sameFlag) {
		this.sameFlag = sameFlag;
	}

	public String getMemberOf() {
		return memberOf;
	}

	public void setMemberOf(String memberOf) {
		this.memberOf = memberOf;
	}

	public List<Reply> getReplys() {
		return replys;
	}

	public void setReplys(List<Reply> replys) {
		this.replys = replys;
	}

	public List<Likes> getLikes() {
		return likes;
	}

	public void setLikes(List<Likes> likes) {
		this.likes = likes;
	}

	public List<AttachmentDisplay> getAtts() {
		return atts;
	}

	public void setAtts(List<AttachmentDisplay> atts) {
		this.atts = atts;
	}

	public String getGroupIds() {
		return groupIds;
	}

	public void setGroupIds(String groupIds) {
		this.groupIds = groupIds;
	}

	public int getInitiatorAuthId() {
		return initiatorAuthId;
	}

	public void setInitiatorAuthId(int initiatorAuthId) {
		this.initiatorAuthId = initiatorAuthId;
	}

	public Date getInitiateTime() {
		return initiateTime;
	}

	public void setInitiateTime(Date initiateTime) {
		this.initiateTime = initiateTime;
	}

	/**
	 * Creates the list on first use, so a display built with null likes can still take one.
	 */
	public void addLike(Likes like) {
		if (this.likes == null) {
			this.likes = new ArrayList<Likes>();
		}
		this.likes.add(like);
	}

	public void addReply(Reply reply) {
		if (this.replys == null) {
			this.replys = new ArrayList<Reply>();
		}
		this.replys.add(reply);
	}

	public boolean isNotice() {
		return isNotice;
	}

	public void setNotice(boolean isNotice) {
		this.isNotice = isNotice;
	}

	/**
	 * Keeps the show's title and sets isNotice to false. Attachments are converted in order by
	 * convertBabyshows.
	 */
	public static ShowDisplay convertBabyshow(Babyshow show) {
		ShowDisplay sd = new ShowDisplay(show.getId(), show.getTitle(), show.getContent(), show.getPostUsername(),
				show.getPostUsericon(), show.getPostTime(), show.getPostUserid(), show.getGroupName(),
				show.getGroupIds(), show.getStatus(), show.getReplyCount(), show.getLikeCount(),
				String.valueOf(show.getSameFlag()), show.getMemberOf(), show.getReplys(), show.getLikes(), false);
		sd.setShare(show.getShare());
		sd.setAtts(AttachmentDisplay.convertBabyshows(show.getShowAttachmentList()));
		return sd;
	}

	public static ShowDisplay convertNotice(Notice notice) {
		// Passes an empty title, takes the group names from getGroupNames, and sets isNotice to
		// true.
		ShowDisplay sd = new ShowDisplay(notice.getId(), "", notice.getContent(), notice.getPostUsername(),
				notice.getPostUsericon(), notice.getPostTime(), notice.getPostUserid(), notice.getGroupNames(),
				notice.getGroupIds(), notice.getStatus(), notice.getReplyCount(), notice.getLikeCount(),
				String.valueOf(notice.getSameFlag()), notice.getMemberOf(), notice.getReplys(), notice.getLikes(), true);
		sd.setShare(notice.getShare());
		// An exception from attachment conversion is caught and logged. atts then stays unset, and
		// the rest of the display is still returned.
		try {
			sd.setAtts(AttachmentDisplay.convertNotices(notice.getNoticeAttachmentList()));
		} catch (Exception e) {
			e.printStackTrace();
		}
		return sd;
	}

	public Share getShare() {
		return share;
	}

	public void setShare(Share share) {
		this.share = share;
	}

}

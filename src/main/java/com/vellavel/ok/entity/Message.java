/*
 * Value object for one chat message, filled from a ChatProvider row and passed between components
 * as a Parcelable. Parcel order is fixed: the private constructor reads fields in exactly the
 * order writeToParcel writes them. A new field must therefore go at the same place in both, or
 * every later field is read shifted.
 */
package com.vellavel.ok.entity;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * 一条聊天消息（ChatProvider 的一行），随 chat.newmessage 广播传递
 */
public class Message implements Parcelable {
	private int _id;
	private String jid;
	private String message;
	// 1: 自己发送, 0: 收到
	private int come;
	private int delivery_status;
	// 0 文字, 1 图片, 2 语音, 3 位置, 4 订单
	private String type;
	// 1 已发送, 2 发送失败, 4 等待管家
	private String upload;
	/**
	 * These are kept as strings and parcelled with writeString, which also carries null.
	 */
	private String duration;
	private String pid;
	private String location_title;
	private double lat;
	private double lon;
	private int businessType;
	private String account;
	private String order_no;
	private String time;
	private boolean showTime;
	private String bigImg;

	public Message() {
	}

	/**
	 * Used only by CREATOR; each read must match the type and position of its write, e.g. lat and
	 * lon as doubles right after location_title.
	 */
	private Message(Parcel in) {
		_id = in.readInt();
		jid = in.readString();
		message = in.readString();
		come = in.readInt();
		delivery_status = in.readInt();
		type = in.readString();
		upload = in.readString();
		duration = in.readString();
		pid = in.readString();
		location_title = in.readString();
		lat = in.readDouble();
		lon = in.readDouble();
		businessType = in.readInt();
		account = in.readString();
		order_no = in.readString();
		time = in.readString();
		// showTime is written as 1 or 0, and any non-zero int reads back as true.
		showTime = in.readInt() != 0;
		bigImg = in.readString();
	}

	@Override
	public void writeToParcel(Parcel out, int flags) {
		out.writeInt(_id);
		out.writeString(jid);
		out.writeString(message);
		out.writeInt(come);
		out.writeInt(delivery_status);
		out.writeString(type);
		out.writeString(upload);
		out.writeString(duration);
		out.writeString(pid);
		out.writeString(location_title);
		out.writeDouble(lat);
		out.writeDouble(lon);
		out.writeInt(businessType);
		out.writeString(account);
		out.writeString(order_no);
		out.writeString(time);
		out.writeInt(showTime ? 1 : 0);
		out.writeString(bigImg);
	}

	@Override
	public int describeContents() {
		// 0 because no field holds a file descriptor.
		return 0;
	}

	/**
	 * Parcelable needs this public static field under exactly this name to rebuild messages;
	 * newArray supplies typed arrays.
	 */
	public static final Parcelable.Creator<Message> CREATOR = new Parcelable.Creator<Message>() {
		@Override
		public Message createFromParcel(Parcel in) {
			return new Message(in);
		}

		@Override
		public Message[] newArray(int size) {
			return new Message[size];
		}
	};

	public int get_id() {
		return _id;
	}
	public void set_id(int _id) {
		this._id = _id;
	}
	public String getJid() {
		return jid;
	}
	public void setJid(String jid) {
		this.jid = jid;
	}
	public String getMessage() {
		return message;
	}
	public void setMessage(String message) {
		this.message = message;
	}
	public int getCome() {
		return come;
	}
	public void setCome(int come) {
		this.come = come;
	}
	public void setDelivery_status(int delivery_status) {
		this.delivery_status = delivery_status;
	}
	public String getType() {
		return type;
	}
	public void setType(String type) {
		this.type = type;
	}
	public String getUpload() {
		return upload;
	}
	public void setUpload(String upload) {
		this.upload = upload;
	}
	public String getDuration() {
		return duration;
	}
	public void setDuration(String duration) {
		this.duration = duration;
	}
	public String getPid() {
		return pid;
	}
	public void setPid(String pid) {
		this.pid = pid;
	}
	public String getLocation_title() {
		return location_title;
	}
	public void setLocation_title(String location_title) {
		this.location_title = location_title;
	}
	public double getLat() {
		return lat;
	}
	public void setLat(double lat) {
		this.lat = lat;
	}
	public double getLon() {
		return lon;
	}
	public void setLon(double lon) {
		this.lon = lon;
	}
	public void setBusinessType(int businessType) {
		this.businessType = businessType;
	}
	public String getAccount() {
		return account;
	}
	public void setAccount(String account) {
		this.account = account;
	}
	public String getOrder_no() {
		return order_no;
	}
	public void setOrder_no(String order_no) {
		this.order_no = order_no;
	}
	public String getTime() {
		return time;
	}
	public void setTime(String time) {
		this.time = time;
	}
	public boolean isShowTime() {
		return showTime;
	}
	public void setShowTime(boolean showTime) {
		this.showTime = showTime;
	}
	public String getBigImg() {
		return bigImg;
	}
	public void setBigImg(String bigImg) {
		this.bigImg = bigImg;
	}
}

/*
 * Holds one cookie as a serializable bean with a name, a value, a path, an expiry and a string of
 * other attributes. The two-argument constructor sets the path to "/" and leaves expiry and extra
 * null, while the no-argument one leaves every field null.
 */
package kr.co.zenvavo.withcarpool.net;

import java.io.Serializable;
import java.util.Date;

public class HttpCookie implements Serializable {
	private static final long serialVersionUID = 444763866459903683L;
	
	private String name;
	private String value;
	private String path;
	private Date expired;	
	private String extra;
	
	public HttpCookie() {}	
	public HttpCookie(String name, String value) {
		this(name, value, "/", null, null);
	}		
	public HttpCookie(String name, String value, String path, Date expired, String extra) {
		this.name=name;
		this.value=value;
		this.path=path;
		this.expired=expired;
		this.extra=extra;
	}
	
	/**
	 * Overwrites all five fields, including the name. The Date is shared by reference, not copied.
	 */
	public void copyFrom(HttpCookie source) {
		this.name=source.name;
		this.value=source.value;
		this.path=source.path;
		this.expired=source.expired;
		this.extra=source.extra;
	}
	public String getName() {
		return name;
	}
	public void setName(String name) {
		this.name = name;
	}
	public String getValue() {
		return value;
	}
	public void setValue(String value) {
		this.value = value;
	}
	public String getPath() {
		return path;
	}
	public void setPath(String path) {
		this.path = path;
	}
	public Date getExpired() {
		return expired;
	}
	public void setExpired(Date expired) {
		this.expired = expired;
	}
	public String getExtra() {
		return extra;
	}
	public void setExtra(String extra) {
		this.extra = extra;
	}
}

/*
 * Adds an app id, download url, grade and icon url to BaseAppInfo through plain accessors; these
 * four are not written by the inherited writeToParcel, and the inherited CREATOR rebuilds only a
 * BaseAppInfo.
 */
package com.priravan.adssdk.model;

public class PushAppInfo extends BaseAppInfo{
	
	private long appId;
	private String downUrl;
	private String appGrade;
	private String iconUrl;
	
	
	public long getAppId() {
		return appId;
	}
	public void setAppId(long appId) {
		this.appId = appId;
	}
	public String getDownUrl() {
		return downUrl;
	}
	public void setDownUrl(String downUrl) {
		this.downUrl = downUrl;
	}
	public String getAppGrade() {
		return appGrade;
	}
	public void setAppGrade(String appGrade) {
		this.appGrade = appGrade;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
    @Override
    public String toString() {
        // Appends its own fields after the base text.
        return super.toString()+"PushAppInfo [appId=" + appId + ", downUrl=" + downUrl
                + ", appGrade=" + appGrade + ", iconUrl=" + iconUrl + "]";
    }
	
}

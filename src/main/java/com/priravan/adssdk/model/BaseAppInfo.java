/*
 * Holds the descriptive fields of one app package (names, version, sizes, apk path, push text, a
 * damage flag, sdk bounds) behind plain getters and setters, and moves part of them across Android
 * Parcels. writeToParcel and CREATOR.createFromParcel must keep the same field order, because a
 * Parcel is read back by position. getPackageNameAndVersionCode joins package name and version
 * code into one key string.
 */
package com.priravan.adssdk.model;

import android.os.Parcel;
import android.os.Parcelable;

/**
 * Anzhi App Info
 * 
 */
public class BaseAppInfo implements Parcelable {
    
    /**
     * package name and app version code ignore mark 
     */
    public static final String IGNORE_MARK_KEY = "====";
    /**
     * type
     */
    private int mType = 2;
    /**
     * app package name
     */
    protected String packageName;
    /**
     * app name
     */
    protected String appName;
    /**
     * app version name
     */
    protected String appVersionName;
    /**
     * app size
     */
    protected long appSize;
    /**
     * app version code
     */
    protected int appVersionCode;
    
    /**
     * apk path
     */
    protected String apkPath;
    
    /**
     * anzhi push msg;
     */
    protected String pushInfo = null;
    
    /**
     * Parceled as one byte, 1 for true and 0 for false; createFromParcel treats only 1 as true.
     */
    protected boolean isDamage = false;

    /**
     * Reported by toString but not written by writeToParcel, so a copy read from a Parcel has 0
     * here.
     */
    protected long appCacheSize;
    
    /**
     * Written to the Parcel right after appSize and read back into the same slot.
     */
    protected long appTotalSize;
    
    /**
     * Min android system version.
     */
    protected int mMinSdk = 0;
    /**
     * Max android system version.
     */
    protected int mMaxSdk = Integer.MAX_VALUE;

    /**
     * @return the type
     */
    public int getType() {
        return mType;
    }

    public String getPackageName() {
        return packageName;
    }

    public String getAppName() {
        return appName;
    }

    public String getAppVersionName() {
        return appVersionName;
    }


    public long getAppSize() {
        return appSize;
    }

    public int getAppVersionCode() {
        return appVersionCode;
    }

    
    public boolean getIsDamage(){
        return isDamage;
    }
    public String getPushInfo() {
        return pushInfo;
    }
    
    public String getApkPath() {
        return apkPath;
    }
    
    /**
     * Joins the two values with IGNORE_MARK_KEY; for package com.x.y and version code 12 this
     * gives com.x.y====12, and a null package name becomes the text null.
     */
    public String getPackageNameAndVersionCode() {
        return this.packageName +  IGNORE_MARK_KEY + this.appVersionCode;
    }
    
    public long getAppTotalsize() {
        return appTotalSize;
    }

    public long getAppCacheSize(){
        return  appCacheSize;
    }
    /**
     * @param type the type to set
     */
    public void setType(int type) {
        mType = type;
    }

    public void setPackageName(String packageName) {
        this.packageName = packageName;
    }

    public void setAppName(String appName) {
        this.appName = appName;
    }

    public void setAppVersionName(String appVersionName) {
        this.appVersionName = appVersionName;
    }

    public void setAppSize(long appSize) {
        this.appSize = appSize;
    }

    public void setAppVersionCode(int appVersionCode) {
        this.appVersionCode = appVersionCode;
    }

    public void setApkPath(String apkPath) {
        this.apkPath = apkPath;
    }
    
    public void setPushInfo(String pushInfo) {
        this.pushInfo = pushInfo;
    }
    
    public void setIsDamage(boolean isDamage) {
        this.isDamage = isDamage;
    }
    
    public void setAppTotalSize(long appTotalsize) {
        this.appTotalSize = appTotalsize;
    }

    public void setAppCacheSize(long appCacheSize) {
        this.appCacheSize = appCacheSize;
    }
    
    /**
     * @return the minSdk
     */
    public int getMinSdk() {
        return mMinSdk;
    }

    /**
     * @param minSdk
     *            the minSdk to set
     */
    public void setMinSdk(int minSdk) {
        this.mMinSdk = minSdk;
    }

    /**
     * @return the maxSdk
     */
    public int getMaxSdk() {
        return mMaxSdk;
    }

    /**
     * @param maxSdk
     *            the maxSdk to set
     */
    public void setMaxSdk(int maxSdk) {
        this.mMaxSdk = maxSdk;
    }
    
    
    
    /**
     * Parcelable Object
     * 
     */
    public static final Creator<BaseAppInfo> CREATOR = new Creator<BaseAppInfo>() {
        
        // Reads fields back in exactly the order writeToParcel wrote them; mType, appCacheSize,
        // mMinSdk and mMaxSdk are not in the stream, so they keep their field defaults of 2, 0, 0
        // and Integer.MAX_VALUE.
        public BaseAppInfo createFromParcel(Parcel in) {
            BaseAppInfo item = new BaseAppInfo();
            item.setAppName(in.readString());
            item.setPackageName(in.readString());
            item.setAppVersionCode(in.readInt());
            item.setAppVersionName(in.readString());
            item.setAppSize(in.readLong());
            item.setAppTotalSize(in.readLong());
            item.setPushInfo(in.readString());
            // Any byte other than 1 yields false.
            item.setIsDamage(in.readByte() == 1);
            item.setApkPath(in.readString());
            return item;
        }

        // Required by Parcelable.Creator to size arrays of this type; entries start null.
        public BaseAppInfo[] newArray(int size) {
            return new BaseAppInfo[size];
        }
    };
    
    public int describeContents() {

        // No file descriptors are written, so no content flags are reported.
        return 0;
    }

    /**
     * Writes nine values in a fixed sequence that createFromParcel mirrors; adding, removing or
     * reordering a write needs the same change there, or every later read picks up the wrong
     * value.
     */
    public void writeToParcel(Parcel dest, int flags) {

        dest.writeString(appName);
        dest.writeString(packageName);
        dest.writeInt(appVersionCode);
        dest.writeString(appVersionName);
        dest.writeLong(appSize);
        dest.writeLong(appTotalSize);
        dest.writeString(pushInfo);
        dest.writeByte((byte) (isDamage ? 1 : 0));
        dest.writeString(apkPath);
    }
    
    
    
    @Override
    public String toString() {
        // Lists every field, including those left out of the Parcel, for logging.
        return "BaseAppInfo [apkPath=" + apkPath + ", appName=" + appName
                + ", packageName=" + packageName + ", appVersionCode="
                + appVersionCode + ", appVersionName=" + appVersionName
                + ", appSize=" + appSize + ", appCacheSize=" + appCacheSize
                + ", appTotalSize=" + appTotalSize + ", pushInfo=" + pushInfo
                + ", isDamage=" + isDamage + ", mMinSdk=" + mMinSdk
                + ", mMaxSdk=" + mMaxSdk + ", mType=" + mType + "]";
    }
}

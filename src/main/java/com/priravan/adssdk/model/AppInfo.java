/*
 * Holds one app's listing, download and install details on top of the name, package, size, version
 * and SDK fields inherited from BaseAppInfo, and carries them between components as a Parcelable.
 * A few setters normalize input as it arrives: an empty author becomes "Unknown", an empty
 * description never replaces the stored one, a half-star count string becomes a star value, and
 * the multipart download URLs are kept as both an array and a comma-joined string. writeToParcel
 * and CREATOR.createFromParcel share one fixed field order, and every field added to one must be
 * added at the same position in the other. Reading goes through the setters, so the same
 * normalization applies to parceled copies.
 */
package com.priravan.adssdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.priravan.common.util.LogUtils;
import com.priravan.common.util.StringUtils;

import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.json.JSONArray;

/**
 * The Android Parcelable contract is met through describeContents, writeToParcel and the static
 * CREATOR field below. The Cloneable contract is met through the clone override near the end.
 */
public class AppInfo extends BaseAppInfo implements Parcelable, Cloneable {

    public static final int APP_TYPE_ANIMATIION = 4;
    public static final int APP_TYPE_COMMON_APK = 1;
    public static final int APP_TYPE_EBOOK_APK = 3;
    public static final int APP_TYPE_PLUGIN = 5;
    public static final int APP_TYPE_THEME = 0;
    public static final int DEL_FLAG = 1;
    public static final int PARTNER_SOGOU_ID = 1;
    /**
     * These are the values stored in reqAppInfo, whose field starts at REQ_APPINFO_NONE (0) until
     * setReqAppInfo changes it.
     */
    public static final int REQ_APPINFO_EXACTLY = 1;
    public static final int REQ_APPINFO_NONE = 0;
    /**
     * The source positions are all negative, and srcPosition starts at -1, which is also
     * SRC_POSITION_FROM_NOTI. A fresh instance therefore cannot be told apart from a notification
     * source by this value alone.
     */
    public static final int SRC_POSITION_FROM_INNER_BROWSER_ACTIVITY = -3;
    public static final int SRC_POSITION_FROM_INNER_BROWSER_OTHER = -4;
    public static final int SRC_POSITION_FROM_NOTI = -1;
    public static final int SRC_POSITION_FROM_ONEKEY_INSTALL = -6;
    public static final int SRC_POSITION_FROM_POPAD = -5;
    public static final int SRC_POSITION_FROM_SCHEME = -2;
    /**
     * setAuthor stores this in place of a null or empty author. Because CREATOR reads through
     * setAuthor, a parceled copy of an object whose author was null comes back with this text.
     */
    private static final String UNKNOWN = "Unknown";

    /**
     * This stays -1 until setAid is called. It is the first value written to and read from the
     * parcel.
     */
    private long aid = -1;
    private String iconUrl;
    private String iconRawUrl;
    private String author;
    private String commentsNumber; // 应用评论总数
    private int appCategoryId;
    private String downloadNumber;
    /**
     * This is a star value, not the half-star count the server string carries. setAppStars(String)
     * halves the count on the way in, and the float overload stores its argument unchanged.
     */
    private float appStars = 0;
    private String editorWords;
    private String appDescription;
    private String appPromulgateTime;//发布时间
    private String historyCount;
    private int otherAppCount; // 开发者其他应用总数
    private List<String> screenshots; //截图
    private List<String> thumbnails;//缩略图
    protected boolean isPay = false;
    protected String appPay; // 资费
    protected int tradeNo;
    /**
     * This stays -1 until setInstallTime is called. It is carried through the parcel as a long.
     */
    private long installTime = -1; // 安装时间
    private String adaptiveState;
    private boolean isHistoricalVersion = false;
    private String integrateUrl;
    /**
     * The two setMultipartUrls overloads keep this array and multipartUrlString in step.
     * setMultipartUrlString changes only the string, and only the string is written to the parcel.
     */
    private String[] multipartUrls;
    private String multipartUrlString;
    private int partSizeLimit;
    private String analysisPath;
    /* 升级内容描述 */
    private String updateDes;
    //is or not official
    private boolean official;
    //official icon url
    private String officialIconUrl;
    //产品类型
    private int productType;
    //角标 icon url
    private String cornerIconUrl;
    private String giftIconUrl;
    // 推荐描述
    private String recommDescr;
    //广告类型
    private int adtpye;
    //是否被加入收藏夹
    private boolean isFavorites = false;
    //收藏夹中添加的时间
    private long favoritesTime;
    //升级专用兼容
    private String installApkPath = null;
    //新版详情
    private boolean isHitItem;
    private String hitItemSynopsis;
    private String hitItemImageUrl;
    /**
     * 下载来源位置
     */
    private int srcPosition = -1;
    /***********************************************
     * 下载差分包专用
     **********************************************/
    private boolean isDeltaMode = false;
    /**
     * Together with isDeltaMode and targetMD5, this describes a delta-package download. All three
     * are written and read next to each other in the parcel.
     */
    private long deltaSize;
    private String targetMD5;
    /**
     * 请求应用信息方式
     */
    private int reqAppInfo = 0;
    /***********************************************
     * 插件系统
     **********************************************/
    private int activityId = -1;
    /**
     * tagId and cateId both default to -1 until their setters run, and both are carried through
     * the parcel.
     */
    private int tagId = -1;//标签Id
    private int cateId = -1;//分类id
    //是否静默下载
    private boolean isPushSilentDownload = false;
    //文件类型
    private int fileType = 1; // 1apk
    /**
     * This is separate from appDescription. setNewDescription overwrites it even with an empty or
     * null value, while setDescription ignores empty input.
     */
    private String mNewDescription;
    /**
     * 是否被强制暂停了
     */
    private boolean isForcePause = false;
    /**
     * 是否是推荐下载
     */
    private boolean mDownloadRecom = false;
    /**
     * 推荐url
     */
    private String mRecomUrl;
    /**
     * 免流量标识
     */
    private boolean isNoFlow = false;
    /**
     * 下载信息
     */
    private String mDownloadInfo;
    /**
     * 系统需求
     */
    private String mRunSystem;
    /**
     * 语言支持
     */
    private String mRunLanguage;
    /**
     * 软件来源
     */
    private String mArticleFrom;
    /**
     * WIFI截图
     */
    private List<String> screenShotsWIFI;
    /*
     *  渠道号
     */
    private int mPartnerId = 0;
    private String minSystemVersion;
    //下载来源
    private int downloadFrom;
    //下载的分类id
    private String category;
    private int tariffType;
    private String tariff;
    private int appType;
    private String mBriefDescription; // 简介

    /**
     * mDownloadInfo is not written by writeToParcel, so an AppInfo rebuilt by CREATOR returns null
     * here.
     */
    public String getDownloadInfo() {
        return mDownloadInfo;
    }

    public void setDownloadInfo(String mDownloadInfo) {
        this.mDownloadInfo = mDownloadInfo;
    }


    /**
     * @return the aid
     */
    public long getAid() {
        return aid;
    }


    /**
     * @param aid the aid to set
     */
    public void setAid(long aid) {
        this.aid = aid;
    }


    /**
     * @return the iconUrl
     */
    public String getIconUrl() {
        return iconUrl;
    }


    /**
     * @param iconUrl the iconUrl to set
     */
    public void setIconUrl(String iconUrl) {
        this.iconUrl = iconUrl;
    }


    /**
     * @return the iconRawUrl
     */
    public String getIconRawUrl() {
        return iconRawUrl;
    }


    /**
     * @param iconRawUrl the iconRawUrl to set
     */
    public void setIconRawUrl(String iconRawUrl) {
        this.iconRawUrl = iconRawUrl;
    }

    /**
     * @return the editorWords
     */
    public String getEditorWords() {
        return editorWords;
    }


    /**
     * @param editorWords the editorWords to set
     */
    public void setEditorWords(String editorWords) {
        this.editorWords = editorWords;
    }


    /**
     * @return the appDescription
     */
    public String getDescription() {
        // Because setDescription skips null and empty input, this returns null until a non-empty
        // description has been set. It keeps returning the last non-empty description after later
        // empty calls.
        return appDescription;
    }


    /**
     * @param appDescription the appDescription to set
     */
    public void setDescription(String appDescription) {
        // 空描述不覆盖已有描述
        if (!StringUtils.isEmpty(appDescription))
            this.appDescription = appDescription;
    }


    /**
     * @return the commentsNumber
     */
    public String getCommentsNumber() {
        return commentsNumber;
    }


    /**
     * @param commentsNumber the commentsNumber to set
     */
    public void setCommentsNumber(String commentsNumber) {
        this.commentsNumber = commentsNumber;
    }


    /**
     * @return the appCategoryId
     */
    public int getAppCategoryId() {
        return appCategoryId;
    }


    /**
     * @param appCategoryId the appCategoryId to set
     */
    public void setAppCategoryId(int appCategoryId) {
        this.appCategoryId = appCategoryId;
    }


    /**
     * @return the installTime
     */
    public long getInstallTime() {
        return installTime;
    }


    /**
     * @param installTime the installTime to set
     */
    public void setInstallTime(long installTime) {
        this.installTime = installTime;
    }


    /**
     * @return the author
     */
    public String getAuthor() {
        return author;
    }


    /**
     * @param author the author to set
     */
    public void setAuthor(String author) {
        // With this fallback, getAuthor never returns null once setAuthor has been called. For
        // example, both setAuthor(null) and setAuthor("") store "Unknown".
        this.author = StringUtils.isEmpty(author) ? UNKNOWN : author;
    }

    /**
     * 系统需求
     *
     * @return the runSystem
     */
    public String getRunSystem() {
        return mRunSystem;
    }

    /**
     * 系统需求
     *
     * @param mRunSystem the runSystem to set
     */
    public void setRunSystem(String mRunSystem) {
        this.mRunSystem = mRunSystem;
    }

    /**
     * 语言支持
     *
     * @return the runLanguage
     */
    public String getRunLanguage() {
        return mRunLanguage;
    }

    /**
     * 语言支持
     *
     * @param mRunLanguage the runLanguage to set
     */
    public void setRunLanguage(String mRunLanguage) {
        this.mRunLanguage = mRunLanguage;
    }

    /**
     * 软件来源
     *
     * @return the ArticleFrom
     */
    public String getArticleFrom() {
        return mArticleFrom;
    }

    /**
     * 软件来源
     *
     * @param mArticleFrom the ArticleFrom to set
     */
    public void setArticleFrom(String mArticleFrom) {
        this.mArticleFrom = mArticleFrom;
    }


    /**
     * @return the productType
     */
    public int getProductType() {
        return productType;
    }


    /**
     * @param productType the productType to set
     */
    public void setProductType(int productType) {
        this.productType = productType;
    }


    /**
     * @return the cornerIconUrl
     */
    public String getCornerIconUrl() {
        return cornerIconUrl;
    }


    /**
     * @param cornerIconUrl the cornerIconUrl to set
     */
    public void setCornerIconUrl(String cornerIconUrl) {
        this.cornerIconUrl = cornerIconUrl;
    }

    /**
     * 下载数
     *
     * @return
     */
    public String getDownloadNumber() {
        return downloadNumber;
    }

    /**
     * 下载数
     *
     * @param downloadNumber
     */
    public void setDownloadNumber(String downloadNumber) {
        this.downloadNumber = downloadNumber;
    }

    /**
     * 应用星级
     *
     * @return
     */
    public float getAppStars() {
        return appStars;
    }

    /**
     * 应用星级
     *
     * @param stars
     */
    public void setAppStars(String stars) {
        // The string is read as a count of half stars. For example, "7" gives 7 * 0.5 = 3.5 stars,
        // and "10" gives 5.0. Null, empty or non-numeric text such as "abc" falls back to 0 half
        // stars, so appStars becomes 0.0. A parse failure is logged rather than thrown.
        int halfStars = 0;
        if (!StringUtils.isEmpty(stars)) {
            try {
                halfStars = Integer.parseInt(stars);
            } catch (NumberFormatException e) {
                LogUtils.e(e);
                halfStars = 0;
            }
        }
        // 按半星换算
        this.appStars = halfStars * 0.5f;
    }

    /**
     * The value is stored unhalved. CREATOR uses this overload because writeToParcel writes
     * appStars after it has already been converted, so the halving is not applied twice.
     */
    public void setAppStars(float stars) {
        this.appStars = stars;
    }

    /**
     * 是否收藏
     *
     * @return
     */
    public boolean isFavorites() {
        return isFavorites;
    }

    /**
     * 更新是否被收藏
     *
     * @param isFavorites
     */
    public void setFavorites(boolean isFavorites) {
        this.isFavorites = isFavorites;
    }

    /**
     * 发布时间
     *
     * @return
     */
    public String getAppPromulgateTime() {
        return appPromulgateTime;
    }

    /**
     * 发布时间
     *
     * @param appPromulgateTime
     */
    public void setAppPromulgateTime(String appPromulgateTime) {
        this.appPromulgateTime = appPromulgateTime;
    }

    /**
     * 历史版本数量
     *
     * @return
     */
    public String getHistoryCount() {
        return historyCount;
    }

    /**
     * 历史版本
     *
     * @param historyCount
     */
    public void setHistoryCount(String historyCount) {
        this.historyCount = historyCount;
    }

    /**
     * 开发者其它应用数量
     *
     * @return
     */
    public int getOtherAppCount() {
        return otherAppCount;
    }

    /**
     * 开发者其它应用数量
     *
     * @param otherAppCount
     */
    public void setOtherAppCount(int otherAppCount) {
        this.otherAppCount = otherAppCount;
    }

    /**
     * 升级专用
     *
     * @return
     */
    public String getInstallApkPath() {
        return installApkPath;
    }

    /**
     * 升级专用
     *
     * @param installApkPath
     */
    public void setInstallApkPath(String installApkPath) {
        this.installApkPath = installApkPath;
    }


    /**
     * 收藏时间
     *
     * @return
     */
    public long getFavoritesTime() {
        return favoritesTime;
    }

    /**
     * 收藏时间
     *
     * @param favoritesTime
     */
    public void setFavoritesTime(long favoritesTime) {
        this.favoritesTime = favoritesTime;
    }

    /**
     * 应用截图 或者 原图
     *
     * @return
     */
    public List<String> getScreenshots() {
        // This returns the stored list itself, not a copy. CREATOR relies on that when it fills
        // the list in place with readStringList.
        return screenshots;
    }

    /**
     * 应用截图
     *
     * @param screenshots
     */
    public void setScreenshots(List<String> screenshots) {
        this.screenshots = screenshots;
    }

    public List<String> getScreenShotsWIFI() {
        return screenShotsWIFI;
    }

    public void setScreenShotsWIFI(List<String> screenShotsWIFI) {
        this.screenShotsWIFI = screenShotsWIFI;
    }

    /**
     * 缩略图
     *
     * @return
     */
    public List<String> getThumbnails() {
        return thumbnails;
    }

    /**
     * 缩略图
     *
     * @param appScreenshotImagesICON
     */
    public void setThumbnails(List<String> appScreenshotImagesICON) {
        this.thumbnails = appScreenshotImagesICON;
    }

    /**
     * 类库
     *
     * @return
     */
    public List<String> getLibs() {
        return libs;
    }

    private List<String> libs;

    /**
     * 类库
     *
     * @param libs
     */
    public void setLibs(List<String> libs) {
        this.libs = libs;
    }

    /**
     * 类库 兼容老版本
     *
     * @param jsonLibs
     */
    public void setLibs(JSONArray jsonLibs) {
        // A fresh list is always built, so a null JSONArray leaves libs as an empty list rather
        // than null. Each element is read with optString by index and logged together with the app
        // name.
        List<String> reqLibs = new ArrayList<String>();
        if (jsonLibs != null) {
            String reqLib;
            for (int i = 0; i < jsonLibs.length(); i++) {
                reqLib = jsonLibs.optString(i);
                LogUtils.d(getAppName() + "," + reqLib);
                reqLibs.add(reqLib);
            }
        }
        // Delegating to the List overload replaces the whole libs list rather than appending to
        // it.
        setLibs(reqLibs);
    }

    /**
     * 是否收费
     *
     * @return
     */
    public boolean isPay() {
        return isPay;
    }

    /**
     * 获取资费
     *
     * @return
     */
    public String getAppPay() {
        return appPay;
    }

    /**
     * 获取订购数量
     *
     * @return
     */
    public int getTradeNo() {
        return tradeNo;
    }

    /**
     * 是否收费
     *
     * @param isPay
     */
    public void setPay(boolean isPay) {
        this.isPay = isPay;
    }

    /**
     * 资费
     *
     * @param appPay
     */
    public void setAppPay(String appPay) {
        this.appPay = appPay;
    }

    /**
     * 订购数
     *
     * @param tradeNo
     */
    public void setTradeNo(int tradeNo) {
        this.tradeNo = tradeNo;
    }

    /**
     * @return the adaptiveState
     */
    public String getAdaptiveState() {
        return adaptiveState;
    }


    /**
     * @param adaptiveState the adaptiveState to set
     */
    public void setAdaptiveState(String adaptiveState) {
        this.adaptiveState = adaptiveState;
    }


    /**
     * @return the isHistoricalVersion
     */
    public boolean isHistoricalVersion() {
        return isHistoricalVersion;
    }


    /**
     * @param isHistoricalVersion the isHistoricalVersion to set
     */
    public void setHistoricalVersion(boolean isHistoricalVersion) {
        this.isHistoricalVersion = isHistoricalVersion;
    }

    private int safeState;

    /**
     * 安全状态
     *
     * @return
     */
    public int getSafeState() {
        return safeState;
    }

    /**
     * 安全状态
     *
     * @param status
     */
    public void setSafeState(int status) {
        safeState = status;
    }

    private String signature;

    /**
     * 获取签名信息
     *
     * @return
     */
    public String getSignature() {
        return signature;
    }

    public void setSignature(String signature) {
        this.signature = signature;
    }


    /**
     * 集成包下载地址
     *
     * @return
     */
    public String getIntegrateUrl() {
        return integrateUrl;
    }


    /**
     * 集成包下载地址
     *
     * @param integrateUrl
     */
    public void setIntegrateUrl(String integrateUrl) {
        this.integrateUrl = integrateUrl;
    }


    /**
     * 分包下载地址字符串集合
     *
     * @return
     */
    public String getMultipartUrlString() {
        return multipartUrlString;
    }


    /**
     * 分包下载地址字符串集合
     *
     * @param multipartUrlString
     */
    public void setMultipartUrlString(String multipartUrlString) {
        this.multipartUrlString = multipartUrlString;
    }


    /**
     * 分包下载地址 String[]
     *
     * @param multipartUrls
     */
    public void setMultipartUrls(String[] multipartUrls) {
        // The array is joined with commas and no trailing separator. For example, {"a","b","c"}
        // becomes "a,b,c", a one-element array becomes just that element, and an empty array
        // becomes "". Passing null clears both the array and the string.
        this.multipartUrls = multipartUrls;
        if (multipartUrls != null) {
            StringBuilder sb = new StringBuilder();
            final int len = multipartUrls.length;
            for (int i = 0; i < len; i++) {
                sb.append(multipartUrls[i]);
                if (i < len - 1) {
                    sb.append(',');
                }
            }
            this.multipartUrlString = sb.toString();
        } else {
            this.multipartUrlString = null;
        }
    }


    /**
     * 分包下载地址 String[]
     *
     * @return multipartUrls：如果只有一个url，也要返回String[]
     */
    public String[] getMultipartUrls() {
        return multipartUrls;
    }


    /**
     * 分包大小超限
     *
     * @return partSizeLimit：分包大小限制
     */
    public int getPartSizeLimit() {

        return partSizeLimit;
    }


    /**
     * 分包大小超限
     *
     * @param partSizeLimit：分包大小限制
     */
    public void setPartSizeLimit(int partSizeLimit) {

        this.partSizeLimit = partSizeLimit;
    }


    /**
     * 分包下载地址字符串集合，以逗号分隔
     *
     * @param multipartUrlString：分包下载地址字符串集合
     */
    public void setMultipartUrls(String multipartUrlString) {
        // This rebuilds the array with String.split(","). For example, "a,b" gives {"a","b"}, and
        // "" gives a one-element array holding "". Trailing empty parts are dropped, so "a,b,"
        // also gives {"a","b"}. CREATOR calls this overload to restore the array from the parceled
        // string.
        this.multipartUrlString = multipartUrlString;
        if (multipartUrlString == null) {
            this.multipartUrls = null;
        } else {
            this.multipartUrls = multipartUrlString.split(",");
        }
    }


    /**
     * The value returned here is the srcPosition field, which defaults to -1. The
     * SRC_POSITION_FROM_* constants are all negative values.
     */
    public int getSrcPosition() {
        return srcPosition;
    }


    public void setSrcPosition(int srcPosition) {
        this.srcPosition = srcPosition;
    }


    public List<String> getDependentLibs() {
        return null;
    }


    /**
     * @return the analysisPath
     */
    public String getAnalysisPath() {
        return analysisPath;
    }


    /**
     * @param analysisPath the analysisPath to set
     */
    public void setAnalysisPath(String analysisPath) {
        this.analysisPath = analysisPath;
    }


    /**
     * @return the updateDes
     */
    public String getUpdateDes() {
        return updateDes;
    }


    /**
     * @param updateDes the updateDes to set
     */
    public void setUpdateDes(String updateDes) {
        this.updateDes = updateDes;
    }


    /**
     * 是否官方
     *
     * @return
     */
    public boolean isOfficial() {
        return official;
    }


    /**
     * 是否官方
     *
     * @param official
     */
    public void setOfficial(boolean official) {
        this.official = official;
    }


    /**
     * 官方icon
     *
     * @return
     */
    public String getOfficialIconUrl() {
        return officialIconUrl;
    }


    /**
     * 官方icon
     *
     * @param officialIconUrl
     */
    public void setOfficialIconUrl(String officialIconUrl) {
        this.officialIconUrl = officialIconUrl;
    }


    /**
     * 赠品icon
     *
     * @return
     */
    public String getGiftIconUrl() {
        return giftIconUrl;
    }


    /**
     * 赠品icon
     *
     * @param giftIconUrl
     */
    public void setGiftIconUrl(String giftIconUrl) {
        this.giftIconUrl = giftIconUrl;
    }

    /**
     * 设置推荐描述
     *
     * @param recommDescr
     */
    public void setRecommednDescr(String recommDescr) {
        this.recommDescr = recommDescr;
    }

    /**
     * 获取推荐描述
     */
    public String getRecommDescr() {
        return recommDescr;
    }

    // 新版详情-----------------------------------------------
    public boolean isHitItem() {
        return isHitItem;
    }

    public void setHitItem(boolean isHitItem) {
        this.isHitItem = isHitItem;
    }

    public String getHitItemSynopsis() {
        return hitItemSynopsis;
    }

    public void setHitItemSynopsis(String hitItemSynopsis) {
        this.hitItemSynopsis = hitItemSynopsis;
    }

    public String getHitItemImageUrl() {
        return hitItemImageUrl;
    }

    public void setHitItemImageUrl(String hitItemImageUrl) {
        this.hitItemImageUrl = hitItemImageUrl;
    }

    public boolean isDeltaMode() {
        return isDeltaMode;
    }

    public long getDeltaSize() {
        return deltaSize;
    }

    public String getTargetMD5() {
        return targetMD5;
    }

    public void setDeltaMode(boolean isDeltaMode) {
        this.isDeltaMode = isDeltaMode;
    }

    public void setDeltaSize(long deltaSize) {
        this.deltaSize = deltaSize;
    }

    public void setTargetMD5(String targetMD5) {
        this.targetMD5 = targetMD5;
    }

    /**
     * This returns 0 (REQ_APPINFO_NONE) unless setReqAppInfo has been called.
     */
    public int getReqAppInfo() {
        return reqAppInfo;
    }

    public void setReqAppInfo(int reqAppInfo) {
        this.reqAppInfo = reqAppInfo;
    }

    // 插件系统 增加参数---------------------------------------------

    public int getActivityId() {
        return activityId;
    }

    public int getTagId() {
        return tagId;
    }

    public void setActivityId(int activityId) {
        this.activityId = activityId;
    }

    public void setTagId(int tagId) {
        this.tagId = tagId;
    }

    public void setMinSystemVersion(String minSystemVersion) {
        this.minSystemVersion = minSystemVersion;
    }

    public String getMinSystemVersion() {
        return minSystemVersion;
    }

    public int getDownloadFrom() {
        return downloadFrom;
    }

    /**
     * Despite its name, this setter stores into downloadFrom, which getDownloadFrom returns.
     * CREATOR calls it to restore the int that writeToParcel writes from downloadFrom.
     */
    public void setFromType(int downloadFrom) {
        this.downloadFrom = downloadFrom;
    }

    public void setCategory(String category) {
        this.category = category;
    }

    public String getCategory() {
        return category;
    }

    public void setTariff(String tariff) {
        this.tariff = tariff;
    }

    public String getTariff() {
        return tariff;
    }

    public int getAppType() {
        return appType;
    }

    public void setAppType(int appType) {
        this.appType = appType;
    }

    /******************************************************
     * 简介描述
     ********************************************************/
    public void setBriefDescription(String briefDescription) {
        this.mBriefDescription = briefDescription;
    }

    public String getBriefDescription() {
        return mBriefDescription;
    }

    public int getTariffType() {
        return tariffType;
    }

    public void setTariffType(int tariffType) {
        this.tariffType = tariffType;
    }

    public boolean isPushSilentDownload() {
        return isPushSilentDownload;
    }

    public void setPushSilentDownload(boolean isPushSilentDownload) {
        this.isPushSilentDownload = isPushSilentDownload;
    }

    public int getFileType() {
        return fileType;
    }

    public void setFileType(int fileType) {
        this.fileType = fileType;
    }

    /**
     * 应用简介, 完整描述
     *
     * @return the appDescription
     */
    public String getNewDescription() {
        return mNewDescription;
    }

    /**
     * 应用简介, 完整描述
     *
     * @param newDescription the newDescription to set
     */
    public void setNewDescription(String newDescription) {
        this.mNewDescription = newDescription;
    }

    /**
     * isForcePause is not written by writeToParcel, so a copy rebuilt by CREATOR always starts
     * with false here.
     */
    public void setForcePauseState(boolean value) {
        isForcePause = value;
    }

    public boolean isForcePauseState() {
        return isForcePause;
    }

    public boolean isDownloadRecom() {
        return mDownloadRecom;
    }

    /**
     * mDownloadRecom is not parceled, so this flag reads false on any copy rebuilt by CREATOR. By
     * contrast, mRecomUrl is parceled.
     */
    public void setDownloadRecom(boolean isDownloadRecom) {
        mDownloadRecom = isDownloadRecom;
    }

    public String getRecomUrl() {
        return mRecomUrl;
    }

    public void setRecomUrl(String recomUrl) {
        mRecomUrl = recomUrl;
    }

    public boolean isNoFlow() {
        return isNoFlow;
    }

    public void setNoFlow(boolean isNoFlow) {
        this.isNoFlow = isNoFlow;
    }

    public int getCateId() {
        return cateId;
    }

    public void setCateId(int cateId) {
        this.cateId = cateId;
    }

    /**
     * This returns 0 until setPartnerId is called. It is the last value in the parcel.
     */
    public int getPartnerId() {
        return mPartnerId;
    }

    public void setPartnerId(int partnerId) {
        this.mPartnerId = partnerId;
    }

    /**
     * Returning 0 declares that the parcel holds no file descriptors.
     */
    @Override
    public int describeContents() {
        return 0;
    }

    @Override
    public AppInfo clone() {
        // If super.clone throws CloneNotSupportedException, the exception is logged and null is
        // returned, so callers must be ready to receive null.
        AppInfo product = null;
        try {
            product = (AppInfo) super.clone();
        } catch (CloneNotSupportedException e) {
            LogUtils.e(e);
        }
        return product;
    }

    @Override
    public void writeToParcel(Parcel dest, int flags) {
        dest.writeLong(aid);
        dest.writeString(this.appName);
        dest.writeString(this.packageName);
        dest.writeLong(appSize);
        dest.writeString(iconUrl);
        dest.writeString(iconRawUrl);
        dest.writeString(author);
        dest.writeInt(this.appVersionCode);
        dest.writeString(this.appVersionName);
        dest.writeString(commentsNumber);
        dest.writeInt(appCategoryId);
        dest.writeString(downloadNumber);
        // This writes the already-converted star value, not the half-star count.
        dest.writeFloat(appStars);
        dest.writeString(editorWords);
        dest.writeString(appDescription);
        dest.writeInt(productType);
        dest.writeString(cornerIconUrl);
        /* Favorites */
        dest.writeByte(isFavorites ? (byte) 1 : (byte) 0);
        dest.writeString(appPromulgateTime);
        dest.writeString(historyCount);
        dest.writeInt(otherAppCount);
        dest.writeString(installApkPath);
        dest.writeLong(favoritesTime);
        // writeStringList accepts a null list. The reader then fills a freshly created empty list,
        // so a null screenshots, thumbnails or libs list comes back as an empty list.
        dest.writeStringList(screenshots);
        dest.writeStringList(thumbnails);
        dest.writeStringList(libs);
        // 收费应用
        dest.writeByte(isPay ? (byte) 1 : (byte) 0);
        dest.writeString(appPay);
        dest.writeInt(tradeNo);
        dest.writeLong(installTime);
        // 安全状态
        dest.writeInt(safeState);
        dest.writeString(this.signature);

        // 兼容机型
        dest.writeString(adaptiveState);
        dest.writeByte(isHistoricalVersion ? (byte) 1 : (byte) 0);
        // 集成包与分包
        dest.writeString(integrateUrl);
        // Only the comma-joined string is written, not the multipartUrls array. The reader
        // rebuilds the array from this string with split.
        dest.writeString(multipartUrlString);
        dest.writeInt(partSizeLimit);
        dest.writeString(this.analysisPath);
        // 是否官方
        dest.writeByte(official ? (byte) 1 : (byte) 0);
        dest.writeString(this.officialIconUrl);

        dest.writeString(this.pushInfo);
        dest.writeString(this.recommDescr);

        //新版详情
        dest.writeByte(isHitItem ? (byte) 1 : (byte) 0);
        dest.writeString(hitItemSynopsis);
        dest.writeString(hitItemImageUrl);
        //差分包增量下载
        dest.writeByte(isDeltaMode ? (byte) 1 : (byte) 0);
        dest.writeLong(deltaSize);
        dest.writeString(targetMD5);

        dest.writeInt(reqAppInfo);

        //插件系统
        dest.writeInt(activityId);
        dest.writeString(minSystemVersion);
        dest.writeInt(downloadFrom);
        dest.writeString(category);
        dest.writeString(tariff);
        dest.writeInt(appType);
        dest.writeString(mBriefDescription);
        dest.writeInt(tariffType);
        dest.writeByte(isPushSilentDownload ? (byte) 1 : (byte) 0);
        dest.writeInt(fileType);
        dest.writeInt(srcPosition);
        dest.writeString(this.giftIconUrl);
        dest.writeString(mNewDescription);
        dest.writeInt(tagId);
        dest.writeInt(cateId);
        dest.writeByte(isNoFlow ? (byte) 1 : (byte) 0);
        dest.writeString(mRunSystem);
        dest.writeString(mRunLanguage);
        dest.writeString(mArticleFrom);
        dest.writeStringList(screenShotsWIFI);
        // mMaxSdk and mMinSdk are inherited fields, written as ints with max before min. The
        // reader must use the same order.
        dest.writeInt(mMaxSdk);
        dest.writeInt(mMinSdk);
        dest.writeString(mRecomUrl);
        dest.writeInt(mPartnerId);
    }

    public static final Creator<AppInfo> CREATOR = new Creator<AppInfo>() {
        @Override
        public AppInfo createFromParcel(Parcel in) {
            // Values are restored through the setters, so their rules apply to the copy. A null
            // author becomes "Unknown", and an empty description leaves appDescription null.
            AppInfo product = new AppInfo();
            product.setAid(in.readLong());
            product.setAppName(in.readString());
            product.setPackageName(in.readString());
            product.setAppSize(in.readLong());
            product.setIconUrl(in.readString());
            product.setIconRawUrl(in.readString());
            product.setAuthor(in.readString());
            product.setAppVersionCode(in.readInt());
            product.setAppVersionName(in.readString());
            product.setCommentsNumber(in.readString());
            product.setAppCategoryId(in.readInt());
            product.setDownloadNumber(in.readString());
            // The float overload is used here so that the stored star value is not halved a second
            // time.
            product.setAppStars(in.readFloat());
            product.setEditorWords(in.readString());
            product.setDescription(in.readString());
            product.setProductType(in.readInt());
            product.setCornerIconUrl(in.readString());
            // 已被收藏（收藏夹属性）
            product.setFavorites(in.readByte() == 1 ? true : false);
            product.setAppPromulgateTime(in.readString());
            product.setHistoryCount(in.readString());
            product.setOtherAppCount(in.readInt());

            product.setInstallApkPath(in.readString());
            product.setFavoritesTime(in.readLong());

            // readStringList fills a list that already exists, so each list is created and set
            // first and then fetched back through its getter to be filled.
            product.setScreenshots(new ArrayList<String>());
            in.readStringList(product.getScreenshots());
            product.setThumbnails(new ArrayList<String>());
            in.readStringList(product.getThumbnails());
            product.setLibs(new ArrayList<String>());
            in.readStringList(product.getLibs());
            // 收费应用
            product.setPay(in.readByte() == 1 ? true : false);
            product.setAppPay(in.readString());
            product.setTradeNo(in.readInt());
            product.setInstallTime(in.readLong());

            // 安全状态
            product.safeState = in.readInt();
            // safeState (assigned just above) and signature are set through the fields directly,
            // keeping their position between installTime and adaptiveState.
            product.signature = in.readString();

            product.setAdaptiveState(in.readString());
            product.setHistoricalVersion(in.readByte() == 1 ? true : false);

            product.setIntegrateUrl(in.readString());
            // The string overload splits the comma-joined value back into multipartUrls and also
            // stores the string.
            product.setMultipartUrls(in.readString());
            product.setPartSizeLimit(in.readInt());
            product.setAnalysisPath(in.readString());
            product.setOfficial(in.readByte() == 1 ? true : false);
            product.setOfficialIconUrl(in.readString());

            // setPushInfo belongs to the base class. It restores pushInfo, which writeToParcel
            // wrote straight after officialIconUrl.
            product.setPushInfo(in.readString());
            product.setRecommednDescr(in.readString());

            //新版详情
            product.setHitItem(in.readByte() == 1 ? true : false);
            product.setHitItemSynopsis(in.readString());
            product.setHitItemImageUrl(in.readString());

            //差分包增量下载
            product.setDeltaMode(in.readByte() == 1 ? true : false);
            product.setDeltaSize(in.readLong());
            product.setTargetMD5(in.readString());

            product.setReqAppInfo(in.readInt());

            //插件系统
            product.setActivityId(in.readInt());
            product.setMinSystemVersion(in.readString());
            product.setFromType(in.readInt());
            product.setCategory(in.readString());
            product.setTariff(in.readString());
            product.setAppType(in.readInt());
            product.setBriefDescription(in.readString());
            product.setTariffType(in.readInt());
            product.setPushSilentDownload(in.readByte() == 1 ? true : false);
            product.setFileType(in.readInt());
            product.setSrcPosition(in.readInt());
            product.setGiftIconUrl(in.readString());
            product.setNewDescription(in.readString());
            product.setTagId(in.readInt());
            product.setCateId(in.readInt());
            product.setNoFlow(in.readByte() == 1 ? true : false);
            product.setRunSystem(in.readString());
            product.setRunLanguage(in.readString());
            product.setArticleFrom(in.readString());
            // The field is assigned directly, and the list is then filled through the getter,
            // mirroring how the other lists are handled.
            product.screenShotsWIFI = new ArrayList<String>();
            in.readStringList(product.getScreenShotsWIFI());
            product.setMaxSdk(in.readInt());
            product.setMinSdk(in.readInt());
            product.setRecomUrl(in.readString());
            product.setPartnerId(in.readInt());
            return product;
        }

        @Override
        public AppInfo[] newArray(int size) {
            return new AppInfo[size];
        }
    };

    @Override
    public String toString() {
        // The output shows this class's fields and then, after a newline, the base class's
        // toString output. The multipartUrls array is formatted with Arrays.toString.
        return "AppInfo{" +
                "aid=" + aid +
                ", iconUrl='" + iconUrl + '\'' +
                ", iconRawUrl='" + iconRawUrl + '\'' +
                ", author='" + author + '\'' +
                ", commentsNumber='" + commentsNumber + '\'' +
                ", appCategoryId=" + appCategoryId +
                ", downloadNumber='" + downloadNumber + '\'' +
                ", appStars=" + appStars +
                ", editorWords='" + editorWords + '\'' +
                ", appDescription='" + appDescription + '\'' +
                ", productType=" + productType +
                ", cornerIconUrl='" + cornerIconUrl + '\'' +
                ", isFavorites=" + isFavorites +
                ", appPromulgateTime='" + appPromulgateTime + '\'' +
                ", historyCount='" + historyCount + '\'' +
                ", otherAppCount=" + otherAppCount +
                ", installApkPath='" + installApkPath + '\'' +
                ", favoritesTime=" + favoritesTime +
                ", screenshots=" + screenshots +
                ", thumbnails=" + thumbnails +
                ", libs=" + libs +
                ", isPay=" + isPay +
                ", appPay='" + appPay + '\'' +
                ", tradeNo=" + tradeNo +
                ", installTime=" + installTime +
                ", permissions=" +
                ", safeState=" + safeState +
                ", signature='" + signature + '\'' +
                ", adaptiveState='" + adaptiveState + '\'' +
                ", isHistoricalVersion=" + isHistoricalVersion +
                ", integrateUrl='" + integrateUrl + '\'' +
                ", multipartUrlString='" + multipartUrlString + '\'' +
                ", multipartUrls=" + Arrays.toString(multipartUrls) +
                ", partSizeLimit=" + partSizeLimit +
                ", updateDes='" + updateDes + '\'' +
                ", official=" + official +
                ", officialIconUrl='" + officialIconUrl + '\'' +
                ", giftIconUrl='" + giftIconUrl + '\'' +
                ", recommDescr='" + recommDescr + '\'' +
                ", srcPosition=" + srcPosition +
                ", analysisPath='" + analysisPath + '\'' +
                ", isHitItem=" + isHitItem +
                ", hitItemSynopsis='" + hitItemSynopsis + '\'' +
                ", hitItemImageUrl='" + hitItemImageUrl + '\'' +
                ", isDeltaMode=" + isDeltaMode +
                ", deltaSize=" + deltaSize +
                ", targetMD5='" + targetMD5 + '\'' +
                ", reqAppInfo=" + reqAppInfo +
                ", activityId=" + activityId +
                ", minSystemVersion='" + minSystemVersion + '\'' +
                ", downloadFrom=" + downloadFrom +
                ", appType=" + appType +
                ", category='" + category + '\'' +
                ", tariffType=" + tariffType +
                ", tariff='" + tariff + '\'' +
                ", mBriefDescription='" + mBriefDescription + '\'' +
                ", mDownloadInfo='" + mDownloadInfo + '\'' +
                ", isPushSilentDownload=" + isPushSilentDownload +
                ", fileType=" + fileType +
                ", mNewDescription='" + mNewDescription + '\'' +
                ", isForcePause=" + isForcePause +
                '}' + '\n' +
                super.toString();
    }


    /**
     * adtpye is neither written to the parcel nor included in toString, so a copy rebuilt by
     * CREATOR returns 0.
     */
    public int getAdtpye() {
        return adtpye;
    }

    public void setAdtpye(int adtpye) {
        this.adtpye = adtpye;
    }


}

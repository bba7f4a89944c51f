/*
 * Holds the full state of one app download task: its source URLs, progress counters, byte ranges,
 * error and redirect logs, and speed measurements, along with the app fields inherited from
 * BaseAppInfo. A task is usually built by from() out of an AppInfo and starts in whole-file mode;
 * the downloader can then switch to numbered parts, advance with nextPart(), and read the URL for
 * the current position from getCurrentDownloadUrl(). Error and redirect records go into fixed
 * six-slot arrays, and received bytes feed two nested speed trackers. writeToParcel and CREATOR
 * must keep the same field order, and only the fields listed there survive a parcel round trip.
 */
package com.priravan.adssdk.model;

import android.os.Parcel;
import android.os.Parcelable;

import com.priravan.common.net.ApnInfo;
import com.priravan.common.util.LogUtils;
import com.priravan.common.util.StringUtils;

import java.text.DecimalFormat;
import java.util.ArrayList;

/**
 * Reads and writes the inherited appName, appSize, packageName and version fields directly, so
 * those must stay accessible to this subclass.
 */
public class DownloadInfo extends BaseAppInfo implements Parcelable , Cloneable {
	/**
	 * Joins part URLs in setMultipartUrls and splits them again in setMultipartUrlString, so no
	 * single part URL may contain a comma.
	 */
	public static final String URL_SEPERATOR = ",";
	
	public static final int STATE_NONE = 0;
	
	public static final int STATE_DOWNLOADING = 1;
	public static final int STATE_WAITING = 2;
	public static final int STATE_PAUSED = 3;
	public static final int STATE_FAILED = 4;
	public static final int STATE_DOWNLOADED = 5;
	public static final int STATE_INSTALLED = 6;
	public static final int STATE_TO_VALIDATE = 8;
	public static final int STATE_VALIDATING = 9;
	public static final int STATE_INSTALL_FAILED = 10;
	
	public static final String DOWNLOADING_SUFFIX = ".go";
	
	public static final int DOWNLOAD_ERROR_TYPE_TIMEOUT = 1;
	public static final int DOWNLOAD_ERROR_TYPE_NETWORK = 2;
	public static final int DOWNLOAD_ERROR_TYPE_OVERSIZE = 3;
	public static final int DOWNLOAD_ERROR_TYPE_DELTA_PATCH_FAIL = 7;
	public static final int DOWNLOAD_ERROR_TYPE_NOT_FOUND_URL = 8;
	public static final int DOWNLOAD_ERROR_TYPE_SPACE_ENOUGH = 9;
	public static final int DOWNLOAD_ERROR_TYPE_REDIRECT_HTTPS = 10;	// 重定向到https,不支持
	public static final int DOWNLOAD_ERROR_TYPE_REDIRECT_RAISE_ERROR = 11;	// 重定向https返回错误码,id
	
	/**
	 * Marks whole-file mode in currentDownloadPart. The part checks test currentDownloadPart >= 0,
	 * so this value must stay negative.
	 */
	public static final int INTEGRATE_DOWNLOAD_PART = -1;
	
	private long aid;
	private String iconUrl;
	private String author;
	/**
	 * Changed through setDownloadState, which restarts the recent-speed tracker whenever the state
	 * moves into STATE_DOWNLOADING.
	 */
	private int downloadState ;
	private long createTime;
	/**
	 * Bytes received so far across the whole file, not within one part; switchToMultipartDownload
	 * divides it by partSizeLimit to find the part, and getLeftBytes subtracts it from the total
	 * size.
	 */
	private int currentBytes;
	/**
	 * Resume offset inside the current part, or inside the whole file in whole-file mode; nextPart
	 * resets it to 0, and both switch methods recompute it from currentBytes.
	 */
	private int rangeFrom;
	private int rangeTo;
	private String apkPath;
	private boolean isQueue;
	private boolean installing = false;
	/** 整包下载地址 */
	private String integrateUrl;
	/** 分包下载地址， 逗号区分 */
	private String multipartUrlString;
	/** 分包下载地址， */
	private String[] multipartUrls;
	/** 每一分包的大小, 如果小于0， 标识不支持分包下载 */
	private int partSizeLimit;
	/** 当前正在下载的耽保 */
	private int currentDownloadPart = INTEGRATE_DOWNLOAD_PART;
	/** 是否已经下载完成了 */
	private boolean alreadyDownloaded;
	
	/**
	 * A non-empty value, such as a redirect target, takes precedence over the stored URL in
	 * getActualDownloadUrl.
	 */
	private String mActualDownloadUrl;
	/**安卓市场上是否已经存在着对应的下载任务*/
	private boolean isHistoricalVersion=false;
	private String destIp;
	private String analysisPath;
	private boolean isDeltaMode = false;
	private long deltaSize;
	/**目标包的MD5**/
	private String targetMD5;
	//记录本地app信息收集的结果， 为避免重复收集该信息
	private int reqAppInfo;
	
	private int activityId = -1;
	private int downloadFrom;
	private int fileType = 1;
	
	private String briefDescription;
	private int srcPosition = -1;
	
	private boolean downloadedFromSilent;
	private boolean isPushSilentDownload = false;
	private int tagId = -1;
	private int cateId = -1;
	private boolean isNoFlow = false;
	
	/**
	 * Up to six error records of 14 strings each, filled in order by setErrorInfo; errorNo holds
	 * the index of the last filled slot.
	 */
	private String[][] errorInfo;
	private String[] conInfo;
	/**
	 * Up to six redirect records of code, source URL and location, filled by setHeaderInfo;
	 * redirectNo holds the index of the last filled slot.
	 */
	private String[][] headerInfo;
	private int redirectNo;
	
	/**
	 * Tracks average speed over every start/stop session of the task, while mCurrentSpeedInfo
	 * tracks a short rolling window that is reset whenever the download restarts.
	 */
	private SpeedInfo mSpeedInfo = new SpeedInfo();
	private CurrentSpeedInfo mCurrentSpeedInfo = new CurrentSpeedInfo();
	
	private int mMinSdk = 0;
	/**
	 * Defaults to the widest upper bound, so a task whose max SDK is never set carries no upper
	 * limit.
	 */
	private int mMaxSdk = Integer.MAX_VALUE;
	private int mPartnerId = 0;
	
	public long getAid() {
		return aid;
	}
	public String getIconUrl() {
		return iconUrl;
	}
	public String getAuthor() {
		return author;
	}
	public int getDownloadState() {
		return downloadState;
	}
	public long getCreateTime() {
		return createTime;
	}

	public String getBriefDescription()
	{
		return briefDescription;
	}
	public int getSrcPosition()
	{
		return srcPosition;
	}
	/**
	 * 当前正在下载的Url
	 * @return
	 */
	public String getCurrentDownloadUrl() {
		// Whole-file mode returns integrateUrl. Part mode returns the slot at the part index, or
		// null when there is no part array or the index is out of range; with three part URLs,
		// part 2 gives the third URL and part 3 gives null.
		String url = null;
		if (INTEGRATE_DOWNLOAD_PART == currentDownloadPart) { // 整包下载
			url = integrateUrl;
		} else if (multipartUrls != null && currentDownloadPart >= 0 && currentDownloadPart < multipartUrls.length) { // 分包下载
			url = multipartUrls[currentDownloadPart];
		}
	
		return url;
	}
	
	@Override
	public String getApkPath() {
		return apkPath;
	}
	public int getCurrentBytes() {
		return currentBytes;
	}
	public int getRangeFrom() {
		return rangeFrom;
	}
	public int getRangeTo() {
		return rangeTo;
	}
	public boolean isQueue() {
		return isQueue;
	}
	public boolean isHistoricalVersion() {
		return isHistoricalVersion;
	}
	public boolean isInstalling() {return installing;}
	public String getMultipartUrlString() {
		return multipartUrlString;
	}
	public String[] getMutipartUrls() {
		return multipartUrls;
	}
	
	public String getActualDownloadUrl() {
		// Prefers the recorded actual URL, so log records in setErrorInfo and setHeaderInfo show
		// where the request really went; falls back to the current part or whole-file URL when
		// that URL is empty.
		return StringUtils.isEmpty(mActualDownloadUrl) ? getCurrentDownloadUrl() : mActualDownloadUrl;
	}
	
	public int getPartSizeLimit() {
		return partSizeLimit;
	}
	public int getCurrentDownloadPart() {
		return currentDownloadPart;
	}
	public boolean isAlreadyDownloaded() {
		return alreadyDownloaded;
	}
	
	/**
	 * 获取还需要下载的大小
	 * @return
	 */
	public long getLeftBytes() {
		// Measures against deltaSize in delta mode and against appSize otherwise; with appSize
		// 10,000,000 and currentBytes 4,000,000 it returns 6,000,000. The result is negative if
		// currentBytes ever exceeds the total.
		long totalSize = isDeltaMode ? getDeltaSize() : getAppSize();
		
		return totalSize - currentBytes;
	}
	
	
	/**
	 * 当前下载距离的目标的ip
	 * @return
	 */
	public String getDestIp() {
		return destIp;
	}
	
	private int errorType;
	public int getErrorType() {
		return errorType;
	}
	private int errorNo;
	
	public int getErrorNo() {
		return errorNo;
	}
	
	public boolean hasErrorInfo() {
		return errorInfo != null;
	}
	
	public int getActivityId() {
		return activityId;
	}
	
	public int getTagId() {
		return tagId;
	}
	
	public String getSpeed() {
		return mSpeedInfo.currentSpeed();
	}
	
	public String getCurrentSpeed(){
		return mCurrentSpeedInfo.currentSpeed();
	}
	/**
	 * 由于涉及到整包和分包的大小，所以返回该文件分段的大小
	 * @return
	 */
	public long getCurrentPartSize(){
		// Whole-file mode returns the full download size. Part mode requires a non-null
		// multipartUrls and a positive partSizeLimit: every part but the last is partSizeLimit
		// long, and the last holds the remainder.
		if(INTEGRATE_DOWNLOAD_PART==currentDownloadPart){
			return isDeltaMode?deltaSize:appSize;
		}else{
			if(currentDownloadPart<multipartUrls.length-1){
				return partSizeLimit;
			}else{
				// Subtracting 1 before the modulo and adding it back keeps an exact multiple from
				// giving 0. For size 2,500,000 and limit 1,000,000 the last part is 2,499,999 %
				// 1,000,000 + 1 = 500,000; for size 3,000,000 it is 999,999 + 1 = 1,000,000.
				return ((isDeltaMode?deltaSize:appSize)-1)%partSizeLimit+1;
			}
		}
	}
	public String getAnalysisPath() {
		return analysisPath;
	}
	
	public boolean isDeltaMode() {
		return isDeltaMode;
	}
	
	public long getDeltaSize() {
		return deltaSize;
	}
	
	public String getTargetMD5(){
		return targetMD5;
	}
	
	/**
	 *  返回实际下载的大小
	 * @return
	 */
	public long getDownloadSize(){
		return isDeltaMode ? deltaSize : appSize;
	}
	
	public int getReqAppInfo()
	{
		return reqAppInfo;
		
	}

	public int getDownloadFrom()
	{
		return downloadFrom;
	}
	
	public int getFileType() {
		return fileType;
	}
	
	public boolean isDownloadedFromSilent()
	{
		return downloadedFromSilent;
	}
	
	public String[][] getErrorInfo() {
		return errorInfo;
	}
	
	public String[] getConInfo() {
		return conInfo;
	}
	
	public String[][] getHeaderInfo() {
		return headerInfo;
	}
	
	public boolean isPushSilentDownload() {
		return isPushSilentDownload;
	}
	
	public void setAid(long aid) {
		this.aid = aid;
	}
	public void setIconUrl(String iconUrl) {
		this.iconUrl = iconUrl;
	}
	public void setAuthor(String author) {
		this.author = author;
	}
	public void setDownloadState(int downloadState) {
		// Only a real transition resets the tracker, so setting STATE_DOWNLOADING twice in a row
		// keeps the running window; the overall mSpeedInfo is never touched here.
		if (this.downloadState != downloadState) {
			// 当设置由其他状态到下载状态，清除当前的下载速度信息，重新开始
			if (downloadState == STATE_DOWNLOADING) {
				clearCurrentDownload();
				startCurrentDownload();
			}
		}
		this.downloadState = downloadState;
	}
	public void setCreateTime(long createTime) {
		this.createTime = createTime;
	}
	public void setBriefDescription(String briefDescription)
	{
		this.briefDescription = briefDescription;
	}
	
	public void setSrcPosition(int srcPosition)
	{
		this.srcPosition = srcPosition;
	}
	/**
	 * 更新当前正在下载的Url，比如重定向
	 * @param newUrl
	 */
	public void updateCurrentDownloadUrl(String newUrl) {

		// Writes into the same slot that getCurrentDownloadUrl reads, and an out-of-range part
		// index is ignored. multipartUrlString is not rebuilt, so the parcel still carries the
		// earlier part URLs.
		if (INTEGRATE_DOWNLOAD_PART == currentDownloadPart) { // 整包下载
			integrateUrl = newUrl;
		} else if (multipartUrls != null && currentDownloadPart >= 0 && currentDownloadPart < multipartUrls.length) { // 分包下载
			multipartUrls[currentDownloadPart] = newUrl;
		}
	}
	@Override
	public void setApkPath(String apkPath) {
		this.apkPath = apkPath;
	}

	public void setCurrentBytes(int currentBytes) {
		this.currentBytes = currentBytes;
	}
	public void setRangeFrom(int rangeFrom) {
		this.rangeFrom = rangeFrom;
	}
	public void setRangeTo(int rangeTo) {
		this.rangeTo = rangeTo;
	}
	public void setQueue(boolean isQueue) {
		this.isQueue = isQueue;
	}
	
	public void setHistoricalVersion(boolean isHistoricalVersion) {
		this.isHistoricalVersion = isHistoricalVersion;
	}
	
	public void setInstalling(boolean installing) {
		this.installing = installing; 
	}
	
	public String getIntegrateUrl() {
		return integrateUrl;
	}
	public void setIntegrateUrl(String integrateUrl) {
		this.integrateUrl = integrateUrl;
	}
	public void setMultipartUrlString(String multipartUrlString) {
		// The string and the array are kept in step. String.split drops trailing empty entries, so
		// "a,b," gives two URLs, while an empty string gives one empty URL.
		this.multipartUrlString = multipartUrlString;
		if (multipartUrlString == null) {
			this.multipartUrls = null;
		} else {
			this.multipartUrls = multipartUrlString.split(URL_SEPERATOR);
		}
	}
	
	/**
	 * Stores the caller's array itself, so updateCurrentDownloadUrl later writes into that same
	 * array; the joined string is rebuilt so that parceling, which writes only the string,
	 * restores the same parts.
	 */
	public void setMultipartUrls(String[] mutipartUrls) {
		this.multipartUrls = mutipartUrls;
		if (this.multipartUrls != null) {
			StringBuilder builder = new StringBuilder();
			int length = multipartUrls.length;
			for (int i = 0; i < length; ++i) {
				builder.append(multipartUrls[i]);
				if (i < length - 1) {
					builder.append(URL_SEPERATOR);
				}
			}
			multipartUrlString = builder.toString();
		} else {
			multipartUrlString = null;
		}
	}
	public void setActualDownloadUrl(String actualDownloadUrl) {
		mActualDownloadUrl = actualDownloadUrl;
	}
	public void setPartSizeLimit(int partSizeLimit) {
		this.partSizeLimit = partSizeLimit;
	}
	public void setCurrentDownloadPart(int currentDownloadPart) {
		this.currentDownloadPart = currentDownloadPart;
	}
	public void setAlreadyDownloaded(boolean alreadyDownloaded) {
		this.alreadyDownloaded = alreadyDownloaded;
	}
	
	/**
	 * Advances only in part mode and never past the last part, restarting at offset 0 in the new
	 * part. With three parts, a call at part 1 moves to part 2 and returns true; a call at part 2,
	 * or in whole-file mode, returns false and changes nothing.
	 */
	public boolean nextPart() {
		if (multipartUrls != null && currentDownloadPart >= 0 && currentDownloadPart < multipartUrls.length - 1) {
			++currentDownloadPart;
			rangeFrom = 0;
			return true;
		}
		return false;
	}
	
	public void setDestIp(String destIp) {
		this.destIp = destIp;
	}
	
	public void setAnalysisPath(String analysisPath) {
		this.analysisPath = analysisPath;
	}
	
	public void setDeltaMode(boolean isDeltaMode) {
		this.isDeltaMode = isDeltaMode;
	}
	
	public void setDeltaSize(long deltaSize) {
		this.deltaSize = deltaSize;
	}
	
	public void setTargetMD5(String targetMD5){
		this.targetMD5 = targetMD5;
	}
	
	public void setReqAppInfo(int reqAppInfo) {
		this.reqAppInfo = reqAppInfo;
	}
	
	public void setFromType(int from)
	{
		this.downloadFrom = from;
	}
	
	public void setFileType(int fileType) {
		this.fileType = fileType;
	}
	
	public void setDownloadedFromSilent(boolean downloadedFromSilent)
	{
		this.downloadedFromSilent = downloadedFromSilent;
	}
	
	public boolean isNoFlow() {
		return isNoFlow;
	}
	public void setNoFlow(boolean isNoFlow) {
		this.isNoFlow = isNoFlow;
	}
	
	public void setErrorInfo(String[][] errorInfo) {
		this.errorInfo = errorInfo;
	}
	
	public void setConInfo(String[] conInfo) {
		this.conInfo = conInfo;
	}
	@Override
	public int getMinSdk() {
		return mMinSdk;
	}
	@Override
	public int getMaxSdk() {
		return mMaxSdk;
	}
	@Override
	public void setMinSdk(int minSdk) {
		this.mMinSdk = minSdk;
	}
	@Override
	public void setMaxSdk(int maxSdk) {
		this.mMaxSdk = maxSdk;
	}
	
	public int getPartnerId() {
		return mPartnerId;
	}
	public void setPartnerId(int partnerId) {
		this.mPartnerId = partnerId;
	}
	/**
	 * Reuses one six-slot array, overwriting earlier values. Slot 1 holds createTime and slot 5
	 * holds the download size for the current mode. apnInfo is dereferenced, so it must not be
	 * null.
	 */
	public void setConInfo(String apnName, String speed, ApnInfo apnInfo) {
		if(conInfo == null){
			conInfo=new String[6];
		}
		conInfo[0]=apnName;
		conInfo[1] = String.valueOf(createTime);
		conInfo[2]=speed;
		conInfo[3]=apnInfo.getProxy();
		conInfo[4]=String.valueOf(apnInfo.getPort());
		conInfo[5]= String.valueOf(isDeltaMode ? getDeltaSize() : getAppSize());
	}
	
	public void setErrorInfo(String content, ApnInfo apnInfo) {
		// Records an error with code -1 and an empty requested range.
		setErrorInfo(-1, content, "", apnInfo);
	}
	/**
	 * @param errorCode 错误码
	 */
	public void setErrorInfo(int errorCode, String content, String requestedRange, ApnInfo apnInfo) {
		// On first use the index is set to -1, so the pre-increment below fills slot 0 first. Once
		// errorNo reaches len - 1, which is 5 for the default array, further errors are only
		// logged and dropped.
		if (errorInfo == null) {
			errorInfo = new String[6][];
			errorNo = -1;
		}
		int len = errorInfo.length;
		if (errorNo >= len - 1) {
			LogUtils.w(" the error info array is full!");
		} else {
			String[] data = new String[14];
			data[0] = String.valueOf(errorCode);
			data[1] = content;
			data[2] = getActualDownloadUrl();
			data[3] = String.valueOf(currentBytes);
			data[4] = String.valueOf(getDownloadSize());
			data[5] = String.valueOf(partSizeLimit);
			data[6] = String.valueOf(currentDownloadPart);
			data[7] = String.valueOf(rangeFrom);
			data[8] = String.valueOf(rangeTo);
			data[9] = requestedRange;
			// A null apnInfo is allowed here and is recorded as three empty strings.
			if (apnInfo != null) {
				data[10] = apnInfo.getApn();
				data[11] = apnInfo.getProxy();
				data[12] = String.valueOf(apnInfo.getPort());
			} else {
				data[10] = "";
				data[11] = "";
				data[12] = "";
			}
			data[13] = destIp;
			
			errorInfo[++errorNo] = data;
		}
	}

	/**
	 * @param location 是重定向目标地址；
	 * @param code 是http返回码，302
	 */
	public void setHeaderInfo(int code, String location) {
		// Uses the same scheme as the error log: the index starts at -1, up to six redirects are
		// kept, and any later ones are only logged. The source URL is read before the caller
		// records the new location.
		if (headerInfo == null) {
			headerInfo = new String[6][];
			redirectNo = -1;
		}
		int len = headerInfo.length;
		if (redirectNo >= len - 1) {
			LogUtils.w(" the header info array is full!");
		} else {
			String[] data = new String[3];
			data[0] = String.valueOf(code);
			data[1] = getActualDownloadUrl();
			data[2] = location;
			headerInfo[++redirectNo] = data;			
		}
	}
	
	public void setErrorType(int errorType) {
		this.errorType = errorType;
	}
	public void setErrorNo(int errorNo) {
		this.errorNo = errorNo;
	}
	
	public void setActivityId(int activityId) {
		this.activityId = activityId;
	}
	
	public void setTagId(int tagId) {
		this.tagId = tagId;
	}
	
	public int getCateId() {
		return cateId;
	}
	public void setCateId(int cateId) {
		this.cateId = cateId;
	}
	
	/**
	 * Feeds both trackers, so every chunk counts toward the overall average and the current window
	 * alike.
	 */
	public void addDownloadBytes(long bytesCnt) {
		mSpeedInfo.mDownloadedBytes += bytesCnt;
		mCurrentSpeedInfo.mDownloadedBytes += bytesCnt;
	}
	
	/**
	 * Call startDownload before endDownload: each pair adds its elapsed time to the overall total,
	 * so several pause and resume sessions add up.
	 */
	public void startDownload() {
		mSpeedInfo.start();
	}
	
	public void endDownload() {
		mSpeedInfo.stop();
	}
	
	public void clearCurrentDownload() {
		mCurrentSpeedInfo.clear();
	}
	
	public void startCurrentDownload() {
		mCurrentSpeedInfo.start();
	}
	
	public void endCurrentDownload() {
		mCurrentSpeedInfo.stop();
	}
	
	/**
	 * Maps whole-file progress onto part coordinates. With currentBytes 2,300,000 and
	 * partSizeLimit 1,000,000 it gives part 2 and rangeFrom 300,000. A limit of 0 or below leaves
	 * the task in its current mode.
	 */
	public void switchToMultipartDownload() {
		if (partSizeLimit > 0) {
			currentDownloadPart = currentBytes / partSizeLimit;
			rangeFrom = currentBytes % partSizeLimit;
		}
	}
	
	/**
	 * Resumes the single file from the total bytes already received, because in whole-file mode
	 * rangeFrom is an offset in the full file.
	 */
	public void switchToIntegrateDownload() {
		currentDownloadPart = INTEGRATE_DOWNLOAD_PART;
		rangeFrom = currentBytes;
	}
	
	public boolean atBeginOfCurrentPart() {
		if (getCurrentDownloadPart() == INTEGRATE_DOWNLOAD_PART) {
			return getCurrentBytes() == 0;
		}
		
		
		// Part mode tests whether currentBytes lands on a part boundary, so partSizeLimit must not
		// be 0 here; with a limit of 1,000,000, currentBytes 2,000,000 gives true.
		return (getCurrentBytes() % partSizeLimit == 0);
	}
	
	/**
	 * Gives a readable name for logs; any value not listed, including STATE_INSTALL_FAILED, comes
	 * back as its number, such as "10".
	 */
	public static String describeState(int state){
		String s;
		switch(state){
		case STATE_NONE:s = "NONE";break;
		case STATE_DOWNLOADING:s = "DOWNLOADING";break;
		case STATE_WAITING:s = "WAITING";break;
		case STATE_PAUSED:s = "PAUSED";break;
		case STATE_FAILED:s = "FAILED";break;
		case STATE_DOWNLOADED:s = "DOWNLOADED";break;
		case STATE_INSTALLED:s = "INSTALLED";break;
		case STATE_TO_VALIDATE:s = "TO_VALIDATE";break;
		case STATE_VALIDATING:s = "VALIDATING";break;
		default: s = String.valueOf(state);
		}
		return s;
	}
	
	public boolean isUpdate() {
		return isUpdate;
	}
	public void setUpdate(boolean isUpdate) {
		this.isUpdate = isUpdate;
	}
	public void setPushSilentDownload(boolean isPushDownload) {
		this.isPushSilentDownload  = isPushDownload;
	}
	@Override
	public DownloadInfo clone() {
		DownloadInfo ret = null;
		try {
			ret = (DownloadInfo) super.clone();
		} catch (Exception e) {
		    LogUtils.e(e);
			ret = new DownloadInfo();
		}
		return ret;
	}
	
	/**
	 * 复制一份下载包信息
	 * @param source
	 */
	public void shallowCopy(DownloadInfo source)
	{
		this.appSize = source.appSize;
		this.author = source.author;
		this.createTime = source.createTime;
		this.downloadState = source.downloadState;
		this.iconUrl = source.iconUrl;
		this.aid = source.aid;
		this.isQueue = source.isQueue;
		this.appName = source.appName;
		this.packageName = source.packageName;
		this.appVersionName = source.appVersionName;
		this.appVersionCode = source.appVersionCode;
		this.isHistoricalVersion = source.isHistoricalVersion;
		this.isDeltaMode = source.isDeltaMode;
		this.deltaSize = source.deltaSize;
		this.targetMD5 = source.targetMD5;
		this.briefDescription = source.briefDescription;
		this.fileType = source.fileType;
	}
	
	
	/**
	 * Starts a new task in whole-file mode with zero progress. Setting the part URL string also
	 * splits it into the part array, so part mode can be entered later without any other setup.
	 */
	public static DownloadInfo from(AppInfo appInfo) {
		DownloadInfo task = new DownloadInfo();
		task.setAppName(appInfo.getAppName());
		task.setAppSize(appInfo.getAppSize());
		task.setAppVersionName(appInfo.getAppVersionName());
		task.setAppVersionCode(appInfo.getAppVersionCode());
		task.setPackageName(appInfo.getPackageName());
		task.setAid(appInfo.getAid());
		task.setIconUrl(appInfo.getIconUrl());
		task.setHistoricalVersion(appInfo.isHistoricalVersion());
		task.setSrcPosition(appInfo.getSrcPosition());
		task.setIntegrateUrl(appInfo.getIntegrateUrl());
		task.setMultipartUrlString(appInfo.getMultipartUrlString());
		task.setAnalysisPath(appInfo.getAnalysisPath());
		task.setPushInfo(appInfo.getPushInfo());
		task.setDeltaMode(appInfo.isDeltaMode());
		task.setDeltaSize(appInfo.getDeltaSize());
		task.setTargetMD5(appInfo.getTargetMD5());
		task.setReqAppInfo(appInfo.getReqAppInfo());
		task.setActivityId(appInfo.getActivityId());
		task.setFromType(appInfo.getDownloadFrom());
		task.setFileType(appInfo.getFileType());
		task.setAuthor(appInfo.getAuthor());
		task.setFileType(appInfo.getFileType());
		task.setBriefDescription(appInfo.getBriefDescription());
		task.setPushSilentDownload(appInfo.isPushSilentDownload());
		task.setTagId(appInfo.getTagId());
		task.setCateId(appInfo.getCateId());
		task.setNoFlow(appInfo.isNoFlow());
		task.setMinSdk(appInfo.getMinSdk());
		task.setMaxSdk(appInfo.getMaxSdk());
		task.setPartnerId(appInfo.getPartnerId());
		task.setAdtype(appInfo.getAdtpye());
		return task;
	}
	/**
	 * Not written to the parcel, so a task rebuilt from one always reads false here.
	 */
	private boolean isUpdate = false;
	@Override
	public int describeContents() {
		return 0;
	}
	@Override
	public void writeToParcel(Parcel dest, int flags) {
		dest.writeString(appName);
		dest.writeString(packageName);
		dest.writeInt(appVersionCode);
		dest.writeString(appVersionName);
		dest.writeLong(appSize);
		dest.writeString(pushInfo);
		dest.writeLong(aid);
		dest.writeString(iconUrl);
		dest.writeString(author);
		dest.writeInt(downloadState);
		dest.writeLong(createTime);
		dest.writeString(apkPath);
		dest.writeInt(currentBytes);
		dest.writeInt(rangeFrom);
		dest.writeInt(rangeTo);
		dest.writeByte(isQueue ? (byte) 1 : (byte) 0);
		dest.writeByte(isHistoricalVersion ? (byte) 1 : (byte) 0);
		dest.writeByte(installing ? (byte) 1 : (byte) 0);
		dest.writeString(integrateUrl);
		dest.writeString(multipartUrlString);
		dest.writeInt(partSizeLimit);
		dest.writeInt(currentDownloadPart);
		dest.writeByte(alreadyDownloaded ? (byte) 1 : (byte) 0);
		dest.writeString(analysisPath);
		dest.writeByte(isDeltaMode ? (byte) 1 : (byte) 0);
		dest.writeLong(deltaSize);
		dest.writeString(targetMD5);
		dest.writeInt(reqAppInfo);
		dest.writeInt(activityId);
		dest.writeInt(downloadFrom);
		dest.writeInt(fileType);
		dest.writeString(briefDescription);
		dest.writeInt(srcPosition);
		dest.writeByte(downloadedFromSilent ? (byte) 1 : (byte) 0);
		dest.writeByte(isPushSilentDownload ? (byte) 1 : (byte) 0);
		dest.writeInt(tagId);
		dest.writeInt(cateId);
		dest.writeByte(isNoFlow ? (byte) 1 : (byte) 0);
		dest.writeInt(mMinSdk);
		dest.writeInt(mMaxSdk);
		dest.writeInt(mPartnerId);
	}
	
	public static final Parcelable.Creator<DownloadInfo> CREATOR
            = new Parcelable.Creator<DownloadInfo>() {
        @Override
        public DownloadInfo createFromParcel(Parcel in) {
        	// Inherited fields go through their setters. The rest are assigned directly, so
        	// reading into STATE_DOWNLOADING does not restart the speed tracker the way
        	// setDownloadState would.
        	DownloadInfo info = new DownloadInfo();
        	info.setAppName(in.readString());
        	info.setPackageName(in.readString());
        	info.setAppVersionCode(in.readInt());
        	info.setAppVersionName(in.readString());
        	info.setAppSize(in.readLong());
        	info.setPushInfo(in.readString());
        	info.aid = in.readLong();
        	info.iconUrl = in.readString();
        	info.author = in.readString();
        	info.downloadState = in.readInt();
        	info.createTime = in.readLong();
        	info.apkPath = in.readString();
        	info.currentBytes = in.readInt();
        	info.rangeFrom = in.readInt();
        	info.rangeTo = in.readInt();
        	info.isQueue = (in.readByte() == 1);
        	info.isHistoricalVersion = (in.readByte() == 1);
        	info.installing = (in.readByte() == 1);
        	info.integrateUrl = in.readString();
        	// The setter also splits the string into the multipartUrls array.
        	info.setMultipartUrlString(in.readString());
        	info.partSizeLimit = in.readInt();
        	info.currentDownloadPart = in.readInt();
        	info.alreadyDownloaded = (in.readByte() == 1);
        	info.analysisPath = in.readString();
        	info.isDeltaMode = (in.readByte() == 1);
        	info.deltaSize = in.readLong();
        	info.targetMD5 = in.readString();
        	info.reqAppInfo = in.readInt();
        	info.activityId = in.readInt();
        	info.downloadFrom = in.readInt();
        	info.fileType = in.readInt();
        	info.briefDescription = in.readString();
        	info.srcPosition = in.readInt();
        	info.downloadedFromSilent = (in.readByte() == 1);
        	info.isPushSilentDownload = (in.readByte() == 1);
        	info.tagId = in.readInt();
        	info.cateId = in.readInt();
        	info.isNoFlow = (in.readByte() == 1);
        	info.mMinSdk = in.readInt();
        	info.mMaxSdk = in.readInt();
        	info.mPartnerId = in.readInt();
            return info;
        }

        @Override
        public DownloadInfo[] newArray(int size) {
            return new DownloadInfo[size];
        }
    };
    
	/**
	 * Keeps adding bytes and elapsed time across sessions. Speed is KB per second: 2,048,000 bytes
	 * over 4,000 ms gives 2,000 KB / 4 s = 500, printed as "500 kb/s".
	 */
	private static class SpeedInfo {
		double mSpeed = 0;
		long mDownloadedBytes = 0;
		long mTotalBytes = 0;
		long mStartTime = 0;
		long mEndTime = 0;
		long mCostTimes = 0;
		boolean mIsTracking = false;
		void start() {
			mStartTime = System.currentTimeMillis();
			mIsTracking = true;
		}
		
		/**
		 * If stop is called without a start, the timestamps are cleared but earlier mCostTimes is
		 * kept, so the average still reflects the sessions already closed.
		 */
		void stop() {
			if (mIsTracking) {
				mEndTime = System.currentTimeMillis();
				calculateCostTimes();
				mIsTracking = false;
			} else {
				LogUtils.w("Did not call start, reset times!");
				mEndTime = 0;
				mStartTime = 0;
			}
		}
		
		void calculateSpeed() {
			LogUtils.d("mDownloadedBytes:" + mDownloadedBytes + "\tmCostTimes:" + mCostTimes);
			// Only closed sessions add to mCostTimes, so bytes from a session still running count
			// toward the speed while its time does not yet.
			mSpeed = mCostTimes == 0 ? 0 : (mDownloadedBytes / 1024.0) / (mCostTimes / 1000.0);
		}
		
		void calculateCostTimes() {
			mCostTimes += (mEndTime - mStartTime);
		}
		
		String currentSpeed() {
			calculateSpeed();
			return sDecimalFormat.format(mSpeed) + " kb/s";
		}
		
		static DecimalFormat sDecimalFormat = new DecimalFormat("#.##");
	}

	/**
	 * Measures a recent rolling speed in bytes per second. It closes a timing window on each
	 * currentSpeed call and averages the latest window speeds.
	 */
	private static class CurrentSpeedInfo {
		
		double mSpeed = 0;
		long mDownloadedBytes = 0;
		long mTotalBytes = 0;
		long mStartTime = 0;
		long mEndTime = 0;
		long mCostTimes = 0;
		boolean mIsTracking = false;
		double mLastSpeed = 0;

		private static final int AVERAGE_TIME = 5;
		private static final int SPEED_RANGE_KB = 1024;
		private static final int SPEED_RANGE_MB = 1024 * 1024;
		private static final int SPEED_RANGE_GB = 1024 * 1024 * 1024;

		ArrayList<Double> speedList = new ArrayList<Double>();
		double totalSpeed = 0.0;
		
		/**
		 * Zeroing the bytes makes each window count only what arrived after its start.
		 */
		void start() {
			mStartTime = System.currentTimeMillis();
			mDownloadedBytes = 0 ;
			mIsTracking = true;
		}
		
		void stop() {
			if (mIsTracking) {
				mEndTime = System.currentTimeMillis();
				calculateCostTimes();
				mIsTracking = false;
			} else {
				LogUtils.w("Did not call start, reset times!");
				mEndTime = 0;
				mStartTime = 0;
				mSpeed = 0;
				mLastSpeed = 0;				
			}
		}
		
		void clear() {
			mEndTime = 0;
			mStartTime = 0;
			mSpeed = 0;
			mLastSpeed = 0;
			mTotalBytes = 0;
			mDownloadedBytes = 0;
			speedList.clear();
			mIsTracking = false;
		}
		
		void calculateSpeed() {
			if (mCostTimes > 0 && mDownloadedBytes > 0) {
				mSpeed = (double) mDownloadedBytes/(mCostTimes/1000.0);
				
			} else {
				mSpeed = 0;
			}
		}

		void calculateCostTimes() {
			// Replaces rather than adds, because each window is measured on its own.
			mCostTimes = mEndTime - mStartTime;
		}
		
		/**
		 * Each call closes the current window. A window longer than 500 ms yields a new sample and
		 * opens the next window; a shorter one is reopened with its original start time, so short
		 * polls extend it and mSpeed keeps the previous average.
		 */
		String currentSpeed() {
			totalSpeed = 0;
			String speed;
			stop();
			if(mCostTimes>500){
				calculateSpeed();
				start();
				// Trimming runs before the add, so the list can hold up to AVERAGE_TIME + 1, which
				// is six samples, when the mean is taken.
				while(speedList.size()>AVERAGE_TIME){
					speedList.remove(0);
				}
				speedList.add(mSpeed);
				for(Double s:speedList){
					totalSpeed+=s;
				}
				mSpeed = totalSpeed/speedList.size();
			}else{
				mIsTracking = true;
			}
			// Picks a unit by size. For 500,000 B/s, the int cast happens before the division,
			// giving 488 and "488K/s"; for 1,572,864 B/s it gives "1.5M/s".
			if(mSpeed<SPEED_RANGE_KB){
				speed =  sIntegerFormat.format(mSpeed) + "B/s";
			}else if(mSpeed<SPEED_RANGE_MB){
				speed =  sIntegerFormat.format( (int)mSpeed/SPEED_RANGE_KB)+ "K/s";
			}else if(mSpeed < SPEED_RANGE_GB){
				speed =  sFloatFormat.format(mSpeed/SPEED_RANGE_MB) + "M/s";
			}else{
				speed =  sFloatFormat.format(mSpeed/SPEED_RANGE_GB) + "G/s";
			}
			return speed;
		}

		/**
		 * The integer pattern rounds to whole units and the float pattern keeps at most one
		 * decimal place.
		 */
		private static DecimalFormat sIntegerFormat = new DecimalFormat("##");
		private static DecimalFormat sFloatFormat = new DecimalFormat("##.#");
		
	}
	/**
	 * Filled by from() but not parceled, so a rebuilt task holds 0 here.
	 */
	private int adtype;

	public int getAdtype() {
		return adtype;
	}
	public void setAdtype(int adtype) {
		this.adtype = adtype;
	}
}

/*
 * Downloads one video into the app's cache directory, either as an m3u8 playlist whose .ts
 * segments are fetched by chained TSThreads or as an mp4 split into ten byte ranges fetched by
 * parallel DownloadThreads. Callers run initParams, then obtainFileSize off the main thread, then
 * startDownload with that size. startDownload picks the path by videoType and starts a RateThread
 * that reports speed and, for mp4, saves progress. Progress and status go to DBOpenHelper and are
 * broadcast to the CacheActivity action. All workers share csize, fsize, tsIndex and the volatile
 * pause flag, which stops every loop at once.
 */
package com.brivolio.android.blade;

import android.annotation.SuppressLint;
import android.content.Context;
import android.content.Intent;
import android.net.TrafficStats;
import android.os.Build;
import android.text.TextUtils;
import android.util.Log;

import java.io.BufferedReader;
import java.io.BufferedWriter;
import java.io.File;
import java.io.FileOutputStream;
import java.io.FileReader;
import java.io.FileWriter;
import java.io.InputStream;
import java.io.RandomAccessFile;
import java.net.HttpURLConnection;
import java.net.URL;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.ConcurrentHashMap;

/**
 * A process-wide singleton, so the fields below hold the state of whichever video was last passed
 * to initParams and are shared by every worker thread.
 */
@SuppressLint("NewApi")
public class FileDownLoader {

	private Context context;
	// 文件长度、已下载长度
	private int fsize = 0,csize = 0;
	// 每个线程负责的块大小
	private long block;
	/**
	 * Holds ten range workers for mp4. A slot is null when its range was already complete at
	 * start.
	 */
	private DownloadThread[] threads;
	/**
	 * Read by all worker loops, retryTs and RateThread. downM3u8, downMp4 and DownloadThreadOfM3u8
	 * reset it to false when a run starts.
	 */
	protected volatile boolean pause = false;
	private int videoType = 0; //1为m3u8视频，2为MP4视频格式
	private String filePathPrefix;
	private String urlPath;
	private int vid;
	/**
	 * Holds the segment lines of the local playlist in file order. A line's position is both its
	 * .ts file name and its log index.
	 */
	private ArrayList<String> m3u8List;
	RateThread rateThread;
	/**
	 * Maps a range thread id (1 to 10) to the bytes that thread has written within its own block.
	 */
	private Map<Integer, Integer> data;
	private static FileDownLoader downloader;
	private final String BROADCASTINFO = "com.brivolio.android.lol.CacheActivity";
    /**
     * Holds the next segment index to hand out. It advances only through the synchronized
     * getTsIndex, so two threads never receive the same index.
     */
    int tsIndex;
	List<Long> downloadIds = new ArrayList<Long>();
	Map<String, String> localUrls = new HashMap<String, String>();
	private int threadCount = 10;

	/**
	 * 获取FileDownLoader实例
	 */
	public static synchronized FileDownLoader getInstance(Context context) {
		// Created lazily under the class lock. The Context from the first call is kept, and
		// contexts passed later are ignored.
		if (downloader == null) {
			downloader = new FileDownLoader(context);
		}
		return downloader;
	}

	private FileDownLoader(Context context) {
		this.context = context;
	}
	
	/**
	 * 初始化参数
	 * @param addr
	 * @param vid
	 */
	public void initParams(String addr, int vid) {
		this.vid = vid;
		this.urlPath = addr;
		this.filePathPrefix = UtilTools.getAppFilePath(context,context.getString(R.string.cache_path_dir));
		// Only the values 1 (m3u8) and 2 (mp4) choose a download path in startDownload and
		// saveProgress. Any other value starts just the RateThread.
		videoType = UtilTools.getVideoType(urlPath);
	}
	
	/**
	 * 保存下载项到数据库
	 * @param vid
	 * @param title
	 * @param sid
	 * @param seasonName
	 * @param url
	 * @param status
	 * @param fsize
	 * @param type
	 */
	public void saveItem(int vid, String title, int sid, String seasonName, String url, int status, int fsize, int type){
		DBOpenHelper.getInstance(context).setCacheItem(vid, title, url, sid, seasonName, fsize, status, type);
	}
	
	/**
	 * 获取视频长度，子线程中调用 
	 * @param url
	 * 
	 * @return the fszie of the url
	 */
	public int obtainFileSize(String url ,int vid, int type){
		int fsize = 0;
		// For type 1 the result is a segment count, not bytes. Type 2 gives the byte length, and
		// any other type gives 0.
		if(type == 1){
			fsize = initM3u8(url , vid);
		}else if(type == 2){
			Log.e("type", "mp4 download");
			fsize = initMp4(url);
		}
		return fsize;
	}
	
	/**
	 * 开始下载
	 * @param size   视频长度
	 */
	public void startDownload(int size){
		Intent info = new Intent(BROADCASTINFO);
		info.putExtra("what", 1);
		context.sendBroadcast(info);
		// For m3u8 this value is replaced again by getM3u8FileList with the number of segment
		// lines.
		fsize = size;
		if (videoType == 1) {
			downM3u8();
		} else if (videoType == 2) {
			downMp4();
		}
		rateThread = new RateThread();
		rateThread.start();
	}

	/**
	 * 下载m3u8视频
	 */
	@SuppressLint("NewApi")
	private void downM3u8() {
		pause = false;
		File file = new File(filePathPrefix + vid + "/" +vid+".m3u8");
		if(!file.exists()||file.length()==0){
			try {
				saveM3u8File(urlPath, vid);
			} catch (Exception e) {
				e.printStackTrace();
				stopDown();
				return;
			}
		}
		getM3u8FileList();
		if(m3u8List==null)
			stopDown();
		else {
				new DownloadThreadOfM3u8().start();
		}
 
	}
    /**
     * Returns true when segment i is already logged, when its url is local, or after a full
     * download. Returns false on pause, a non-200 answer, an empty file or an exception. On
     * success it logs the index, broadcasts the count, points the playlist line at the local file
     * and starts the next TSThread.
     */
    private boolean loadM3u8(String url,int i,String oldUrl){

    	if(DBOpenHelper.getInstance(context).hasM3u8Log(vid, i)  )
    	{
    		return true;
    	}
    	else if(url.startsWith("file:"))
    	{
    		DBOpenHelper.getInstance(context).saveM3u8Log(vid, i);
    		return true;
    	}
    	else {
    	try {
		HttpURLConnection conn = null;
		InputStream input = null;
		FileOutputStream output = null;
		// The file is named by list index, so index 7 of video 42 is saved as 42/7.ts under the
		// prefix.
		File file = new File(filePathPrefix + vid + "/" + i+ ".ts");
		Log.e("M3u8", file.getName()+"-----------"+url);
		try {
			conn = (HttpURLConnection) new URL(url).openConnection();
			conn.setRequestProperty("Connection", "Keep-Alive");
			conn.setConnectTimeout(10 * 1000);
			Log.e("code",i+".ts+++++++++++++++++++"+conn.getResponseCode());
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
				input = conn.getInputStream();
				// An existing file whose length equals the server's Content-Length is taken as
				// complete and is not downloaded again.
				if(file.exists()&&file.length()==conn.getContentLength()){
					Log.e("lengthf",conn.getContentLength()+"---"+i+".ts---"+file.length());
					DBOpenHelper.getInstance(context).saveM3u8Log(vid, i);
					// For m3u8, csize counts finished segments rather than bytes, so progress is
					// csize out of fsize segments.
					csize = DBOpenHelper.getInstance(context).getLogCount(vid);
					DBOpenHelper.getInstance(context).update(vid, csize);
					Intent broadcast = new Intent(BROADCASTINFO);
				    broadcast.putExtra("what",0);
					broadcast.putExtra("csize",csize);
					broadcast.putExtra("vid",vid);
					context.sendBroadcast(broadcast);
					replaceAddress(oldUrl, "file://"+filePathPrefix + vid + "/" +i+ ".ts");
					if(!isFinish()){             //启动下一线程
						int temp = getTsIndex();
						// Once every index has been handed out, temp is at least the list size, no
						// successor starts and this chain ends.
						if(temp<m3u8List.size()){
							new TSThread(temp).start();
						}
					}
					return true;
				}
				// FileOutputStream truncates the file, so a partially written segment is always
				// fetched again from byte zero.
				output = new FileOutputStream(file);
				byte[] buffer = new byte[1024];
				int len = 0;
				while ((len = input.read(buffer)) != -1) {
					// A pause returns with a partial file and no log entry. The caller's retryTs
					// then exits at once because pause is set.
					if (pause) {
						Log.e("M3u8", i+ "用户暂停");
						return false;
					}
					output.write(buffer, 0, len);
				}
				DBOpenHelper.getInstance(context).saveM3u8Log(vid, i);
				csize = DBOpenHelper.getInstance(context).getLogCount(vid);
				DBOpenHelper.getInstance(context).update(vid, csize);
				Intent broadcast = new Intent(BROADCASTINFO);
				broadcast.putExtra("what",0);
				broadcast.putExtra("csize",csize);
				broadcast.putExtra("vid",vid);
				context.sendBroadcast(broadcast);
				if (file.exists()&& file.length() != 0) {
					replaceAddress(oldUrl, "file://"+filePathPrefix + vid + "/" +i+ ".ts");
					Log.e("1234", i+".ts下载完成");
					if(!isFinish()){             //启动下一线程
						int temp = getTsIndex();
						if(temp<m3u8List.size()){
							// Waits 2 seconds before the successor starts, which spaces out
							// segment requests.
							Thread.sleep(2*1000);
							new TSThread(temp).start();
						}
					}
				} else {
					Log.e("M3u8", "文件下载不完整");
					Log.e("BrivoLio", "m3u8 down occur error|info:file.length="
							+ file.length());
					return false;
				}
			} else {
				Log.e("M3u8", "服务器响应错误" + conn.getResponseCode()   + conn.getResponseMessage()+ "\n"+ url);
				return false;
			}

		} catch (Exception e) {
			Log.e("M3u8", i+ ".ts文件下载异常");
			e.printStackTrace();
			return false;
		} finally {
			if (output != null)
				output.close();
			if (input != null)
				input.close();
			if (conn != null)
				conn.disconnect();
		}
		return true;
    	} catch (Exception e) {
    		Log.e("BrivoLio", "m3u8 down occur error2|info:file.length=");
    		e.printStackTrace();
    		return false;
    	}
    	}

    	}
    /**
     * 是否全部下载完成
     * @return
     */
    public boolean isFinish() {
    	// Compares the total stored for the video with the number of logged segments. When they
    	// are equal, it sets status 1, broadcasts what=1 and starts DownloadService.
    	boolean bool = true ;
		csize = DBOpenHelper.getInstance(context).getLogCount(vid);
		if(DBOpenHelper.getInstance(context).getFsize(vid)==csize){
			DBOpenHelper.getInstance(context).updateStatus(vid, 1);
            Intent info = new Intent(BROADCASTINFO);
            info.putExtra("what", 1);
            context.sendBroadcast(info);
            context.startService(new Intent(context, DownloadService.class));

		}else{
			bool = false;
		}
		return bool;
	}
	/**
	 * Makes up to five attempts, each after a 15-second sleep, and stops early on pause. An
	 * interrupted sleep does not count as an attempt. Five failures take at least 75 seconds, then
	 * the video gets status 5, its record is deleted and pause stops every other worker.
	 */
	public boolean retryTs(String reUrl, int reIndex,String reOldUrl) {
		boolean retry = false; int count = 0;
		while(!pause){
			if(count<5){
				try {
					Thread.sleep(15*1000);
					if(loadM3u8(reUrl, reIndex,reOldUrl)){
						Log.e("M3u8", "retry--"+reIndex+"--"+count);
						retry = true;
						break;
					}
					count++;
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
			}else
				break;
		}
		if(!pause&&count>=5){
			System.out.println(reIndex+".ts下载出错"+reUrl);
			DBOpenHelper.getInstance(context).updateStatus(vid, 5);
			DBOpenHelper.getInstance(context).delete(vid);
			pause = true;
		}
		return retry;
	}
    
	public synchronized void replaceAddress(String oldPath ,String newPath){
		String path = filePathPrefix + vid
				+ "/"+vid + ".m3u8";
		try{  
            BufferedReader br = new BufferedReader(new FileReader(path));
            String s = "";  
            String temp = "";
            while((temp=br.readLine())!= null){  
                s += temp +"\n";  
            }  
            br.close();  
            FileWriter fw = new FileWriter(path);
            BufferedWriter bw = new BufferedWriter(fw);
            s = s.replace(oldPath,newPath);
            bw.write(s);  
            bw.close();
            Log.e("replace error", oldPath +"+++++++++++++++"+newPath);
        }catch(Exception e){  
        	e.printStackTrace();
        	Log.e("replace error", oldPath +"==============="+newPath);
        }  
	}
	private int getM3u8FileSize(int vid) {
		BufferedReader br = null;
		int fsize = 0;
		try {
			br = new BufferedReader(new FileReader(filePathPrefix + vid + "/" +vid+ ".m3u8"));
		
		     String s = "";  
		    while((s = br.readLine()) != null){  
		               if(s.indexOf("http://")!=-1||s.indexOf("file://")!=-1||s.indexOf("./")==0)
		            	   fsize++;
		      }
		} catch (Exception e) {
			e.printStackTrace();
			Log.i("FileDownLoader", "获取ts段数异常");
		}finally {
			try {
				// If opening the file failed, br is null here, and the resulting exception is
				// caught just below.
				br.close();
			} catch (Exception e) {
				e.printStackTrace();
			}
			
		}
		return fsize;
	}

	private void getM3u8FileList() {
		try {
			BufferedReader br = new BufferedReader(new FileReader(filePathPrefix + vid + "/" +vid+ ".m3u8"));
			m3u8List = new ArrayList<String>();
		    String s;  
		    while((s = br.readLine()) != null){  
		               if(s.indexOf("http://")!=-1||s.indexOf("file://")!=-1||s.indexOf("./")==0)
		            	   m3u8List.add(s);
		      }
		    // The segment count becomes fsize, the total that isFinish-related progress and the
		    // thread count use.
		    fsize = m3u8List.size();
		    br.close();
		} catch (Exception e) {
			e.printStackTrace();
			// An unreadable playlist leaves no list, so a list of an earlier video is never used.
			m3u8List = null;
		}
		
	}
    /**
     * 下载mp4视频
     */
    private void downMp4(){
    		pause = false;
    		csize = 0;
			// Restores saved per-thread offsets so a resumed download continues each range where
			// it stopped.
			Map<Integer, Integer> logdata = DBOpenHelper.getInstance(context).getLogData(vid);
			data = new ConcurrentHashMap<Integer, Integer>();
			if(logdata.size()>0){
				for (Map.Entry<Integer, Integer> entry : logdata.entrySet()) {
					data.put(entry.getKey(), entry.getValue());
				}
			}
			threads = new DownloadThread[10];
			// Saved offsets count only when all ten entries exist. Otherwise the map is reset to
			// zeros further down.
			if (data.size() == threads.length) {
				for (int i = 0; i < threads.length; i++) {
					csize += data.get(i+1);
				}
			}
			// Rounds the block size up so ten blocks cover the file. For fsize 1005, 1005 % 10 =
			// 5, so block is 101, and the last range ends at byte 1009, past the last byte 1004.
			block = (fsize % threads.length) == 0 ? fsize/ threads.length : fsize/ threads.length + 1;
			// 创建文件存放目录
			File dir = new File(filePathPrefix);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File saveFile = new File(dir,vid+".mp4");
			URL url = null;
			try {
				RandomAccessFile randOut = new RandomAccessFile(saveFile, "rw");
				// Pre-sizes the file so every thread can seek to its own offset. A length of -1 or
				// 0 skips this step.
				if (fsize > 0) {
					randOut.setLength(fsize);
				}
				randOut.close();
				url = new URL(urlPath);
			} catch (Exception e) {
				e.printStackTrace();
				stopDown();
				return;
			}

			if (data.size() != threads.length) {
				data.clear();
				for (int i = 0; i < threads.length; i++) {
					data.put(i + 1, 0);
				}
			}

			for (int i = 0; i < threads.length; i++) {

				int downLength = data.get(i + 1);
				// A thread starts only when its block is unfinished and the total is below fsize.
				// Skipped slots stay null.
				if (downLength < block && csize < fsize) {
					threads[i] = new DownloadThread(this, url, saveFile, block,
							data.get(i + 1), i + 1);
					threads[i].setPriority(7);
					threads[i].start();
				} else {
					threads[i] = null;
				}

			}
			// The initial offsets are saved only when hasM3u8Log(vid, 1) is false. Later progress
			// goes through updateLog in saveMp4Progress.
			if(!DBOpenHelper.getInstance(context).hasM3u8Log(vid, 1))
				DBOpenHelper.getInstance(context).saveLog(vid, data);

	}
	/**
	 * Handles one segment index, and its thread name is that index. Every path that completes a
	 * segment tries to start a successor, so the pool stays near threadCount.
	 */
	class TSThread extends Thread {
		String url,oldUrl;int index = 0;

		public TSThread(int index) {
			super(index + "");
			this.index = index;
		}
		public void run() {
			if(index>=m3u8List.size()){                
				Log.e("index", fsize + "---------------"+index);
			}
			else{
				File file = new File(filePathPrefix + vid + "/" + index+ ".ts");
				// A segment is skipped only when it is logged and its file exists. A logged
				// segment with a missing file is fetched again.
				if(DBOpenHelper.getInstance(context).hasM3u8Log(vid, index)&&file.exists()){
					Log.e("info", index+".ts片段已存在");
					if(!isFinish()){             //启动下一线程
						int temp = getTsIndex();
						if(temp<m3u8List.size()){
							new TSThread(temp).start();
						}
					}
				}else{
				    url = m3u8List.get(index);                  
					oldUrl = url;               //取出该地址 
					if (url.indexOf("http://")==-1&&url.indexOf("./")!=0) {
						Log.e("url error", "地址错误");
					} else {
						if(url.indexOf("./")==0){
							url = urlPath.substring(0,urlPath.lastIndexOf("/")+1) + url.substring(2);
						}
						if(!loadM3u8(url, index,oldUrl)){
							retryTs(url,index,oldUrl);
						}
					}
				}
			}
		}
	}
	
	class DownloadThreadOfM3u8 extends Thread {
		String url,oldUrl; int temp,i; boolean excep = false;
        public void run() {
        	pause = false;
        	if (fsize == 0) {
				Log.e("fsize", "fsize is " + fsize);
			} else{ 	
				csize = DBOpenHelper.getInstance(context).getLogCount(vid);
				Intent broadcast = new Intent(BROADCASTINFO);
				broadcast.putExtra("what",0);
				broadcast.putExtra("csize",csize);
				broadcast.putExtra("vid",vid);
				context.sendBroadcast(broadcast);
			    // Restarts handing out from index 0. Segments that are already logged and on disk
			    // are passed over quickly by TSThread.
			    tsIndex = 0;   
			    // Seeds at most ten segment threads. With fsize 4, indexes 0 to 3 start. With 30,
			    // ten start and the other 20 follow through chaining.
			    if(fsize>10)   //多线程下载线程数
			    		threadCount=10;
			    else
			    	threadCount=fsize;
				for(int index=0;index< threadCount;index++){
					new TSThread(getTsIndex()).start();
					try {
						// Seeding ten threads takes about 20 seconds because of this 2-second gap.
						Thread.sleep(2*1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
				}
			}
			
		}
	
	};


	// 累计已下载长度
	protected synchronized void append(int size) {
		// Synchronized because up to ten range threads add to csize concurrently.
		csize += size;
	}
	 public synchronized int getTsIndex() {
		// Post-increment returns the current index and then advances it, so the first call after a
		// reset yields 0.
		return tsIndex++;
	}

	// 更新数据
	protected synchronized void update(int threadId, int pos) {
		data.put(threadId, pos);
	}
	private void saveM3u8Progress(){

	}

	/**
	 * Called every 2 seconds by RateThread and from stopDown. It writes the per-thread offsets and
	 * the byte total.
	 */
	private void saveMp4Progress(){

		DBOpenHelper.getInstance(context).updateLog(vid, data);
		DBOpenHelper.getInstance(context).update(vid, csize);
	}
	// 停止下载
	private void stopDown() {
		// Sets status 3, saves the offsets, then asks FileDownManage to restart.
		DBOpenHelper.getInstance(context).updateStatus(vid, 3);
		saveProgress();
		FileDownManage.getInstance(context).reStart();
	}

	// 转存数据
	public void saveProgress(){
		if (videoType == 1)
			saveM3u8Progress();
		else if (videoType == 2)
			saveMp4Progress();
	}
	
	/**
	 * 初始化m3u8
	 * 
	 * @param addr
	 * @param vid
	 * 
	 * @return the fszie of the url
	 */
	private int initM3u8(String addr, int vid) {
		// Returns 0 when fetching or reading the playlist throws. A non-200 answer throws nothing,
		// so the count then comes from any earlier playlist file.
		int fsize = 0;
		try {
			saveM3u8File(addr, vid);		
			fsize = getM3u8FileSize(vid);
		} catch (Exception e) {
			e.printStackTrace();
		}
		return fsize;
	}

	private void saveM3u8File(String addr, int vid) throws Exception {
		// Fills the prefix when obtainFileSize runs before initParams has set it.
		if(TextUtils.isEmpty(this.filePathPrefix)){
			this.filePathPrefix = UtilTools.getAppFilePath(context,context.getString(R.string.cache_path_dir));
		        }
			File dir = new File(filePathPrefix + vid);
			if (!dir.exists()) {
				dir.mkdirs();
			}
			File mFile = new File(dir, vid+".m3u8");
			HttpURLConnection conn = null;
			InputStream in = null;
			FileOutputStream fs = null;
			try {
				conn = (HttpURLConnection) new URL(addr)
						.openConnection();
				conn.setConnectTimeout(5 * 1000);
				if (conn.getResponseCode() == HttpURLConnection.HTTP_OK) {
					in = conn.getInputStream();
					fs = new FileOutputStream(mFile);
					byte[] buffer = new byte[1024 * 4];
					int len = 0;
					while ((len = in.read(buffer)) != -1) {
						fs.write(buffer, 0, len);
					}
				}
			} finally {
				if (fs != null)
					fs.close();
				if (conn != null)
					conn.disconnect();
				if (in != null)
					in.close();
			}
	}

	/**
	 * 初始化mp4
	 * 
	 * @param path
	 * 
	 * @return the fszie of the url
	 */
	private int initMp4(String path) {
		int size = 0;
		HttpURLConnection conn = null;
		try {
			conn = (HttpURLConnection) new URL(path).openConnection();
			conn.setConnectTimeout(5 * 1000);
			// Returns -1 when the server sends no length, and 0 when it does not answer 200 (the
			// length would be that of its error page), as initM3u8 does. Being an int, it cannot
			// hold sizes of 2 GiB or more.
			if (conn.getResponseCode() == HttpURLConnection.HTTP_OK)
				size = conn.getContentLength();
		} catch (Exception e) {
			e.printStackTrace();
		} finally {
			if (conn != null)
				conn.disconnect();
		}
		return size;
	}

	/**
	 * 获取文件大小
	 * 
	 * @return
	 */
	public long getFsize() {
		// Returns a segment count for m3u8 and a byte count for mp4.
		return fsize;
	}

	public String getPath() {
		return urlPath;
	}

	public int getType() {
		return videoType;
	}

	public void setPause(boolean val) {
		pause = val;
	}

	public boolean isRunning() {
		// Reports whether the RateThread is alive, not whether any segment or range thread is
		// still running.
		return rateThread != null && rateThread.isAlive();
	}

	class RateThread extends Thread {
		public void run() {
			// TrafficStats returns -1 when unsupported, and that is treated as 0.
			long temp , init = TrafficStats.getTotalRxBytes()==-1?0:
			TrafficStats.getTotalRxBytes(); 
			int time = 0; long rate;       
			while (!pause) {
				try {
					Thread.sleep(2000);
				} catch (InterruptedException e) {
					e.printStackTrace();
				}
				if (pause)
					break;
				int netState = UtilTools.checkNetworkInfo(context);
				// When no network is reported, init is kept, so the next sample covers a longer
				// interval while still being divided by 2 seconds.
				if (netState > 0 && Build.VERSION.SDK_INT >= Build.VERSION_CODES.FROYO) {
					temp = TrafficStats.getTotalRxBytes()==-1?0:
						TrafficStats.getTotalRxBytes();
					Intent info = new Intent(BROADCASTINFO);
					// Uses device-wide received bytes, so other apps' traffic counts too. For
					// example, 409600 bytes gives 409600 / 1024 / 2 = 200 KB/s.
					rate = Math.abs(temp-init)/1024/2;
					if (videoType == 2) {
						saveMp4Progress();
						// For mp4 this is the completion check. It sets status 1, broadcasts and
						// starts DownloadService.
						if(DBOpenHelper.getInstance(context).isMp4Finish(vid)){
							DBOpenHelper.getInstance(context).updateStatus(vid, 1);
							info = new Intent(BROADCASTINFO);
							info.putExtra("what", 1);
							context.sendBroadcast(info);
							context.startService(new Intent(context, DownloadService.class));
							break;
						}
						// Extra "what": 0 is segment progress, 1 is a status change, 3 is the m3u8
						// rate, and 5 is the mp4 rate with the downloaded length.
						info.putExtra("what", 5);
						info.putExtra("csize",DBOpenHelper.getInstance(context).getDownLength(vid));
					} else {
						info.putExtra("what", 3);
					}
					info.putExtra("rate",rate + "KB/s");
					info.putExtra("vid", vid);
					context.sendBroadcast(info);
					init = temp;
					// Adds 2 for each zero-rate sample and resets on any traffic. The 11th zero
					// sample in a row reaches 22, which is over 20, and pauses every worker before
					// DownloadService is started.
					time = rate==0?time+2:0;
					if(time>20){
						try {
							pause = true;
							Log.e("reload", "重新下载");
							Thread.sleep(2000);
							context.startService(new Intent(context,
									DownloadService.class));
						} catch (InterruptedException e) {
							e.printStackTrace();
						}
						break;
					}
				}
			}
		}
	}

	
	/**
	 * Downloads one contiguous block with an HTTP Range request into the shared file.
	 */
	class DownloadThread extends Thread {
		private URL downUrl;
		private File saveFile;
		private long block;
		boolean finish = false;
		private FileDownLoader downLoader;
		private int threadId = -1, downLength;

		public DownloadThread(FileDownLoader downLoader, URL downUrl,
				File saveFile, long block, int downLength, int threadId) {
			this.downUrl = downUrl;
			this.saveFile = saveFile;
			this.block = block;
			this.downLoader = downLoader;
			this.threadId = threadId;
			this.downLength = downLength;
		}

		@Override
		public void run() {
			if (downLength < block) {
				try {
					HttpURLConnection http = (HttpURLConnection) downUrl
							.openConnection();
					http.setConnectTimeout(10 * 1000);
					http.setRequestMethod("GET");
					// With block 101, threadId 3 and downLength 40, start is 202 + 40 = 242 and
					// end is 302.
					long start = block * (threadId - 1) + downLength;
					long end = block * threadId - 1;
					http.setRequestProperty("Range", "bytes=" + start + "-"
							+ end);
					http.setRequestProperty("Connection", "Keep-Alive");
					InputStream inStream = http.getInputStream();
					byte[] buffer = new byte[4 * 1024];
					int offset = 0;
					RandomAccessFile threadfile = new RandomAccessFile(
							this.saveFile, "rwd");
					threadfile.seek(start);
					while ((offset = inStream.read(buffer)) != -1) {
						if (pause)
							break;
						threadfile.write(buffer, 0, offset);
						downLength += offset;
						// Updates the offset map and csize together, so saveMp4Progress stores
						// values that match.
						downLoader.update(this.threadId, downLength);
						downLoader.append(offset);
					}
					threadfile.close();
					inStream.close();
					finish = true;
				} catch (Exception e) {
					// On any exception, unless paused, a new thread with the same id resumes 2
					// seconds later from the bytes already written. Its log entry keeps advancing
					// from there.
					try {
						Thread.sleep(2 * 1000);
					} catch (InterruptedException e1) {
						e1.printStackTrace();
					}
					if (!pause)
						new DownloadThread(this.downLoader, this.downUrl,
								this.saveFile, this.block, this.downLength,
								this.threadId).start();
				}
			}

		}

		public boolean isFinish() {
			return finish;
		}

		public long getDownLength() {
			return downLength;
		}

		public int getDownloadProgress(int vid) {
			return DBOpenHelper.getInstance(context).getDownloadPercent(vid);
		}
	}
}

/*
 * Keeps the download cache state in SQLite across three tables: video_cache has one row per video
 * with its address, total size fsize, downloaded size csize and a status code; down_log has
 * progress rows keyed by vid and threadid; cate_season maps a category id to named sections. One
 * shared helper comes from getInstance, and most methods reach the database through that static
 * field. Status codes move through the methods: update sets 1 when csize reaches fsize,
 * FileDownManage marks the row it downloads as 4, setStatusToWait turns 4 into 3, and
 * setStatusToPause turns 3 and 4 into 2. Progress is measured against fsize either by the number
 * of down_log rows or by the sum of their downlength.
 */
package com.brivolio.android.blade;

import android.content.Context;
import android.database.Cursor;
import android.database.sqlite.SQLiteDatabase;
import android.database.sqlite.SQLiteOpenHelper;
import android.util.Log;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Map;

public class DBOpenHelper extends SQLiteOpenHelper {
	static final String DBNAME = "vdb.db";
	private static final int VERSION = 2;
	/**
	 * Shared helper set by getInstance; most query methods below use this field instead of this,
	 * so getInstance must have run before they are called.
	 */
	private static DBOpenHelper instance;
	public DBOpenHelper(Context context) {
		super(context, DBNAME, null, VERSION);
	}
	/**
	 * 获取实例，单例
	 */
	public  static  synchronized DBOpenHelper getInstance(Context context){
		// Creation is synchronized, so concurrent first calls still build only one helper; later
		// calls return it whatever Context they pass.
		if(instance==null){
			instance=new DBOpenHelper(context);
		}
		return instance;
	}
	@Override
	public void onCreate(SQLiteDatabase db) {
		// vid is the primary key of video_cache, so setCacheItem for a vid already stored throws
		// instead of replacing the row; csize starts at 0 for new rows.
		db.execSQL("CREATE TABLE if not exists video_cache (vid BIGINT NOT NULL primary key, title VARCHAR(255), addr VARCHAR(255), sid INT, season_name VARCHAR(255), status TINYINT NOT NULL, type TINYINT, fsize BIGINT, csize BIGINT DEFAULT 0, itemsize INT)");
		// There is no unique constraint on the vid and threadid pair; only saveM3u8Log checks for
		// an existing pair before inserting.
		db.execSQL("CREATE TABLE IF NOT EXISTS down_log (id integer primary key autoincrement, vid integer, threadid INTEGER , downlength INTEGER)");
		db.execSQL("CREATE TABLE IF NOT EXISTS cate_season (sid integer NOT NULL,cid integer not null, name VARCHAR(255))");
	}
	@Override
	public void onUpgrade(SQLiteDatabase db, int oldVersion, int newVersion) {
		// Any version change drops all three tables before recreating them, so cached video rows,
		// download logs and category lists are all lost on upgrade.
		db.execSQL("drop table if exists video_cache");
		db.execSQL("drop table if exists down_log"); 
		db.execSQL("drop table if exists cate_season");
		onCreate(db);
	}
	/**
	 * 增加缓存项记录
	 * @param vid
	 * @param title
	 * @param addr
	 * @param sid
	 * @param season_name
	 * @param fsize
	 * @param status
	 * @param type
	 */
	public void setCacheItem(int vid,String title,String addr,int sid,String season_name,int fsize,int status,int type){
		SQLiteDatabase dbDatabase=instance.getReadableDatabase();
		// csize is left out and takes its default of 0, so a new item starts with nothing
		// downloaded.
		dbDatabase.execSQL("insert into video_cache (vid,title,addr,sid,season_name,fsize,status,type) values(?,?,?,?,?,?,?,?)",
				new Object[] {vid,title,addr,sid,season_name,fsize,status,type});
	}
	/**
	 * 往Log表插入数据
	 */
	public void saveM3u8Log(int vid,int threadid){
		// The vid and threadid pair is checked first, so calling this again for the same segment
		// keeps a single down_log row.
		if(!hasM3u8Log(vid, threadid)){
			SQLiteDatabase db=instance.getWritableDatabase();
			db.execSQL("insert into down_log (vid,threadid) values(?,?)",
					new Object[]{vid,threadid});
		}
	}
	/**
	 * 检查当前视频在down_log表某个文件是否存在
	 */
	public boolean hasM3u8Log(int vid,int threadid){
		SQLiteDatabase dbDatabase=instance.getReadableDatabase();
		Cursor cursor=dbDatabase.rawQuery("select threadid from down_log where vid=? and threadid=?",
				new String[] {vid+"",threadid+""});
		// Only the row count matters; the selected threadid values are never read.
		int temp = cursor.getCount();
		cursor.close();
		if(temp > 0){
			return true;
		}else{
			return false;
		}
	}
	/**返回缓存表中符合条件的记录
	 * @param condition
	 * @return
	 */
	public ArrayList<Map<String,Object>> getCacheItem(String condition){
		SQLiteDatabase dbDatabase=instance.getReadableDatabase();
		// condition is appended verbatim after the table name, so it must begin with a space and a
		// clause, e.g. " where status>2" as FileDownManage passes; an empty string returns every
		// row.
		Cursor cursor=dbDatabase.rawQuery("select vid, title, fsize, csize, season_name,status,addr,type,sid from video_cache "+condition,null);
		ArrayList<Map<String, Object>> data=new ArrayList<Map<String,Object>>();
		if(cursor.getCount() > 0){
			while (cursor.moveToNext()) {
				Map<String, Object> row=new HashMap<String,Object>();
				// Each row becomes a map keyed by column name; vid, fsize, csize, status, type and
				// sid are read with getInt, so the BIGINT sizes come back as int.
				row.put("vid", cursor.getInt(cursor.getColumnIndexOrThrow("vid")));
				row.put("title",cursor.getString(cursor.getColumnIndexOrThrow("title")));
				row.put("season_name",cursor.getString(cursor.getColumnIndexOrThrow("season_name")));
				row.put("fsize",cursor.getInt(cursor.getColumnIndexOrThrow("fsize")));
				row.put("csize",cursor.getInt(cursor.getColumnIndexOrThrow("csize")));
				row.put("status", cursor.getInt(cursor.getColumnIndexOrThrow("status")));
				row.put("addr", cursor.getString(cursor.getColumnIndexOrThrow("addr")));
				row.put("type", cursor.getInt(cursor.getColumnIndexOrThrow("type")));
				row.put("sid", cursor.getInt(cursor.getColumnIndexOrThrow("sid")));
				data.add(row);
			}
		}
		cursor.close();
		return data;
	}
	/**
	 * 获取视频缓存状态
	 * @return
	 */
	public int getVideoCacheStatus(int id){
		int status=0;
		SQLiteDatabase db=instance.getReadableDatabase();
		// Returns 0 when no row exists for the id.
		Cursor cursor=db.rawQuery("select status from video_cache where vid = ?",new String[]{id+""});
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			status=cursor.getInt(cursor.getColumnIndexOrThrow("status"));
		}
		cursor.close();
		return status;
	}
	/**
	 * 获得完成和未完成缓存的数量，数组中，0是完成的缓存数量，1是未完成的缓存数量
	 * @return
	 */
	public int[] getCacheItemCount(){
		// res[0] counts rows with status 1 and res[1] rows with status 2, 3 or 4; e.g. statuses 1,
		// 1, 3, 4 give {2, 2}.
		int[] res=new int[2];
		SQLiteDatabase db=getReadableDatabase();
		Cursor cursor=db.rawQuery("select * from video_cache where status=1", null);
		if(cursor!=null){
			res[0]=cursor.getCount();
			cursor.close();
		}
		cursor=db.rawQuery("select * from video_cache where status>1", null);
		if(cursor!=null){
			res[1]=cursor.getCount();
		}
		cursor.close();
		return res;
		
	}
	public int getFsize(int vid){
		SQLiteDatabase dbDatabase=instance.getReadableDatabase();
		Cursor cursor=dbDatabase.rawQuery("select fsize from video_cache where vid=?",
				new String[] {vid+""});
		int fsize=0;
		if(cursor.getCount() > 0){
			cursor.moveToFirst();
			fsize = cursor.getInt(0);
		}
		cursor.close();
		return fsize;
	}
	/**
	 * 更新已下载的文件的大小
	 */
	public void update(int vid,int csize){
		SQLiteDatabase db=instance.getWritableDatabase();
		db.execSQL("update video_cache set csize=? where vid=?",
				new Object[]{csize,vid});
		// fsize is read back after csize is written; only an exact match marks the item status 1,
		// so a csize past fsize leaves the status as it was.
		if(csize==getFsize(vid)){
			updateStatus(vid, 1);
		}
	}
	/**
	 * 更新缓存状态
	 */
	public void updateStatus(int vid,int status){
		SQLiteDatabase dbDatabase=instance.getWritableDatabase();
		dbDatabase.execSQL("update video_cache set status = ? where vid = ?",
				new Object[]{status,vid});
	}
	public void setStatusToPause(){
		SQLiteDatabase dbDatabase=instance.getWritableDatabase();
		// Moves every row with status 3 or 4 to 2 in one statement; rows at 1 or 2 are unchanged.
		dbDatabase.execSQL("update video_cache set status = 2 where status > 2");
	}
	/**
	 * setStatusToWait方法是将下载中的状态改为等待下载
	 */
	public void setStatusToWait(){
		SQLiteDatabase dbDatabase=instance.getWritableDatabase();
		// Only status 4 rows change, to 3; rows at 2 stay where FileDownManage's status>2 query
		// does not pick them up.
		dbDatabase.execSQL("update video_cache set status =3 where status =4");
	}
	/**
	 * 删除指定的缓存项
	 * @param vid
	 */
	public void delete(Integer vid){
		SQLiteDatabase database=instance.getWritableDatabase();
		// Removes the video row and all of its down_log rows, so no progress rows remain for a
		// deleted vid.
		database.execSQL("delete from video_cache where vid=?", new Integer[]{vid});
		database.execSQL("delete from down_log where vid=?", new Object[]{vid});
	}
	/**
	 * 更新m3u8文件的大小
	 */
	public void updateM3u8Size(int vid,int size){
		try {
			SQLiteDatabase db=instance.getWritableDatabase();
			// Errors from this update are printed and swallowed, so a failure leaves fsize
			// unchanged without telling the caller.
			db.execSQL("update video_cache set fsize = ? where vid = ?",new Object[]{size,vid});
		} catch (Exception e) {
			e.printStackTrace();
		}
	}
	/**
	 * 获取指定视频的下载的进度
	 * @param vid
	 * @return
	 */
	public Map<Integer, Integer> getLogData(int vid){
		SQLiteDatabase db=instance.getReadableDatabase();
		Cursor cursor=db.rawQuery("select threadid, downlength from down_log where vid=?",
				new String[]{vid+""});
		Map<Integer,Integer> data=new HashMap<Integer, Integer>();
		// Each log row becomes threadid to downlength; if a threadid repeats for the vid, the last
		// row read wins.
		while(cursor.moveToNext()){
			data.put(cursor.getInt(0), cursor.getInt(1));
		}
		cursor.close();
		return data;
	}
	/**
	 * 保存下载的进度(第一次下载)
	 * @param vid
	 * @param map
	 */
	public void saveLog(int vid, Map<Integer, Integer> map){
		SQLiteDatabase db=instance.getWritableDatabase();
		// The inserts share one transaction: endTransaction in finally rolls all of them back
		// unless the loop finished and setTransactionSuccessful ran.
		db.beginTransaction();
		try {
			for(Map.Entry<Integer, Integer> entry : map.entrySet()){
				db.execSQL("insert into down_log(vid, threadid, downlength) values(?,?,?)", 
						new Object[]{vid+"", entry.getKey(), entry.getValue()});
			}
			db.setTransactionSuccessful();
		} finally{
			db.endTransaction();
		}
	}
	/**
	 * 实时更新每条线程已经下载的文件长度
	 * @param vid
	 * @param map
	 */
	public void updateLog(int vid, Map<Integer, Integer> map){
		SQLiteDatabase db=instance.getWritableDatabase();
		db.beginTransaction();
		try {
			// Only rows that already exist for the vid and threadid are updated; a key that
			// saveLog never inserted changes nothing.
			for(Map.Entry<Integer, Integer> entry : map.entrySet()){
				db.execSQL("update down_log set downlength=? where vid=? and threadid=?", 
						new Object[]{entry.getValue(), vid+"", entry.getKey()});
			}
			db.setTransactionSuccessful();
		} finally{
			db.endTransaction();
		}
	}
	/**
	 * 当文件下载完成后，删除对应的下载记录
	 * @param vid
	 */
	public void deleteLog(int vid){
		SQLiteDatabase db=instance.getWritableDatabase();
		db.execSQL("delete from down_log where vid=?", new Object[]{vid});
	}
	/**
	 * 添加分类对应的版块
	 * @param list
	 * @param cate
	 */
	public void addCateSeason(ArrayList<Object[]> list,int cate){
		SQLiteDatabase dbDatabase=instance.getWritableDatabase();
		dbDatabase.beginTransaction();
		try {
			// The delete and the inserts share one transaction, so a failure keeps the category's
			// old list instead of leaving it empty.
			dbDatabase.execSQL("delete from cate_season where cid = ?", new Integer[]{cate});
			// Starts at 1, skipping index 0. This matches getDataByCate, whose first entry is the
			// fixed history item, so its list can be saved back as is.
			for (int i=1,j=list.size(); i<j; i++) {
				dbDatabase.execSQL("insert into cate_season(cid, sid, name) values(?,?,?)",
						new Object[]{cate,list.get(i)[0],list.get(i)[1]});
			}
			dbDatabase.setTransactionSuccessful();
		} finally{
			dbDatabase.endTransaction();
		}
	}
	/**
	 *根据分类获取版块数组
	 */
	public ArrayList<Object[]> getDataByCate(int cate){
		ArrayList<Object[]> data=new ArrayList<Object[]>();
		// Index 0 is always this fixed history entry with sid -1, ahead of the stored sections for
		// the category.
		data.add(new Object[]{-1,"最近播放历史"});
		SQLiteDatabase database=instance.getReadableDatabase();
		Cursor cursor=database.rawQuery("select sid, name from cate_season where cid = ?",new String[]{cate+""} );
		while(cursor.moveToNext()){
			Object[] o={cursor.getInt(cursor.getColumnIndexOrThrow("sid")),
					cursor.getString(cursor.getColumnIndexOrThrow("name"))};
			data.add(o);
		}
		cursor.close();
		return data;
	}
	/**
	 *清空缓存表
	 */
	public void clearTable(){
		SQLiteDatabase dbDatabase=instance.getWritableDatabase();
		// Empties download logs and cached videos but leaves cate_season untouched.
		dbDatabase.execSQL("delete from down_log");
		dbDatabase.execSQL("delete from video_cache");
	}
	/**
	 * 获取下载的数量
	 * @param vid
	 * @return
	 */
	public int getLogCount(int vid){
		int temp = 0;
		SQLiteDatabase db=instance.getReadableDatabase();
		// count() returns one row even with no matches, giving 0 for a vid without log rows.
		Cursor cursor=db.rawQuery("select count(threadid) from down_log where vid=?",
				new String[]{vid+""} );
		if(cursor.getCount() != 0){
			cursor.moveToFirst();
			temp = cursor.getInt(0);
			cursor.close();
			return temp;
		}else{
			cursor.close();
			return 0;
		}
		
	}
	public int getFileSize(int vid){
		SQLiteDatabase db=instance.getReadableDatabase();
		Cursor cursor=db.rawQuery("select fsize from video_cache where vid=?",new String[]{vid+""});
		int fsize=0;
		if(cursor.getCount()>0){
			cursor.moveToFirst();
			fsize=cursor.getInt(0);
		}
		cursor.close();
		return fsize;
	}
	/**
	 * 获取文件的下载比例
	 */
	public int getDownloadPercent(int vid){
		// Divides the number of down_log rows, not their lengths, by fsize; e.g. 30 rows with
		// fsize 120 give 25.
		int csize=getLogCount(vid);
		int fsize=getFileSize(vid);
		int i=0;
		if(fsize!=0){
			i=(csize*100)/fsize;
		}else{
			Log.i("getDownloadPercent", "devide by zero");
		}
		return i;
	}
	/**
	 * 获取mp4下载的长度
	 * @param vid
	 * @return
	 */
	public int getDownLength(int vid){
		int temp = 0;
		SQLiteDatabase db=instance.getReadableDatabase();
		// Adds downlength across all thread rows of the video to get the amount downloaded so far.
		Cursor cursor=db.rawQuery("select sum(downlength) from down_log where vid=?",
				new String[]{vid+""} );
		if(cursor.getCount() != 0){
			cursor.moveToFirst();
			temp = cursor.getInt(0);
			cursor.close();
			return temp;
		}else{
			cursor.close();
			return 0;
		}
	}
	//mp4 获取文件的下载比例
	public int getMp4Percent(int vid){
		int fsize = getFileSize(vid);
		int length = getDownLength(vid);
		if(fsize != 0){
			// The multiplication is done in long so that length*100 cannot overflow int; e.g.
			// length 50,000,000 of fsize 200,000,000 gives 25.
			return (int) ((long) length * 100 /fsize);
		}else{
			return 0;
		}
	}
	public boolean isMp4Finish(int vid){
		int fsize = getFileSize(vid);
		int length = getDownLength(vid);
		// Finished only when fsize is set and the summed lengths equal it exactly; an fsize of
		// zero always gives false.
		if(fsize != 0 && fsize ==length){
			return true;
		}else{
			return false;
		}
	}
}

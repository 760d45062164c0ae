/*
 * Lets the user browse directories, starting from the "downPath" preference, to pick or create a
 * download folder. path holds the current directory; initUi rebuilds the list from it, with a
 * parent entry first when there is one and then subdirectory names, and each tap changes path and
 * calls initUi again. Saving or creating a folder writes "downPath" and returns the folder with
 * result code 200 and a "path" extra.
 */
package com.brivolio.android.blade;

import android.app.Activity;
import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.content.Intent;
import android.content.SharedPreferences;
import android.os.Bundle;
import android.view.View;
import android.view.ViewGroup;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;
import android.widget.Toast;

import com.baidu.mobstat.StatService;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 选择下载文件夹路径
 *
 */
public class SetCachePathActivity extends Activity {
	/**
	 * Backs the adapter; initUi clears and refills it in place so notifyDataSetChanged shows the
	 * new entries.
	 */
	private List<String> list = new ArrayList<String>();
	private String path;
	private ArrayAdapter<String> adapter;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.activity_set_cache_path);
		TextView backText = (TextView)findViewById(R.id.top_title_back_text);
		// The back label shows the caller's "fromwhere" extra.
		backText.setText(getIntent().getStringExtra("fromwhere"));
		backText.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				finish();
			}
		});
		((TextView)findViewById(R.id.top_title_text)).setText("缓存位置设置");
		SharedPreferences sharedPreferences = getSharedPreferences("setting", Context.MODE_PRIVATE);
		path = sharedPreferences.getString("downPath", "");
		
		
		adapter = new ArrayAdapter<String>(this,
				android.R.layout.simple_expandable_list_item_1, list);
		ListView listView = (ListView) findViewById(R.id.list_view);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view,
					int position, long id) {
				// The parent entry can only be at position 0, since initUi adds it first; any
				// other tap descends into the named subdirectory.
				if(position == 0 && "上一级".equals(list.get(position))){
					File file = new File(path);
					path = file.getParentFile().getAbsolutePath();
				}else{
					// Drops a trailing slash before appending: "/sdcard/" with "Movies" gives
					// "/sdcard/Movies", and "/" with "x" gives "/x".
					String p = path.lastIndexOf("/") == path.length()-1 ? path.substring(0,path.length()-1) : path;
					path = p + "/" + list.get(position);
				}
				initUi();
			}
		});
		initUi();
	}

	private void initUi() {
		TextView textView = (TextView) findViewById(R.id.current_path);
		textView.setText("当前: "+path);
		list.clear();
		File file = new File(path);
		if (file.isDirectory()) {
			// The parent entry is offered only below the root and when the parent exists; only
			// directories are listed after it.
			if (!"/".equals(path) && file.getParentFile().exists()) {
				list.add("上一级");
			}
			try {
				// listFiles returns null when the directory cannot be read, and the resulting
				// exception lands in the catch, which shows the permission toast.
				File[] files = file.listFiles();
				if (files.length > 0) {
					for (File f : files) {
						if (f.isDirectory()) {
							list.add(f.getName());
						}
					}
				}
			} catch (Exception e) {
				Toast.makeText(this, "没有权限读取文件夹："+path, Toast.LENGTH_SHORT).show();
			}
		}
		adapter.notifyDataSetChanged();
	}
	@Override
	public void onResume(){
		super.onResume();
		StatService.onPageStart(this, "设置视频保存路径");
	}
	
	@Override
	public void onPause(){
		super.onPause();
		StatService.onPageEnd(this, "设置视频保存路径");
	}
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.activity_back:
			finish();
			break;
		case R.id.new_field:
			final File file = new File(path);
			if(file.exists() && file.isDirectory() && file.canWrite()){
				final EditText text = new EditText(this);
				text.setLayoutParams(new ViewGroup.LayoutParams(ViewGroup.LayoutParams.MATCH_PARENT,
						ViewGroup.LayoutParams.MATCH_PARENT));
				new AlertDialog.Builder(this).setTitle("新建文件夹").setView(text)
						.setPositiveButton(getString(R.string.sure), new DialogInterface.OnClickListener() {
							@Override
							public void onClick(DialogInterface dialog,
									int which) {
								// Slashes in the typed name become '_' so the folder is a direct
								// child; the choice is saved and returned only if the folder did
								// not exist and mkdir succeeded.
								File f = new File(file,text.getText().toString().replace('/', '_'));
								if(!f.exists() && f.mkdir()){
									SharedPreferences sharedPreferences = getSharedPreferences("setting", Context.MODE_PRIVATE);
									sharedPreferences.edit().putString("downPath", f.getAbsolutePath()).commit();
									setResult(200, new Intent().putExtra("path", f.getAbsolutePath()));
									finish();
								}
							}
						})
						.setNegativeButton(getString(R.string.cancle), null)
						.show();
			}else{
				Toast.makeText(this, path+"不可写,无法创建文件夹", Toast.LENGTH_SHORT).show();
			}
			break;
		case R.id.save:
			File saveDir = new File(path);
			// The screen closes either way, but only an existing, writable directory is saved and
			// returned with result 200.
			if (!saveDir.exists() || !saveDir.isDirectory() || !saveDir.canWrite()) {
				Toast.makeText(this, path+"不可写", Toast.LENGTH_SHORT).show();
			}else{
			SharedPreferences sharedPreferences = getSharedPreferences("setting", Context.MODE_PRIVATE);
				sharedPreferences.edit().putString("downPath", path).commit();
			Intent intent = new Intent();
			intent.putExtra("path", path);
			setResult(200, intent);
			}
			finish();
			break;
		}
	}
}

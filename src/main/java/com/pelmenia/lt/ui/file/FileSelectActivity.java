/*
 * Lets the user browse folders and pick one file, returning its absolute path as the "path" extra
 * with RESULT_OK. The "type" extra picks the starting folder and the filename suffix to show.
 * update() reloads the list from currentDir, keeping directories and matching files, sorting
 * directories first and then by name, and passing the list to the adapter. It runs on start, on a
 * folder tap and on the parent label.
 */
package com.pelmenia.lt.ui.file;

import android.app.ActionBar;
import android.app.Activity;
import android.content.Intent;
import android.os.Bundle;
import android.os.Environment;
import android.view.MenuItem;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;
import android.widget.TextView;

import com.pelmenia.lt.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Collections;
import java.util.Comparator;
import java.util.List;

public class FileSelectActivity extends Activity{

	private ListView listView;
	private TextView parentView;
	private FileListAdapter adapter;
	/**
	 * Item clicks index into this same list, which update() also hands to the adapter, so list
	 * positions and rows stay in step.
	 */
	private List<File> files = new ArrayList<>();
	private File currentDir;
	private TextView currentNameView;
	private String type;
	
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		// "txt" lists txt files starting in the app files dir; "2" (activation) lists key files
		// and any other value bin files.
		// Must not be null, since equals is called on it.
		type = getIntent().getStringExtra("type");
		setContentView(R.layout.activity_file_select);
		initViews();
	}
	
	
	private void initViews(){
		ActionBar actionBar = getActionBar();
		if(actionBar!=null){
			actionBar.setTitle(R.string.str_choose_file);
			actionBar.setDisplayHomeAsUpEnabled(true);
			actionBar.setHomeButtonEnabled(true);
			actionBar.setDisplayShowHomeEnabled(true);
		}

		listView = (ListView)findViewById(R.id.lv_file);
		currentNameView = (TextView)findViewById(R.id.tv_cur_name);
		parentView = (TextView)findViewById(R.id.tv_parent);
		parentView.setOnClickListener(new View.OnClickListener() {
			@Override
			public void onClick(View v) {
				// Moves one level up; update() hides this label once the new folder has no parent.
				currentDir = currentDir.getParentFile();
				update();
			}
		});
		// Starting folder for every type other than "txt", which starts in the app's private files
		// dir.
		String defaultDir= Environment.getExternalStorageDirectory().getAbsolutePath()+"/Download/WeiXin/";
		String currentDirPath = type.equals("txt") ?  getFilesDir().getAbsolutePath() : defaultDir;
		currentDir = new File(currentDirPath);
		adapter = new FileListAdapter(this);
		listView.setAdapter(adapter);
		listView.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
				if(files.get(position).isDirectory()){
					currentDir = files.get(position);
					update();
				}else{
					Intent intent=new Intent();
					intent.putExtra("path",files.get(position).getAbsolutePath());
					setResult(RESULT_OK,intent);
					finish();
				}
			}
		});
		update();
	}
	private void update(){
		
		if(currentDir.getParentFile()!=null){
			parentView.setVisibility(View.VISIBLE);
		}else{
			parentView.setVisibility(View.INVISIBLE);
		}
		currentNameView.setText(currentDir.toString());
		
		// listFiles returns null when currentDir is not a readable directory; the list is then
		// cleared, and since the adapter holds the same list it shows no rows.
		File [] sonFiles = currentDir.listFiles();
		if(sonFiles==null){
			files.clear();
		}else{
			// Directories always pass the filter; files pass by a plain endsWith, so for "txt" a
			// name like "notestxt" with no dot also matches.
			files = new ArrayList<>();
			if (type.equals("txt")) {
				for (int i = 0; i < sonFiles.length; i++) {
					if (!sonFiles[i].isFile() || sonFiles[i].getName().endsWith("txt")) {
						files.add(sonFiles[i]);
					}
				}
			} else {
				// bin文件, or key files
				String suffix = type.equals("2") ? "key" : "bin";
				for (int i = 0; i < sonFiles.length; i++) {
					if (!sonFiles[i].isFile() || sonFiles[i].getName().endsWith(suffix)) {
						files.add(sonFiles[i]);
					}
				}
			}
			
			// Directories come before files, and entries of the same kind follow case-sensitive
			// String order, so "B.bin" sorts before "a.bin".
			Collections.sort(files, new Comparator<File>() {
				@Override
				public int compare(File lhs, File rhs) {
					return compareFiles(lhs, rhs);
				}
				
				public int compareFiles(File f1, File f2){
					if(f1.isDirectory()&&f2.isFile()){
						return -1;
					}else if(f1.isFile()&&f2.isDirectory()){
						return 1;
					}else{
						return f1.getName().compareTo(f2.getName());
					}
				}
			});
		}
		adapter.setFiles(files);
	}

	@Override
	public boolean onOptionsItemSelected(MenuItem item) {
		switch (item.getItemId()) {
		// The home button closes the picker without calling setResult, so the caller gets no
		// "path".
		case android.R.id.home:
			finish();
			return true;

		default:
			break;
		}
		return super.onOptionsItemSelected(item);
	}
	
}

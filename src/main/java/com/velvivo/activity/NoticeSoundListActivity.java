/*
 * Lets the user pick a notification sound from the list built by SoundSelectAdapter, previewing
 * each choice, and returns the choice to the caller. The title passed in as ringtone_selected
 * seeds the adapter. Tapping a row plays it and makes it the single selected item. The right
 * title-bar button returns the chosen title and URI string with RESULT_OK, while the back button
 * finishes without setting a result. One MediaPlayer is reused across previews and released in
 * onDestroy.
 */
package com.velvivo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.media.AudioManager;
import android.media.MediaPlayer;
import android.media.RingtoneManager;
import android.net.Uri;
import android.os.Bundle;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ListView;

import com.avos.avoscloud.AVAnalytics;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.adapter.SoundSelectAdapter;
import com.velvivo.bean.AppRingtone;
import com.velvivo.view.ActionBarView;

import java.io.IOException;
import java.util.List;

public class NoticeSoundListActivity extends BaseActivity {
	private Context context;
	private ActionBarView titleBar;
	private ListView soundList;
	private SoundSelectAdapter adapter;
	private List<AppRingtone> ringtones;
	private NoticeSoundListActivity _this;
	String selected ;
	MediaPlayer player ;
	private AppRingtone selectedRingtone;
	@Override
	protected void onCreate(Bundle savedInstanceState) {
		super.onCreate(savedInstanceState);
		setContentView(R.layout.notice_sound_select);
		context = getApplicationContext();
		_this = this;
		soundList = (ListView)findViewById(R.id.sound_list);
		titleBar = (ActionBarView)findViewById(R.id.title_bar);
		titleBar.setLeft(R.drawable.back, R.string.back);
		titleBar.setRightIcon(R.drawable.commit);
		titleBar.setTitleText(R.string.new_message_notice_sound_selected);
		selected = getIntent().getStringExtra("ringtone_selected");
		adapter = new SoundSelectAdapter(this ,selected);
		ringtones = adapter.getData();
		soundList.setAdapter(adapter);
		initEvent();
	}


	private void initEvent(){
		soundList.setOnItemClickListener(new AdapterView.OnItemClickListener() {

			@Override
			public void onItemClick(AdapterView<?> parent, View view, int position,
					long id) {
				// Row 0 previews the system's current default notification sound rather than the
				// row's own URI.
				selectedRingtone = ringtones.get(position);
				if(position == 0){
					Uri defaultRingUri = RingtoneManager.getActualDefaultRingtoneUri(context,RingtoneManager.TYPE_NOTIFICATION);
					playSound(defaultRingUri);
				}else
					playSound(selectedRingtone.getRingtoneUri());
				// Clearing every other row before setting the tapped one leaves exactly one
				// selected flag.
				for(int i = 0 ;i < ringtones.size() ; i++){
					if(i != position)
						ringtones.get(i).setSelected(false);
				}
				selectedRingtone.setSelected(true);
				adapter.notifyDataSetChanged();
			}
		});
		titleBar.setLeftOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				_this.finish();
				overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
		titleBar.setRightOnClickListener(new View.OnClickListener() {

			@Override
			public void onClick(View v) {
				Intent intent = new Intent();
				// With no tap, the original title is returned with an empty URI; a selection whose
				// URI is null also returns an empty string.
				intent.putExtra("ringtone_selected", selectedRingtone == null?selected:selectedRingtone.getTitle());
				if(selectedRingtone == null) 
					intent.putExtra("ringtone_uri","");
				else
					intent.putExtra("ringtone_uri", selectedRingtone.getRingtoneUri() == null?"":selectedRingtone.getRingtoneUri().toString());
				setResult(Activity.RESULT_OK,intent);
				_this.finish();
				overridePendingTransition(R.anim.zoomin, R.anim.fade_out);
			}
		});
	}

	@Override
	protected void onResume() {
		super.onResume();
		AVAnalytics.onResume(this);
	}

	@Override
	protected void onPause() {
		super.onPause();
		AVAnalytics.onPause(this);
	}

	@Override
	protected void onDestroy() {
		// Released before super.onDestroy so the player's native resources are freed when the
		// screen goes away.
		if(player != null){
			player.release();
			player = null;
		}
		super.onDestroy();
	}
	private void playSound(Uri uri){
		// A playing sound is stopped first; the player then reports not playing, so reset()
		// returns it to the idle state that setDataSource requires. A null URI returns after this,
		// having silenced any current preview.
		if(player != null && player.isPlaying()){
			player.stop();
		}else if(player == null){
			player = new MediaPlayer();

		}
		if(player != null && !player.isPlaying()){
			player.reset();
		}
		if(uri == null){
			return;
		}
		try {
			player.setDataSource(context,uri);
			AudioManager audioManager = (AudioManager) context.getSystemService(Context.AUDIO_SERVICE);	
			// Playback uses the alarm stream and is skipped entirely when alarm volume is zero;
			// prepare() blocks on this thread until ready.
			if (audioManager.getStreamVolume(AudioManager.STREAM_ALARM) != 0) {
				player.setAudioStreamType(AudioManager.STREAM_ALARM);
				player.setLooping(false);
				player.prepare();
				player.start();
			} 
		} catch (IOException e1) {
			e1.printStackTrace();
		} 
	}
}

/*
 * Edits the new-message notification preferences: a master notification switch, notification
 * detail, sound with a ringtone choice, and vibration. initData must run before initView, because
 * initView reads the shared Settings object to set each toggle, its switch image and which
 * sub-rows show. initEvent then attaches listeners, so restoring checked states in initView does
 * not trigger saves. Each listener updates its image, changes the same Settings object and commits
 * it at once through SettingsUtil. Choosing a ringtone opens NoticeSoundListActivity for a result,
 * and the returned title and URI are stored.
 */
package com.velvivo.activity;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.os.Bundle;
import android.view.View;
import android.widget.CompoundButton;
import android.widget.ImageView;
import android.widget.TextView;
import android.widget.ToggleButton;

import com.avos.avoscloud.AVAnalytics;
import com.velvivo.BaseActivity;
import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.bean.AppRingtone;
import com.velvivo.bean.Settings;
import com.velvivo.util.SettingsUtil;
import com.velvivo.util.StringUtil;
import com.velvivo.util.TipHelper;
import com.velvivo.view.ActionBarView;

import java.util.List;

public class MessageNoticeSettingActivity extends BaseActivity {
  /**
   * Holds this instance so the back handler can call finish on it.
   */
  private MessageNoticeSettingActivity activity;

  /**
   * 新消息震动提示  Vibrate notice
   */
  private ToggleButton newMessageNoticeVibrate;
  /**
   * Each ToggleButton has an ImageView showing switch_on or switch_off, kept in step both in
   * initView and in each listener.
   */
  private ImageView newMessageNoticeVibrateIv;
  /**
   * 新消息提示   Message Notice
   */
  private ToggleButton newMessageNotification;
  private ImageView newMessageNotificationIv;
  /**
   * 通知栏所显示详情
   */
  private ToggleButton newMessageNotificationDetail;
  private ImageView newMessageNotificationDetailIv;
  /**
   * 通知栏显示详情，和声音通知设置
   */
  private View newMessageNotificationDetailRl;
  /**
   * Hidden together with the detail row whenever notifications are switched off.
   */
  private View newMessageNotifySettings;
  /**
   * 声音提示   Sound notice
   */
  private ToggleButton newMessageNoticeSound;
  private ImageView newMessageNoticeSoundIv;
  private TextView newMessageNoticeSoundName;
  /**
   * The row that opens the ringtone picker, visible only while sound is enabled.
   */
  private View newMessageNoticeSoundSelectedRl;
  private ActionBarView titleBar;
  /**
   * Matched in onActivityResult to recognise the ringtone picker's reply.
   */
  private static final int  NOTICE_SOUND_SELECT_REQUESTCODE=10;

  /**
   * The object from VelvivoApp.getSettins(). Listeners change it in place and then commit it, so
   * there is no separate save step.
   */
  private Settings settings;//设置参数
  private Context context;

  @Override protected void onCreate(Bundle savedInstanceState) {
    super.onCreate(savedInstanceState);
    setContentView(R.layout.settings_new_message_notice);
    // The application context is used for commits, the sample vibration and the picker intent.
    context=getApplicationContext();
    activity = this;

    // Order matters: initView reads settings set by initData, and initEvent needs the views found
    // by initView.
    initData();
    initView();
    initEvent();
  }

  private  static  List<AppRingtone> ringtones;

  private void initView() {
    titleBar = (ActionBarView) findViewById(R.id.title_bar);
    titleBar.setLeft(R.drawable.back, R.string.back);
    titleBar.setTitleText(R.string.new_message_notice_title);
    newMessageNotificationDetailRl = findViewById(R.id.new_message_notification_detail_rl);
    newMessageNotifySettings = findViewById(R.id.new_message_notify_settings);
    /**
     * 接收信息的通知
     */
    newMessageNotification =
        (ToggleButton) findViewById(R.id.new_message_notification_button);
    newMessageNotification.setChecked(settings.isNotifocation());
    newMessageNotificationIv =
        (ImageView)findViewById(R.id.new_message_notification_image);
    newMessageNotificationIv.setImageResource(settings.isNotifocation()?R.drawable.switch_on:R.drawable.switch_off);
    /**
     * 在通知栏上显示详情
     */
    newMessageNotificationDetail=
            (ToggleButton)findViewById(R.id.new_message_notification_detail_button);
    newMessageNotificationDetail.setChecked(settings.isNotificationDetail());
    newMessageNotificationDetailIv=
            (ImageView)findViewById(R.id.new_message_notification_detail_image);
    newMessageNotificationDetailIv.setImageResource(settings.isNotificationDetail()?R.drawable.switch_on:R.drawable.switch_off);
    /**
     * 接收信息是否播放声音
     */
    newMessageNoticeSound=(ToggleButton) findViewById(R.id.new_message_notice_sound_button);
    newMessageNoticeSound.setChecked(settings.isPlaySound());
    newMessageNoticeSoundIv=(ImageView) findViewById(R.id.new_message_notice_sound_image);
    newMessageNoticeSoundIv.setImageResource(settings.isPlaySound()?R.drawable.switch_on:R.drawable.switch_off);
    /**
     * 选择铃声
     */
    newMessageNoticeSoundName =(TextView) findViewById(R.id.new_message_notice_sound_name);
    // An empty stored title shows the follow-system label instead.
    newMessageNoticeSoundName.setText(StringUtil.isEmpty(settings.getSoundSelectedTitle())?"跟随系统":settings.getSoundSelectedTitle());
    newMessageNoticeSoundSelectedRl=(View) findViewById(R.id.new_message_notice_sound_selected);
    /**
     * 接收消息时是否震动
     */
    newMessageNoticeVibrate =(ToggleButton) findViewById(R.id.new_message_notice_vibrate_button);
    newMessageNoticeVibrate.setChecked(settings.isVibrate());
    newMessageNoticeVibrateIv =(ImageView) findViewById(R.id.new_message_notice_vibrate_image);
    newMessageNoticeVibrateIv.setImageResource(settings.isVibrate()?R.drawable.switch_on:R.drawable.switch_off);

    // Sub-rows are hidden only when notifications are off; otherwise the layout's own visibility
    // applies.
    if (!settings.isNotifocation()) {
      newMessageNotificationDetailRl.setVisibility(View.GONE);
      newMessageNotifySettings.setVisibility(View.GONE);
    }
    // The picker row is shown only when sound is on; otherwise the layout's own visibility
    // applies.
    if (settings.isPlaySound()) {
      newMessageNoticeSoundSelectedRl.setVisibility(View.VISIBLE);
    }
  }
  /**
   * 获取设置
   */
  private void initData() {
    settings=VelvivoApp.getSettins();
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

  private void initEvent() {
    newMessageNotification.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        newMessageNotificationIv.setImageResource(isChecked?R.drawable.switch_on:R.drawable.switch_off);
        // Hiding the sub-rows below does not change the detail, sound or vibration values stored
        // in settings.
        settings.setNotifocation(isChecked);
        if (!isChecked) {
          newMessageNotificationDetailRl.setVisibility(View.GONE);
          newMessageNotifySettings.setVisibility(View.GONE);
        } else {
          newMessageNotificationDetailRl.setVisibility(View.VISIBLE);
          newMessageNotifySettings.setVisibility(View.VISIBLE);
        }
        //提交设置
        SettingsUtil.commitSettings(context, settings);
      }
    });
    newMessageNotificationDetail.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        newMessageNotificationDetailIv.setImageResource(isChecked?R.drawable.switch_on:R.drawable.switch_off);
        settings.setNotificationDetail(isChecked);
        //提交设置
        SettingsUtil.commitSettings(context, settings);
      }
    });

    // Shows or hides the picker row to match the sound switch before saving.
    newMessageNoticeSound.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        newMessageNoticeSoundIv.setImageResource(isChecked?R.drawable.switch_on:R.drawable.switch_off);
        if (isChecked) {
          newMessageNoticeSoundSelectedRl.setVisibility(View.VISIBLE);
        } else {
          newMessageNoticeSoundSelectedRl.setVisibility(View.GONE);
        }
        //提交设置
        settings.setPlaySound(isChecked);
        SettingsUtil.commitSettings(context, settings);
      }
    });

    newMessageNoticeVibrate.setOnCheckedChangeListener(new CompoundButton.OnCheckedChangeListener() {
      public void onCheckedChanged(CompoundButton buttonView, boolean isChecked) {
        newMessageNoticeVibrateIv.setImageResource(isChecked?R.drawable.switch_on:R.drawable.switch_off);
        // A sample vibration is played through TipHelper only when switching on, with a fixed
        // pattern.
        if(isChecked){
          long[] pattern = { 0, 250, 200, 250 };
          TipHelper.Vibrate(context, pattern, -1);
        }
        //提交设置
        settings.setVibrate(isChecked);
        SettingsUtil.commitSettings(context, settings);
      }
    });

    newMessageNoticeSoundSelectedRl.setOnClickListener(new View.OnClickListener() {

      @Override public void onClick(View v) {
        Intent intent = new Intent(context, NoticeSoundListActivity.class);
        // Passes the current title so the picker can tell which ringtone is selected now.
        intent.putExtra("ringtone_selected", settings.getSoundSelectedTitle());
        MessageNoticeSettingActivity.this.startActivityForResult(intent, NOTICE_SOUND_SELECT_REQUESTCODE);
        MessageNoticeSettingActivity.this.overridePendingTransition(R.anim.zoomin,R.anim.fade_out);
      }
    });

    titleBar.setLeftOnClickListener(new View.OnClickListener(){

      @Override public void onClick(View v) {
        activity.finish();
        MessageNoticeSettingActivity.this.overridePendingTransition(R.anim.fade_in,R.anim.fade_out);
      }

    });
  }

  @Override protected void onActivityResult(int requestCode, int resultCode, Intent data) {
    super.onActivityResult(requestCode, resultCode, data);

    switch (requestCode) {
      case NOTICE_SOUND_SELECT_REQUESTCODE:

        // Any other result, such as the user backing out, leaves the stored ringtone and label
        // unchanged.
        if(Activity.RESULT_OK==resultCode){
          //选择的结果
          String soundSelected=data.getStringExtra("ringtone_selected");

          //选择的铃声的Uri
          String  ringtone_uri =data.getStringExtra("ringtone_uri");

          // Title and URI are saved together and committed before the label is refreshed. Unlike
          // initView, this path has no empty-title fallback.
          settings.setSoundSelectedTitle(soundSelected);
          settings.setRingtoneUri(ringtone_uri);
          //提交设置
          SettingsUtil.commitSettings(context, settings);
          newMessageNoticeSoundName.setText(settings.getSoundSelectedTitle());
        }
      // Reached by fall-through after the ringtone case as well, and no other request codes are
      // handled.
      default:
        break;
    }

  }

  /**
   * Returns the class-wide static list rather than any per-instance state.
   */
  public  static  List<AppRingtone> getRingtones(){

    return ringtones;

  }
}

/*
 * Builds the list behind a notification-sound picker. The constructor asks the device's internal
 * audio store for sounds flagged as notifications and puts a "跟随系统" entry with no URI in front of
 * them. It then marks the entry whose title matches the saved choice. Each row uses one of two
 * layouts, depending on the AppRingtone's selected flag, and getData hands out the live list so
 * callers can change the selection and rebind.
 */
package com.velvivo.adapter;

import android.content.ContentResolver;
import android.content.Context;
import android.database.Cursor;
import android.database.DataSetObserver;
import android.net.Uri;
import android.provider.MediaStore;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.ImageView;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.bean.AppRingtone;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.util.StringUtil;

import java.io.File;
import java.util.ArrayList;
import java.util.List;

/**
 * 铃声选择adapter
 */
public class SoundSelectAdapter extends BaseAdapter {
    /**
     * When the query returns a cursor, index 0 is the follow-system entry, and later entries
     * follow the media rows in ascending _ID order.
     */
    private List<AppRingtone> ringtones;
    private LayoutInflater inflator;
    private Context context;
    private String selectedRingtone;
    ProgressDialogUtil dialog;

    public SoundSelectAdapter(Context context, String selectedRingtone) {
        this.context = context;
        inflator = LayoutInflater.from(context);
        this.selectedRingtone = selectedRingtone;
        dialog = new ProgressDialogUtil(context);
        ringtones = new ArrayList<AppRingtone>();
        // The scan must fill the list before initData runs, because initData reads index 0 and
        // matches titles against the scanned entries.
        scannerMediaFile();
        initData();
    }

    private void scannerMediaFile() {
        dialog.startProgressDialog("正在读取铃声");
        ContentResolver cr = context.getContentResolver();
        // Only rows whose IS_NOTIFICATION column is not 0 come back. Columns are read by position
        // below: 1 is DATA, the file path, and 2 is TITLE.
        Cursor cursor = cr.query(MediaStore.Audio.Media.INTERNAL_CONTENT_URI, new String[]{
                        MediaStore.Audio.Media._ID, MediaStore.Audio.Media.DATA, MediaStore.Audio.Media.TITLE},
                MediaStore.Audio.Media.IS_NOTIFICATION + " != ?", new String[]{"0"}, MediaStore.Audio.Media._ID + " asc");
        if (cursor != null) {
            // This entry is added only when the query succeeded; its Uri is left unset.
            AppRingtone defaultRing = new AppRingtone();
            defaultRing.setTitle("跟随系统");
            ringtones.add(defaultRing);
            while (cursor.moveToNext()) {
                AppRingtone ring = new AppRingtone();
                ring.setTitle(cursor.getString(2));
                ring.setRingtoneUri(Uri.fromFile(new File(cursor.getString(1))));
                ringtones.add(ring);
            }
            cursor.close();
            dialog.stopProgressDialog();
        }
    }

    @Override
    public int getCount() {
        return ringtones.size();
    }

    @Override
    public Object getItem(int position) {
        return ringtones.get(position);
    }

    @Override
    public long getItemId(int position) {
        return position;
    }

    @Override
    public int getViewTypeCount() {
        return 2;
    }

    @Override
    public int getItemViewType(int position) {
        // Type 0 is the selected layout and 1 the unselected one, so the list recycles a row view
        // only into a position that needs the same layout. This keeps the switch_select image on
        // selected rows only.
        AppRingtone r = ringtones.get(position);
        if (r.isSelected())
            return 0;
        return 1;
    }

    @Override
    public View getView(int position, View convertView, ViewGroup parent) {
        final AppRingtone r = ringtones.get(position);
        ViewHolder holder = null;
        if (convertView == null) {
            holder = new ViewHolder();
            if (r.isSelected()) {
                convertView = inflator.inflate(R.layout.notice_sound_selected_item, null);
                holder.soundName = (TextView) convertView.findViewById(R.id.sound);
                holder.soundSelect = (ImageView) convertView.findViewById(R.id.switch_select);
            } else {
                convertView = inflator.inflate(R.layout.notice_sound_unselected_item, null);
                holder.soundName = (TextView) convertView.findViewById(R.id.sound);
            }
            convertView.setTag(holder);
        } else {
            holder = (ViewHolder) convertView.getTag();
        }
        // Only the title is bound; the selected look comes from which layout was inflated.
        holder.soundName.setText(r.getTitle());
        return convertView;
    }

    class ViewHolder {
        public ImageView soundSelect;
        public TextView soundName;
    }
    
    public List<AppRingtone> getData() {
        return ringtones;
    }
    
    /**
     * An empty saved name selects the follow-system entry. Otherwise every entry with an equal
     * title is selected, so two sounds sharing a title both show as selected, and no match leaves
     * nothing selected.
     */
    private void initData() {
        if (StringUtil.isEmpty(selectedRingtone))
            ringtones.get(0).setSelected(true);
        else {
            for (AppRingtone r:ringtones) {
                if (selectedRingtone.equals(r.getTitle())) {
                    r.setSelected(true);
                }
            }
        }
    }

    @Override
    public void unregisterDataSetObserver(DataSetObserver observer) {
        // Null observers are ignored instead of being passed to the base class.
        if (observer != null) {
            super.unregisterDataSetObserver(observer);
        }
    }

}

/*
 * Lists public accounts with their icon, name, description and latest message summary, and lets
 * the user follow an account from its row. A follow posts to the account's endpoint while a
 * progress dialog is shown. On success the account is marked followed, saved through
 * PublicAccountDBHelper and the list redrawn. The redraw swaps the follow button for the followed
 * tip.
 */
package com.velvivo.adapter.show;

import android.content.Context;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Button;
import android.widget.TextView;

import com.loopj.android.http.highversion.JsonHttpResponseHandler;
import com.nostra13.universalimageloader.core.ImageLoader;
import com.velvivo.R;
import com.velvivo.dao.PublicAccount;
import com.velvivo.dao.PublicAccountMessage;
import com.velvivo.net.RestClient;
import com.velvivo.util.ProgressDialogUtil;
import com.velvivo.util.db.PublicAccountDBHelper;
import com.velvivo.view.CustomToast;
import com.velvivo.view.RoundImageView;

import java.util.List;

import org.apache.http.Header;
import org.json.JSONObject;

public class PublicAccountAdapter extends BaseAdapter {

	private List<PublicAccount> publicAccounts;
	private Context context;
    /**
     * One progress dialog is shared by all rows and opened by whichever follow button is tapped.
     */
    ProgressDialogUtil dialog;
    public PublicAccountAdapter(List<PublicAccount> publicAccounts,
			Context context) {
		super();
		this.publicAccounts = publicAccounts;
		this.context = context;
		dialog = new ProgressDialogUtil(context); 
	}

	public List<PublicAccount> getData(){
    	return publicAccounts;
    }
    /**
     * Only replaces the reference; notifyDataSetChanged is needed before the list shows the new
     * accounts.
     */
    public void setPublicAccounts(List<PublicAccount> publicAccounts){
    	this.publicAccounts=publicAccounts;
    }
	@Override
	public int getCount() {
		return publicAccounts.size();
	}

	@Override
	public Object getItem(int position) {
		return publicAccounts.get(position);
	}

	@Override
	public long getItemId(int position) {
		// The position serves as the id, so ids change when the list is reordered.
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		final PublicAccount account = publicAccounts.get(position);
		final ViewHolder h;
		if (convertView == null) {
			h = new ViewHolder();
			// Inflated without a parent, so layout params on the item's root element are not
			// applied.
			convertView = LayoutInflater.from(context).inflate(R.layout.infomation_list_item,null);
			h.avatar = (RoundImageView)convertView.findViewById(R.id.org_avatar);
			h.focus = (Button)convertView.findViewById(R.id.focus);
			h.focusTip = (TextView)convertView.findViewById(R.id.focus_tip);
			h.orgName = (TextView)convertView.findViewById(R.id.org_name);
			h.summary = (TextView)convertView.findViewById(R.id.summary);
			h.orgSign = (TextView)convertView.findViewById(R.id.org_sign);
			h.metainfo = (TextView)convertView.findViewById(R.id.metainfo);
			convertView.setTag(h);
		}
		else {
			h = (ViewHolder)convertView.getTag();
		}

		ImageLoader.getInstance().displayImage("http://image.picserver.example/"+account.getIcon(),h.avatar);
		h.orgName.setText(account.getName());
		h.orgSign.setText(account.getDescription());
		h.metainfo.setText(account.getClassMateInfo());
		// Without a last message, the description fills the summary line as well.
		PublicAccountMessage message = account.getLastMessage();
		if(message != null){
			h.summary.setText(message.getSummary());
		}else{
			h.summary.setText(account.getDescription());
		}
		// Only a value of exactly 1 counts as followed; any other value shows the follow button.
		// getHasFollowed must not be null, because intValue is called on it.
		if (account.getHasFollowed().intValue() == 1) {
			h.focus.setVisibility(View.GONE);
			h.focusTip.setVisibility(View.VISIBLE);
		}else{
			h.focus.setVisibility(View.VISIBLE);
			h.focusTip.setVisibility(View.GONE);
		}
		
		final  ViewHolder holder =h;
    	h.focus.setOnClickListener(new View.OnClickListener() {
			
			@Override
			public void onClick(View v) {
				dialog.startProgressDialog("正在关注");
				// Each of the three callbacks below stops the dialog, so it closes whichever way
				// the request ends.
				RestClient.post("wmp/"+account.getWmpNumber(), new JsonHttpResponseHandler(){
					// The text-form failure callback still counts a 200 status as a successful
					// follow and updates the account as onSuccess does. Any other status shows the
					// failure toast.
					@Override
					public void onFailure(int statusCode, Header[] headers,
							String responseString, Throwable throwable) {
						dialog.stopProgressDialog();
						if(statusCode == 200){
							account.setHasFollowed(1);
							PublicAccountDBHelper.insertOrUpdateAccount(account);
							PublicAccountAdapter.this.notifyDataSetChanged();
						}else{
							CustomToast.showToast(context, "关注失败请稍后再试");
						}
					}
					@Override
					public void onFailure(int statusCode, Header[] headers,
							Throwable throwable, JSONObject errorResponse) {
						dialog.stopProgressDialog();
						CustomToast.showToast(context, "关注失败请稍后再试");
					}
					@Override
					public void onSuccess(int statusCode, Header[] headers,
							JSONObject response) {
				    	// The shared account object is updated and persisted before
				    	// notifyDataSetChanged, so the re-bind reads hasFollowed 1 and hides the
				    	// button.
				    	account.setHasFollowed(1);
						PublicAccountDBHelper.insertOrUpdateAccount(account);
						PublicAccountAdapter.this.notifyDataSetChanged();
						dialog.stopProgressDialog();
					}
				});
			}
		});
		return convertView;
	}

	class ViewHolder {
		RoundImageView avatar;
		Button focus;
		TextView focusTip;
		TextView orgName;
		TextView summary;
		TextView orgSign;
		TextView metainfo;
	}

}

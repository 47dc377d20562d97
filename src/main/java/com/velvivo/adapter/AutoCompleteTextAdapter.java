/*
 * Builds auto-complete suggestions from two sources and filters them as the user types.
 * Phone-cache entries become type 1 items. The current user's database contacts become type 2
 * items, unless a family group the user manages already holds their number. MyFilter matches the
 * input against these items, highlights the matched text, and publishes the matches into datas,
 * which getCount, getItem and getView read. When a suggestion is picked, convertResultToString
 * stores its number in phone, which callers read through getPhone.
 */
package com.velvivo.adapter;

import android.content.Context;
import android.text.Spannable;
import android.text.SpannableString;
import android.text.style.ForegroundColorSpan;
import android.view.LayoutInflater;
import android.view.View;
import android.view.ViewGroup;
import android.widget.BaseAdapter;
import android.widget.Filter;
import android.widget.Filterable;
import android.widget.TextView;

import com.velvivo.R;
import com.velvivo.VelvivoApp;
import com.velvivo.bean.MiniContacts;
import com.velvivo.cache.ContactsCache;
import com.velvivo.cache.PhoneContactsCache;
import com.velvivo.dao.CgRel;
import com.velvivo.dao.CgRelDao;
import com.velvivo.dao.Contacts;
import com.velvivo.dao.ContactsDao;
import com.velvivo.dao.Groups;
import com.velvivo.dao.GroupsDao;
import com.velvivo.util.PreferencesUtil;
import com.velvivo.util.StringUtil;

import de.greenrobot.dao.query.QueryBuilder;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

public class AutoCompleteTextAdapter extends BaseAdapter implements Filterable {
	/**
	 * Used with matches(), so the whole input must be digits: "138" passes, "13a" does not.
	 */
	private static final Pattern numberPattern = Pattern.compile("^[\\d]+");
	private Context context;
	private LayoutInflater inflater;
	private List<MiniContacts> datas;
	/**
	 * Master list built once by fill; filtering only picks from it and rewrites each match's
	 * display text in place.
	 */
	private List<MiniContacts> allContacts = new ArrayList<MiniContacts>();
	private MyFilter filter;
	/**
	 * Number of the last suggestion turned into text; set only by convertResultToString.
	 */
	private String phone;
	public String getPhone() {
		return phone;
	}

	public AutoCompleteTextAdapter(Context context) {
		Map<String, Contacts> data = PhoneContactsCache.getUserCache();
		// Assigned before fill runs, because fill reads preferences through context.
		this.context = context;
		fill(data);
		inflater = LayoutInflater.from(context);
		filter = new MyFilter();
	}
	private void fill(Map<String, Contacts> data) {
		// Phone-cache entries get a display text of name, tab, number, and type 1.
		for (String key : data.keySet()) {
			MiniContacts mc = new MiniContacts();
			mc.setName(data.get(key).getUserName());
			mc.setPhone(data.get(key).getPhoneNumber());
			mc.setDisplay(data.get(key).getUserName() + "\t"
					+ data.get(key).getPhoneNumber());
			mc.setType(1);
			allContacts.add(mc);
		}
		// The current user's database contacts, used for type 2 entries below.
		QueryBuilder<Contacts> cqb = VelvivoApp.getInstance().getDaoSession()
				.getContactsDao().queryBuilder();
		cqb.where(ContactsDao.Properties.MemberOf
				.eq(VelvivoApp.getCurrentUser()));
		List<Contacts> localContacts = cqb.list();
		String managerFamilyGroupIds = PreferencesUtil.getString(context,
				PreferencesUtil
						.getKey("managerFamilyGroupIds"),
				"manager_group_info");
		// Type 2 entries are added only when managed family group ids are stored; an empty value
		// leaves only the phone-cache entries.
		if (!StringUtil.isEmptyOrCharNull(managerFamilyGroupIds)) {
			Map<String, Contacts> alreadyInmyFamilyContacts = new HashMap<String, Contacts>();
			// 遍历家庭群,收集已在家庭中的联系人
			String[] groupIds = managerFamilyGroupIds.split(",");
			if (groupIds.length > 0) {
				for (String id : groupIds) {
					GroupsDao groupsDao = VelvivoApp.getInstance()
							.getDaoSession().getGroupsDao();
					Groups g = groupsDao.queryBuilder()
							.where(GroupsDao.Properties.Id.eq(id),
									GroupsDao.Properties.MemberOf
											.eq(VelvivoApp.getCurrentUser()))
							.unique();
					// A group counts only if it belongs to the current user and its type is "F".
					if (g != null && g.getGroupType().equals("F")) {
						// 找出家庭中所有人
						QueryBuilder<CgRel> cgqb = VelvivoApp.getInstance()
								.getDaoSession().getCgRelDao().queryBuilder();
						cgqb.where(CgRelDao.Properties.GroupsId.eq(g.getId()));
						List<CgRel> rels = cgqb.list();
						for (CgRel r : rels) {
							Contacts c = ContactsCache.get(r
									.getContactsId());
							if (c != null) {
								// Keyed by phone number, so a contact in two family groups is
								// stored once and the lookup below matches by number, not by
								// identity.
								alreadyInmyFamilyContacts.put(
										c.getPhoneNumber(), c);
							}
						}
					}
				}
			}
			for (Contacts c : localContacts) {
				if (alreadyInmyFamilyContacts.get(c.getPhoneNumber()) == null) {
					MiniContacts mc = new MiniContacts();
					mc.setName(c.getUserName());
					// The display shows a fixed label instead of the number; the number goes into
					// tempName for convertResultToString.
					mc.setDisplay(c.getUserName() + "\t" + "星苗圃联系人");
					mc.setTempName(c.getPhoneNumber());
					mc.setType(2);
					mc.setPhone(c.getPhoneNumber());
					allContacts.add(mc);
				}
			}
		}
	}
	@Override
	public int getCount() {
		return datas.size();
	}

	@Override
	public Object getItem(int position) {
		return datas.get(position);
	}

	@Override
	public long getItemId(int position) {
		return position;
	}

	@Override
	public View getView(int position, View convertView, ViewGroup parent) {
		ViewHolder holder;
		MiniContacts c = datas.get(position);
		// Rows are recycled: a new row caches its TextView in a ViewHolder tag, so reused rows
		// skip findViewById.
		if (convertView == null) {
			convertView = inflater.inflate(R.layout.auto_complete_text_item,
					null);
			holder = new ViewHolder();
			holder.name = (TextView) convertView.findViewById(R.id.name);
			convertView.setTag(holder);
		} else {
			holder = (ViewHolder) convertView.getTag();
		}
		holder.name.setText(c.getDisplay());
		return convertView;
	}

	@Override
	public Filter getFilter() {
		if (filter == null) {
			filter = new MyFilter();
		}
		return filter;
	}

	class MyFilter extends Filter {

		public MyFilter() {
		}

		/**
		 * Runs on the Filter's worker thread and returns a new list on every call; empty or null
		 * input yields an empty list.
		 */
		@Override
		protected FilterResults performFiltering(CharSequence constraint) {
			List<MiniContacts> newValues = new ArrayList<MiniContacts>();
			FilterResults result = new FilterResults();
			if (constraint != null && constraint.length() != 0) {
				String input = constraint.toString();
				if (numberPattern.matcher(input).matches()) {
					// Input "138" matches numbers beginning with 138, while "38" matches any
					// number containing 38.
					if (input.startsWith("1")) {// 只根据手机号查询
						for (int i = 0; i < allContacts.size(); i++) {
							if (allContacts.get(i).getPhone() != null
									&& allContacts.get(i).getPhone()
											.startsWith(input)) {
								allContacts.get(i).setDisplay(
										highLightKey(
												allContacts.get(i).getDisplay(),
												input));
								newValues.add(allContacts.get(i));
							}
						}
					} else {
						for (int i = 0; i < allContacts.size(); i++) {
							if (allContacts.get(i).getPhone() != null
									&& allContacts.get(i).getPhone()
											.contains(input)) {
								allContacts.get(i).setDisplay(
										highLightKey(
												allContacts.get(i).getDisplay(),
												input));
								newValues.add(allContacts.get(i));
							}
						}
					}
				} else {// 根据名字查询
					// Non-digit input searches names by substring, for example "Li" matches any
					// name containing "Li".
					for (int i = 0; i < allContacts.size(); i++) {
						if (allContacts.get(i).getName().contains(input)) {
							allContacts.get(i).setDisplay(
									highLightKey(allContacts.get(i)
											.getDisplay(), input));
							newValues.add(allContacts.get(i));
						}
					}
				}
				result.count = newValues.size();
				result.values = newValues;
			} else {
				result.count = newValues.size();
				result.values = newValues;
			}
			return result;
		}

		/**
		 * Runs on the UI thread and replaces datas with the list that performFiltering built.
		 */
		@SuppressWarnings("unchecked")
		@Override
		protected void publishResults(CharSequence constraint,
				FilterResults results) {
			datas = (List<MiniContacts>) results.values;
			if (results.count == 0) {
				notifyDataSetChanged();
			} else {
				notifyDataSetInvalidated();
			}
		}

		@Override
		public CharSequence convertResultToString(Object resultValue) {
			MiniContacts m = (MiniContacts) resultValue;
			// Type 1 items keep their number in phone and type 2 items in tempName, so phone ends
			// up with a number either way.
			if(m.getType() == 1){
				phone = m.getPhone();
			}else{
				phone = m.getTempName();
			}
			return resultValue == null ? "" : ((MiniContacts) resultValue).getName();
		}

		/**
		 * Rebuilds the text from src.toString(), which drops earlier spans, so only the current
		 * key is colored.
		 */
		private CharSequence highLightKey(CharSequence src, String key) {
			SpannableString ss = new SpannableString(src.toString());
			ForegroundColorSpan span = new ForegroundColorSpan(
					context.getResources().getColor(R.color.green_text));
			// 按字面匹配输入内容
			Pattern p = Pattern.compile(Pattern.quote(key));
			Matcher m = p.matcher(src);
			while (m.find()) {
				m.group();
				int b = m.start();
				int end = b + key.length();
				ss.setSpan(span, b, end, Spannable.SPAN_EXCLUSIVE_EXCLUSIVE);
			}
			return ss;
		}

	}

	/**
	 * Holds the row's TextView so getView can reuse it without another lookup.
	 */
	class ViewHolder {
		TextView name;
	}

}

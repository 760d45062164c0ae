/*
 * Records one played video at the front of a JSON-array string stored under "play_list" in the
 * "history" preferences. The array is built by string concatenation. If the video's id is already
 * listed, nothing is written and the old entry stays where it is. After prepending, the list is
 * cut to its first ten entries by counting closing braces.
 */
package com.brivolio.android.blade;

import android.content.Context;
import android.content.SharedPreferences;

public class AddPlayHistory implements Runnable {
	private SharedPreferences history;
	private int vid;
	private int sid;
	private String name;
	private String seasonName;
	private String addr;

    private String addrHigh;
    private String addrSuper;
	public AddPlayHistory(Context context, int vid, int sid, String name,
			String seasonName, String addr, String addrHigh, String addrSuper) {
		this.history = context.getSharedPreferences("history", Context.MODE_PRIVATE);
		this.vid = vid;
		this.sid = sid;
		this.name = name;
		this.seasonName = seasonName;
		this.addr = addr;
        this.addrHigh = addrHigh;
        this.addrSuper = addrSuper;
	}

	@Override
	public void run() {
        // Braces are removed because the trimming loop below treats each "}" as the end of an
        // entry; backslashes and quotes are escaped so the stored list stays valid JSON.
        name = name.replace("}", "").replace("\\", "\\\\").replace("\"", "\\\"");
        seasonName = seasonName.replace("}", "").replace("\\", "\\\\").replace("\"", "\\\"");
		String history_list = "";

		String newItem = "{\"id\":" + vid + ",\"name\":\"" + name
				+ "\",\"video_addr\":\"" + addr + "\",\"sid\":" + sid
				+ ",\"season_name\":\"" + seasonName + "\",\"video_addr_high\":\""+addrHigh+"\",\"video_addr_super\":\""+addrSuper+"\"}";

		history_list = history.getString("play_list", "");
		if (!"".equals(history_list.trim())) {
			// The colon and trailing comma keep ids apart: for vid 5 the key "id":5, does not
			// match an entry holding "id":15,.
			if (history_list.indexOf("\"id\":" + vid + ",") == -1) {
				// The substring drops the stored array's outer brackets so the old entries follow
				// the new one.
				newItem += ","
						+ history_list.substring(1,
								history_list.length() - 1);
			} else {
				history = null;
				return;
			}
		}
		// 最多保留10条记录
		int temp_index = 0;
		int index = 0;
		int count = 0;
		// With 12 entries, count reaches 10 at the tenth "}" and the last two entries are cut;
		// with 4 entries the search breaks early and nothing is cut.
		do {
			temp_index = newItem.indexOf("}", index);
			if (temp_index == -1) {
				break;
			}
			index = temp_index + 1;
		} while (++count != 10);
		if (count == 10) {
			newItem = newItem.substring(0, temp_index + 1);
		}
		newItem = "[" + newItem + "]";
		SharedPreferences.Editor editor = history.edit();
		editor.putString("play_list", newItem);
		editor.commit();
		history = null;
	}

}

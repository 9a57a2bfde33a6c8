package com.welrora.ukagakaforandroid;

import android.app.AlertDialog;
import android.app.Dialog;
import android.app.DialogFragment;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Bundle;

import java.util.ArrayList;
import java.util.HashMap;
import java.util.Iterator;
import java.util.List;
import java.util.Map;
import java.util.TreeMap;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * Dress-up: lists the bind groups of the current shell's descript.txt
 * (sakura.bindgroupN.name,category,part / .default,1; kero., charN. likewise) for the characters
 * whose view is given (views[n] shows scope n, null entries are skipped). Checking a part shows it
 * on the character and tells the ghost (OnDressupChanged). The choices are kept per shell while the
 * app runs.
 */
public class DressDialog extends DialogFragment implements DialogInterface.OnMultiChoiceClickListener {

	private static final Pattern BIND_NAME = Pattern.compile("^(sakura|kero|char(\\d+))\\.bindgroup(\\d+)\\.name$");
	// シェルのフォルダ + スコープ + "category,part" -> Boolean
	static final Map states = new HashMap();

	Context context = null;
	Ghost ghost = null;
	ShellView[] views = null;
	List scopes = new ArrayList();
	List categories = new ArrayList();
	List parts = new ArrayList();
	boolean[] checked = null;

	public static DressDialog create(Context context, Ghost ghost, ShellView... views) {
		DressDialog dialog = new DressDialog();
		dialog.context = context;
		dialog.ghost = ghost;
		dialog.views = views;
		return dialog;
	}

	@Override
	public Dialog onCreateDialog(Bundle savedInstanceState) {
		if (ghost == null) {
			// Recreated by the system, the dialog has no ghost or views, so it closes.
			setShowsDialog(false);
			dismiss();
			return null;
		}
		Map descript = new TreeMap();
		try {
			descript.putAll(new DescriptParser(ghost.getCurrentShellDir() + "descript.txt").parse());
		} catch (Exception e) {
			// descript.txtが無いシェルには着せ替えが無い.
		}
		List labels = new ArrayList();
		List marks = new ArrayList();
		for (Iterator it = descript.keySet().iterator(); it.hasNext();) {
			String key = (String) it.next();
			Matcher m = BIND_NAME.matcher(key);
			if (!m.find()) {
				continue;
			}
			int scope = m.group(1).equals("sakura") ? 0 : (m.group(1).equals("kero") ? 1 : Integer.parseInt(m.group(2)));
			String[] value = ((String) descript.get(key)).split(",");
			if (value.length < 2 || scope >= views.length || views[scope] == null) {
				continue;
			}
			Boolean state = (Boolean) states.get(stateKey(scope, value[0], value[1]));
			if (state == null) {
				String def = (String) descript.get(key.substring(0, key.length() - "name".length()) + "default");
				state = Boolean.valueOf(def != null && def.trim().equals("1"));
			}
			scopes.add(Integer.valueOf(scope));
			categories.add(value[0]);
			parts.add(value[1]);
			labels.add(value[0] + " / " + value[1]);
			marks.add(state);
		}
		AlertDialog.Builder builder = new AlertDialog.Builder(context);
		builder.setTitle(R.string.dress_title);
		if (labels.size() == 0) {
			builder.setMessage(R.string.dress_none_message);
		} else {
			checked = new boolean[marks.size()];
			for (int i = 0; i < checked.length; i++) {
				checked[i] = ((Boolean) marks.get(i)).booleanValue();
			}
			builder.setMultiChoiceItems((String[]) labels.toArray(new String[0]), checked, this);
		}
		builder.setPositiveButton(R.string.close_btn_text, null);
		return builder.create();
	}

	@Override
	public void onClick(DialogInterface dialog, int which, boolean isChecked) {
		int scope = ((Integer) scopes.get(which)).intValue();
		String category = (String) categories.get(which);
		String part = (String) parts.get(which);
		states.put(stateKey(scope, category, part), Boolean.valueOf(isChecked));
		ShellView view = views[scope];
		view.setOptionByName(category, part, isChecked);
		// "-1"を挟んで同じサーフェスを出し直すと、変えた部品が反映される.
		String shown = view.surfaceId;
		view.setSurface("-1");
		view.setSurface(shown);
		ScriptPlayer.getInstance(context).sendEvent("OnDressupChanged",
				new String[] { String.valueOf(scope), part, isChecked ? "1" : "0", category });
	}

	private String stateKey(int scope, String category, String part) {
		return ghost.getCurrentShellDir() + "\u0001" + scope + "\u0001" + category + "," + part;
	}
}

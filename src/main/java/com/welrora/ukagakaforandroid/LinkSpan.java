/*
 * Clickable range in a balloon that, when tapped, turns its link key into an event for
 * ScriptPlayer. It draws in dark blue with an underline.
 */
package com.welrora.ukagakaforandroid;

import android.graphics.Color;
import android.text.TextPaint;
import android.text.style.ClickableSpan;
import android.view.View;

import java.util.ArrayList;
import java.util.Arrays;

class LinkSpan extends ClickableSpan {

	final BalloonView balloon;
	private final BalloonLinkEntry link;

	LinkSpan(BalloonView balloonView, BalloonLinkEntry linkEntry) {
		balloon = balloonView;
		link = linkEntry;
	}

	public void onClick(View view) {
		boolean flag = false;
		ScriptPlayer player = ScriptPlayer.getInstance(balloon.context);
		// The key is text,id,args: params[0] is the link text, params[1] is the id, and plist
		// keeps only the args.
		String[] params = this.link.key.split(",");
		ArrayList<String> plist = new ArrayList<String>(Arrays.asList(params));
		plist.remove(0);
		if (!plist.isEmpty())
			plist.remove(0);
		if (params.length > 1) {
			// An id starting with On is sent as an event name with the args. Example: the key
			// "Yes,OnFoo,a,b" sends OnFoo with a and b.
			if (params[1].startsWith("On")) {
				player.reset();
				flag = player.sendEvent(params[1], plist.toArray(new String[0]));
				if (!flag) {
					if (params[1].equals("OnChoiceSelectEx")) {
						// The retry is sent as OnChoiceSelect with the first arg moved to third
						// place: [a,b,c] becomes [a,b,a,c] and then [b,a,c].
						plist.add(2, plist.get(0));
						plist.remove(0);
						flag = player.sendEvent("OnChoiceSelect", plist.toArray(new String[0]));
					}
				}
			} else if (params.length == 2) {
				// A lone id goes to OnAnchorSelect. An id with args instead sends the whole split
				// key, link text first, to OnAnchorSelectEx.
				player.reset();
				flag = player.sendEvent("OnAnchorSelect", new String[] { params[1] });
			} else if (params.length >= 3) {
				player.reset();
				flag = player.sendEvent("OnAnchorSelectEx", params);
			}
		}
		// Any path that sent nothing, or got false from sendEvent, ends with finishPending.
		if (!flag)
			player.finishPending();
	}

	public void updateDrawState(TextPaint paint) {
		paint.setColor(Color.rgb(0, 0, 200));
		paint.setUnderlineText(true);
	}
}

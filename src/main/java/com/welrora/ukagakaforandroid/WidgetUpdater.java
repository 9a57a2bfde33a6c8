/*
 * Rebuilds the widget on each tick unless the service is destroyed: the last three lines of
 * balloons 0, 1 and 2 fill text views 03, 02 and 01, the composed shell image is redrawn when a
 * shell's surface id differs from its shellNames entry or the scale setting changes, and the views
 * go to all widget ids of widgetName through a partial update.
 */
package com.welrora.ukagakaforandroid;

import android.graphics.Bitmap;
import android.view.View;
import android.widget.RemoteViews;

class WidgetUpdater implements Runnable {
	final WidgetUpdateTimer timer;

	WidgetUpdater(WidgetUpdateTimer timer) {
		this.timer = timer;
	}

	@Override
	public void run() {
		if (!timer.service.destroyed) {
			// A fresh RemoteViews each time means only the actions set below are sent; the partial
			// update leaves everything else as it was.
			timer.service.widgetViews = new RemoteViews(timer.service.getPackageName(), R.layout.main_widget);
			String text = "";
			String des = "";
			String[] arr = null;


			// 1つ目のテキストを処理
			text = timer.service.balloons[0].getText();
			// Text equal to -1 or empty counts as no text.
			if (!text.equalsIgnoreCase("-1") && text.length() >= 1) {
				arr = text.split("\n");
				des = "";
				// Start three lines from the end; the i >= 0 guard drops negative indexes, e.g. 5
				// lines give indexes 2 to 4 and 2 lines give 0 and 1, each followed by a newline.
				int mzc = arr.length - 3;
				for (int i = mzc; i < arr.length; i++) {
					if (i >= 0) {
						des += arr[i] + "\n";
					}
				}
				timer.service.widgetViews.setViewVisibility(R.id.widget_text03, View.VISIBLE);
				timer.service.widgetViews.setTextViewText(R.id.widget_text03, des);
			}
			else {
				// Unlike the other two views, this one stays visible with a lone newline when
				// there is no text.
				timer.service.widgetViews.setViewVisibility(R.id.widget_text03, View.VISIBLE);
				timer.service.widgetViews.setTextViewText(R.id.widget_text03, "\n");
			}

			// 2つ目のテキストを処理
			text = timer.service.balloons[1].getText();
			if (!text.equalsIgnoreCase("-1") && text.length() >= 1) {
				arr = text.split("\n");
				des = "";
				int mzc = arr.length - 3;
				for (int i = mzc; i < arr.length; i++) {
					if (i >= 0) {
						des += arr[i] + "\n";
					}
				}
				timer.service.widgetViews.setViewVisibility(R.id.widget_text02, View.VISIBLE);
				timer.service.widgetViews.setTextViewText(R.id.widget_text02, des);
			}
			else {
				timer.service.widgetViews.setViewVisibility(R.id.widget_text02, View.GONE);
			}

			// 3つ目のテキストを処理
			text = timer.service.balloons[2].getText();
			if (!text.equalsIgnoreCase("-1") && text.length() >= 1) {
				arr = text.split("\n");
				des = "";
				int mzc = arr.length - 3;
				for (int i = mzc; i < arr.length; i++) {
					if (i >= 0) {
						des += arr[i] + "\n";
					}
				}
				timer.service.widgetViews.setViewVisibility(R.id.widget_text01, View.VISIBLE);
				timer.service.widgetViews.setTextViewText(R.id.widget_text01, des);
			}
			else {
				timer.service.widgetViews.setViewVisibility(R.id.widget_text01, View.GONE);
			}


			// 以下、キャラクターの表示とか設定やら
			int newScale = (int)PrefUtil.getLong2(timer.service.getApplicationContext(), "widget_shellscale");
			Bitmap bmp = null;
			// シェル名が変化したら、画像を作り直す
			// また、サイズの設定が変化した場合もサイズの再適用を行う
			if ( (timer.service.shells[0].surfaceId != null && !timer.service.shells[0].surfaceId.equalsIgnoreCase(timer.service.shellNames[0]))
					|| (timer.service.shells[1].surfaceId != null && !timer.service.shells[1].surfaceId.equalsIgnoreCase(timer.service.shellNames[1]))
					|| (timer.service.shells[2].surfaceId != null && !timer.service.shells[2].surfaceId.equalsIgnoreCase(timer.service.shellNames[2])) ) {
				timer.service.widgetViews.setViewVisibility(R.id.widget_shell01, View.VISIBLE);
				bmp = timer.service.composeShells(timer.service.shells);

				if (bmp != null) {
					timer.service.widgetViews.setImageViewBitmap(R.id.widget_shell01, bmp);
				}
			}
			else if (newScale > 0 && timer.service.shellScale != newScale) {
				timer.service.widgetViews.setViewVisibility(R.id.widget_shell01, View.VISIBLE);
				bmp = timer.service.composeShells(timer.service.shells);
				if (bmp != null) {
					timer.service.widgetViews.setImageViewBitmap(R.id.widget_shell01, bmp);
				}

				timer.service.shellScale = newScale;
			}

			// ウィジェットを更新
			timer.service.widgetManager.partiallyUpdateAppWidget(timer.service.widgetManager.getAppWidgetIds(timer.service.widgetName), timer.service.widgetViews);
		}
	}

}

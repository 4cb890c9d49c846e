/*
 * Shows a running, timestamped log in a TextView inside a ScrollView and scrolls to the newest
 * entry. The constructor calls init, which keeps both views only when neither is null and then
 * clears the text. Every later call checks the stored views and logs a warning through AutoLog
 * instead of throwing.
 */
package com.fentanex.rt.util;

import android.widget.ScrollView;
import android.widget.TextView;

import java.text.SimpleDateFormat;
import java.util.Date;

public class LogConsole {

	ScrollView scrollView;
	TextView textView;

	public LogConsole(ScrollView sv,TextView tv) {
		init(sv,tv);
	}

	public void init(ScrollView sv,TextView tv){
		if (sv != null&&tv != null) {
			scrollView = sv;
			textView = tv;
			clearLog();
		} else {
			AutoLog.w("view is null");
		}
	}

	public void clearLog() {

		if (textView != null) {
			textView.setText("");
		} else {
			AutoLog.w("view is null");
		}
	}

	public void addToLog(String msg) {

		if (scrollView != null && textView != null) {
			CharSequence originText = textView.getText();
			if (originText == null)
			{
				originText = "";
			}

			int lengthLimit = 5000;

			// Trimming runs only at or above 5000 characters, so the text can briefly grow past
			// that length before the next append.
			if (originText.length() >= lengthLimit) {
				// drop the oldest lines, cutting at the first line break after position 100
				int index = 100;
				CharSequence subText = originText.subSequence(index,index+1);
				// The scan stops at the first newline at or after position 100, or at the last
				// character. Example: with 5000 characters and the first newline at 140,
				// characters 140 through 4999 are kept.
				while (!subText.equals("\n") && index < originText.length() - 1) {
					index++;
					subText = originText.subSequence(index, index+1);
				}
				originText = originText.subSequence(index, originText.length());
			}

			SimpleDateFormat formatter = new SimpleDateFormat ("a  hh:mm:ss");
			Date curDate = new Date(System.currentTimeMillis());
			String str = formatter.format(curDate);
			// Each entry begins with "\n", so the console always starts with an empty first line.
			textView.setText(originText + "\n<" + str + "> " + msg);
			// Posting delays the scroll until the queued UI work after setText has run, so it
			// reaches the newly added bottom line.
			scrollView.post(new Runnable() {
				@Override
				public void run() {
					scrollView.fullScroll(ScrollView.FOCUS_DOWN);
				}
			});
		} else {
			AutoLog.w("view is null");
		}
	}

}

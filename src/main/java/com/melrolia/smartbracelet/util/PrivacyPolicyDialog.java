/*
 * Shows the privacy policy in two steps: a non-cancelable guide dialog whose button opens a
 * confirm dialog, whose own button is enabled only after the policy text has been scrolled to the
 * bottom. The inner dialog classes store their Dialog in the outer fields, and the outer class
 * serves as the shared click and scroll listener, telling the buttons apart by view id. Confirming
 * saves the "privacy_policy_confirmed" preference as true.
 */
package com.melrolia.smartbracelet.util;

import android.app.Dialog;
import android.content.Context;
import android.graphics.Color;
import android.graphics.drawable.ColorDrawable;
import android.view.View;
import android.view.View.OnClickListener;
import android.widget.Button;
import android.widget.ScrollView;
import android.widget.TextView;

import com.melrolia.smartbracelet.view.PolicyContentScrollView;
import com.melrolia.smartbracelet.view.PolicyContentScrollView.ScrollViewListener;
import com.jallania.WMe2.R;

public class PrivacyPolicyDialog implements OnClickListener, ScrollViewListener {

	private Context context;
	private Dialog policyConfirmDialog;
	private Dialog policyGuideDialog;

	public PrivacyPolicyDialog(Context context) {
		this.context = context;
	}

	/**
	 * Only the guide dialog is built here; the confirm dialog is created when the guide's button
	 * is pressed.
	 */
	public void startPrivacyPolicy() {
		new PrivacyPolicyGuideDialog(context).startPrivacyPolicyGuideDialog();
	}

	public class PrivacyPolicyGuideDialog {
		public PrivacyPolicyGuideDialog(Context context) {
			policyGuideDialog = new Dialog(context,
					android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		}

		public Dialog startPrivacyPolicyGuideDialog() {
			policyGuideDialog
					.setContentView(R.layout.dialog_policy_guide);
			policyGuideDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			policyGuideDialog.setCancelable(false);
			TextView contentTextView = (TextView) policyGuideDialog
					.findViewById(R.id.dialog_text_policy_guide_content);
			Button okButton = (Button) policyGuideDialog
					.findViewById(R.id.dialog_button_policy_guide_goto);

			String appName = context.getResources().getString(
					R.string.app_name);

			// The app name fills both placeholders of the guide text.
			contentTextView.setText(context.getResources().getString(
					R.string.policy_guide_content, appName, appName));

			okButton.setOnClickListener(PrivacyPolicyDialog.this);
			if (!policyGuideDialog.isShowing()) {
				policyGuideDialog.show();
			}
			return policyGuideDialog;
		}
	}

	public class PrivacyPolicyConfirmDialog {
		public PrivacyPolicyConfirmDialog(Context context) {
			policyConfirmDialog = new Dialog(context,
					android.R.style.Theme_Holo_Light_Dialog_NoActionBar);
		}

		public Dialog startPrivacyPolicyConfirmDialog() {
			policyConfirmDialog
					.setContentView(R.layout.dialog_policy_confirm);
			policyConfirmDialog.getWindow().setBackgroundDrawable(
					new ColorDrawable(Color.TRANSPARENT));
			policyConfirmDialog.setCancelable(false);
			Button okButton = (Button) policyConfirmDialog
					.findViewById(R.id.dialog_button_policy_confirm);
			TextView titleTextView = (TextView) policyConfirmDialog
					.findViewById(R.id.dialog_text_policy_confirm_title);
			TextView contentTextView = (TextView) policyConfirmDialog
					.findViewById(R.id.dialog_text_policy_confirm_content);
			PolicyContentScrollView scrollView = (PolicyContentScrollView) policyConfirmDialog.findViewById(R.id.dialog_scroll_policy_confirm_content);

			String appName = context.getResources().getString(
					R.string.app_name);

			titleTextView.setText(context.getResources().getString(
					R.string.policy_confirm_title, appName));
			contentTextView.setText(context.getResources().getString(
					R.string.policy_confirm_content, appName));
			// Starts disabled; onScrollChanged enables it once the text reaches the bottom.
			okButton.setEnabled(false);
			scrollView.setScrollViewListener(PrivacyPolicyDialog.this);
			okButton.setOnClickListener(PrivacyPolicyDialog.this);
			if (!policyConfirmDialog.isShowing()) {
				policyConfirmDialog.show();
			}
			return policyConfirmDialog;
		}
	}

	/**
	 * At the bottom when the last child's bottom plus bottom padding equals visible height plus
	 * scroll offset; a child ending at 1200 with no padding in a 400-high view matches at scrollY
	 * 800.
	 */
	private boolean isPolicyScrolledToBottom(ScrollView scrollView) {
		int currentItemBottom = scrollView.getChildAt(scrollView.getChildCount() - 1).getBottom() 
				+ scrollView.getPaddingBottom(); 
		int scrollerBottom = scrollView.getHeight() + scrollView.getScrollY();
		if (currentItemBottom == scrollerBottom) {
			return true;
		} else {
			return false;
		}
	}

	@Override
	public void onScrollChanged(PolicyContentScrollView scrollView, int x, int y,
			int oldx, int oldy) {
		// Enabling is one-way; scrolling back up leaves the button enabled.
		boolean isScrolledToBottom = isPolicyScrolledToBottom(scrollView);
		if (isScrolledToBottom) {

			Button okButton = (Button) policyConfirmDialog
					.findViewById(R.id.dialog_button_policy_confirm);
			okButton.setEnabled(true);
		}
	}

	@Override
	public void onClick(View v) {
		switch (v.getId()) {
		case R.id.dialog_button_policy_confirm:
			// Records acceptance before closing the confirm dialog.
			Utility.setSharedPreferenceValue(context, "privacy_policy_confirmed", true);
			policyConfirmDialog.dismiss();
			break;
		case R.id.dialog_button_policy_guide_goto:
			// The confirm dialog is shown before the guide is dismissed, and the returned Dialog
			// replaces the field the constructor already set.
			policyConfirmDialog = new PrivacyPolicyConfirmDialog(
					context).startPrivacyPolicyConfirmDialog();
			policyGuideDialog.dismiss();		
			break;
		default:
			break;
		}
	}
}

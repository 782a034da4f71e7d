package cn.fenvolin.rpg.anheijianxia.activity;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.view.View;

import cn.fenvolin.rpg.anheijianxia.ShusanApplication;

/**
 * The game's dialog. It holds flagH while it has window focus, so the start screen's watchdog
 * does not end the app while the dialog covers the game screen. Built with {@link AlertBuilder}.
 */
public class GameDialog extends AlertDialog {

	protected GameDialog(Context context) {
		super(context);
	}

	@Override
	public void onWindowFocusChanged(boolean hasFocus) {
		super.onWindowFocusChanged(hasFocus);
		ShusanApplication.setLastActiveTime(System.currentTimeMillis());
		ShusanApplication.getInstance().flagH = hasFocus;
	}

	/** Collects title, message, content view and buttons, then creates the dialog. */
	public static class AlertBuilder {
		private final Context context;
		private String title;
		private String message;
		private View view;
		private CharSequence closeText;
		private DialogInterface.OnClickListener closeListener;
		private CharSequence positiveText;
		private DialogInterface.OnClickListener positiveListener;

		public AlertBuilder(Context context) {
			this.context = context;
		}

		public AlertBuilder setTitle(String title) {
			this.title = title;
			return this;
		}

		public AlertBuilder setMessage(String message) {
			this.message = message;
			return this;
		}

		public AlertBuilder setView(View view) {
			this.view = view;
			return this;
		}

		/** The closing button, labelled with the string resource textId. */
		public AlertBuilder setButton(int textId, DialogInterface.OnClickListener listener) {
			this.closeText = context.getString(textId);
			this.closeListener = listener;
			return this;
		}

		public AlertBuilder setPositiveButton(String text, DialogInterface.OnClickListener listener) {
			this.positiveText = text;
			this.positiveListener = listener;
			return this;
		}

		public GameDialog create() {
			GameDialog dialog = new GameDialog(context);
			if (title != null) {
				dialog.setTitle(title);
			}
			if (message != null) {
				dialog.setMessage(message);
			}
			if (view != null) {
				dialog.setView(view);
			}
			if (positiveText != null) {
				dialog.setButton(BUTTON_POSITIVE, positiveText, positiveListener);
			}
			if (closeText != null) {
				dialog.setButton(BUTTON_NEGATIVE, closeText, closeListener);
			}
			return dialog;
		}
	}
}

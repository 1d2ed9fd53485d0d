/*
 * Shows a chain of list dialogs for browsing folders, starting at the external storage root, and
 * reports the choice to a listener. launch opens the first dialog. Tapping a folder or ".." builds
 * a new dialog for that folder, and tapping a file passes its absolute path to onChosenDir.
 * Cancelling calls onCancel. setType has to be called before launch to change what is listed; the
 * default type 0 lists files, and onlyPackages keeps only names ending in ".zip".
 */
package com.belnozo.systemupdate;

import android.app.AlertDialog;
import android.content.Context;
import android.content.DialogInterface;
import android.os.Environment;

import com.belnozo.utils.LogUtils;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;

/**
 * FilePicker shows a dialog that walks the folders, starting at the external storage,
 * and hands the chosen file to its listener.
 */
public class FilePicker {

	private static String SUB_TAG = "FilePicker";

	public interface SimpleFileDialogListener {
		void onChosenDir(String chosenDir);
		void onCancel();
	}

	private final Context mCtx;
	private final SimpleFileDialogListener mListener;
	/**
	 * Any value other than 0 lists folders only, so no file can be chosen.
	 */
	private int mType = 0;					/// 0: pick a file
	private boolean mOnlyPackages = false;	/// list only update packages (.zip) beside the folders

	public FilePicker(Context ctx, SimpleFileDialogListener listener) {
		mCtx = ctx;
		mListener = listener;
	}

	public void setType(int type, boolean onlyPackages) {
		mType = type;
		mOnlyPackages = onlyPackages;
	}

	public void launch() {
		showDir(Environment.getExternalStorageDirectory());
	}

	private void showDir(File dir) {
		LogUtils.debugLog(SUB_TAG, "showDir(" + dir + ")");

		// ".." first, then the sub-folders, then the files, each group sorted by name
		final ArrayList<File> entries = new ArrayList<File>();
		ArrayList<String> names = new ArrayList<String>();
		// The root has no parent, so ".." is left out there; elsewhere it maps to the parent File,
		// and tapping it simply calls showDir again.
		if (dir.getParentFile() != null) {
			entries.add(dir.getParentFile());
			names.add("..");
		}
		// listFiles gives null when the folder can't be read; the dialog then offers only "..".
		File[] files = dir.listFiles();
		if (files != null) {
			// File sorts by path name, and both passes keep that order, which puts every folder
			// ahead of every file.
			Arrays.sort(files);
			for (File f : files) {
				if (f.isDirectory()) {
					entries.add(f);
					names.add(f.getName() + "/");
				}
			}
			for (File f : files) {
				// endsWith is case-sensitive, so with onlyPackages a name such as "UPDATE.ZIP" is
				// not listed.
				if (mType == 0 && f.isFile() && (!mOnlyPackages || f.getName().endsWith(".zip"))) {
					entries.add(f);
					names.add(f.getName());
				}
			}
		}

		new AlertDialog.Builder(mCtx)
		.setTitle(dir.getAbsolutePath())
		.setItems(names.toArray(new String[0]), new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// entries and names are filled in step, so the tapped index picks the File behind
				// that label.
				File chosen = entries.get(which);
				if (chosen.isDirectory()) {
					showDir(chosen);
				} else {
					mListener.onChosenDir(chosen.getAbsolutePath());
				}
			}
		})
		.setNegativeButton(R.string.system_update_dialog_btn_cancel, new DialogInterface.OnClickListener() {
			public void onClick(DialogInterface dialog, int which) {
				// The Cancel button comes here; cancelling the dialog some other way goes to the
				// OnCancelListener below, and both report onCancel.
				mListener.onCancel();
			}
		})
		.setOnCancelListener(new DialogInterface.OnCancelListener() {
			public void onCancel(DialogInterface dialog) {
				mListener.onCancel();
			}
		})
		.show();
	}
}

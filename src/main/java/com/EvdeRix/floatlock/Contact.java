/*
 * Builds a support email with device and app details attached as a text file. buildContactEmail
 * first calls writeInfoFile, which writes info.txt into a FloatLock/log folder on external
 * storage. It then calls addFileToUri, which attaches that file only if it exists. Finally it
 * opens a chooser for a send-multiple intent addressed to the app's email resource. Because of
 * that order, a failed write still opens the email, just without an attachment.
 */
package com.EvdeRix.floatlock;

import android.app.Activity;
import android.content.Context;
import android.content.Intent;
import android.net.Uri;
import android.os.Build;
import android.os.Environment;
import android.util.Log;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.util.ArrayList;
import java.util.Calendar;

class Contact {

    private static final String TAG = Contact.class.getName();

    private static final String BASE_FOLDER_NAME = "/FloatLock";
    private static final String REPORT_INFO_FILE_NAME = "info.txt";
    private static final String LOG_FOLDER_NAME = "/log";

    static void buildContactEmail(Activity context) {
        // The boolean result is ignored: if the write fails, the exists check in addFileToUri
        // leaves the attachment out.
        writeInfoFile(context);

        Intent emailIntent = new Intent(Intent.ACTION_SEND_MULTIPLE);
        emailIntent.setType("text/plain");

        String version = Toolkit.getAppVersion(context);

        emailIntent.putExtra(Intent.EXTRA_EMAIL, new String[]{context.getString(R.string.email)});
        // For example, the subject reads as the app name followed by the version in parentheses.
        emailIntent.putExtra(Intent.EXTRA_SUBJECT, context.getString(R.string.app_name)+" ("+version+")");

        File root = Environment.getExternalStorageDirectory();
        // Built the same way as the folder in writeInfoFile, so both must keep the same path
        // parts.
        File logFolderPath = new File(root.getAbsolutePath() + BASE_FOLDER_NAME + LOG_FOLDER_NAME);

        ArrayList<Uri> uris = new ArrayList<>();

        addFileToUri(logFolderPath, REPORT_INFO_FILE_NAME, uris);

        String title = context.getString(R.string.string_contact);

        // The list can be empty, in which case the email carries no attachment.
        emailIntent.putParcelableArrayListExtra(Intent.EXTRA_STREAM, uris);
        context.startActivity(Intent.createChooser(emailIntent,title));
    }

    @SuppressWarnings("ResultOfMethodCallIgnored")
    private static boolean writeInfoFile(Context context) {
        boolean success;
        try {
            String data = "";

            data = data+"Android version: "+Build.VERSION.SDK_INT+"\n";
            data = data+"Device: "+Build.MODEL+"\n";
            data = data+"App Version: "+Toolkit.getAppVersion(context)+"\n";
            data = data+"Code Version: "+Toolkit.getCodeVersion(context)+"\n";
            String installer = getInstaller(context);
            // String concatenation writes a null installer name as the text "null".
            data = data+"Installer: "+installer;
            data = data+"\n";
            data = data+"Created on: "+Calendar.getInstance().getTime()+"\n";

            File root = Environment.getExternalStorageDirectory();
            File dir = new File(root.getAbsolutePath() + BASE_FOLDER_NAME + LOG_FOLDER_NAME);
            // The result of mkdirs is ignored, which is why the warning is suppressed; if the
            // folder cannot be made, the FileOutputStream constructor throws and the method
            // returns false.
            dir.mkdirs();
            File file = new File(dir, REPORT_INFO_FILE_NAME);
            // Opening the stream replaces any info file left by an earlier call.
            FileOutputStream fos = new FileOutputStream(file);
            try {
                fos.write(data.getBytes());
            } finally {
                fos.close();
            }
            success = true;
        }
        catch (IOException e) {
            Log.e(TAG, "File write failed: " + e.toString());
            success = false;
        }

        return success;
    }

    private static String getInstaller(Context context) {
        return context.getPackageManager().getInstallerPackageName(context.getPackageName());
    }

    /**
     * Appends a file URI only when the file exists; any exception is logged and swallowed, leaving
     * the list as it was.
     */
    private static void addFileToUri(File path, String filename, ArrayList<Uri> uris) {
        try {
            File file = new File(path, filename);
            if (file.exists()) {
                Uri fileURI = Uri.fromFile(file);
                uris.add(fileURI);
            }
        } catch (Exception ex) {
            Log.e(TAG, "Exception while getting " + filename + " file : " + ex.getMessage());
        }
    }
}

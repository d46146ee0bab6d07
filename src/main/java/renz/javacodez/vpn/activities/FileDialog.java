/*
 * Activity that browses the file system one directory at a time. onCreate wires the views and
 * buttons and shows the start directory. showDirectory fills entries and the list's labels in the
 * same order, and onItemClick maps a tapped position back through entries to either open a
 * directory or pick a file. currentPath and selectedFile hold the state that the static accessors
 * hand out.
 */
package renz.javacodez.vpn.activities;

import android.app.Activity;
import android.app.AlertDialog;
import android.os.Bundle;
import android.os.Environment;
import android.view.View;
import android.widget.AdapterView;
import android.widget.ArrayAdapter;
import android.widget.EditText;
import android.widget.ListView;
import android.widget.TextView;

import dev.scbuild.xvpnlite.R;

import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import unnamed.FileDialogCancelListener;
import unnamed.FileDialogClearListener;
import unnamed.FileDialogOkListener;
import unnamed.FileDialogSaveListener;
import unnamed.NoopDialogClickListener;

/**
 * Picks a file: starts at the "START_PATH" extra (default: external storage), lists the current
 * directory (".." first, then directories, then files), enters a picked directory and selects a
 * picked file. The buttons' listeners return the path as the "RESULT_PATH" extra.
 */
public class FileDialog extends Activity implements AdapterView.OnItemClickListener {

    private TextView pathView;
    private ListView listView;
    private EditText nameField;
    private String currentPath;
    /**
     * The file last tapped in the list. It is null before any tap and after clearInput; typing in
     * the name field does not change it.
     */
    private File selectedFile;
    /**
     * Kept parallel to the list's labels: row i is entries.get(i), including the parent entry at
     * row 0 when there is one.
     */
    private final List<File> entries = new ArrayList<File>();

    /**
     * Forgets the picked file but leaves the name field's text as it is.
     */
    public static void clearInput(FileDialog dialog, View view) {
        dialog.selectedFile = null;
    }

    /**
     * Static accessors that give code outside this class the dialog's private state.
     */
    public static EditText getNameField(FileDialog dialog) {
        return dialog.nameField;
    }

    public static File getSelectedFile(FileDialog dialog) {
        return dialog.selectedFile;
    }

    public static String getCurrentPath(FileDialog dialog) {
        return dialog.currentPath;
    }

    @Override
    protected void onCreate(Bundle savedInstanceState) {
        super.onCreate(savedInstanceState);
        setContentView(R.layout.file_dialog);
        pathView = (TextView) findViewById(R.id.fd_path);
        listView = (ListView) findViewById(R.id.fd_list);
        nameField = (EditText) findViewById(R.id.fd_name);
        findViewById(R.id.fd_ok).setOnClickListener(new FileDialogOkListener(this));
        findViewById(R.id.fd_cancel).setOnClickListener(new FileDialogCancelListener(this));
        findViewById(R.id.fd_save).setOnClickListener(new FileDialogSaveListener(this));
        findViewById(R.id.fd_clear).setOnClickListener(new FileDialogClearListener(this));
        listView.setOnItemClickListener(this);
        if (getIntent().hasExtra("TITLE")) {
            setTitle(getIntent().getStringExtra("TITLE"));
        }
        // A missing extra falls back to external storage. The path is displayed before
        // showDirectory has checked that it can be read.
        currentPath = getIntent().getStringExtra("START_PATH");
        if (currentPath == null) {
            currentPath = Environment.getExternalStorageDirectory().getPath();
        }
        pathView.setText(currentPath);
        showDirectory(new File(currentPath));
    }

    private void showDirectory(File dir) {
        // listFiles returns null for a path that is not a directory or cannot be read.
        File[] files = dir.listFiles();
        if (files == null) {
            new AlertDialog.Builder(this)
                    .setMessage("Can't read folder: " + dir.getPath())
                    .setPositiveButton("OK", new NoopDialogClickListener(this))
                    .show();
            // On failure the previous listing and currentPath stay. At start-up this leaves an
            // empty list with the requested path shown.
            return;
        }
        // Updated only after the listing succeeded.
        currentPath = dir.getPath();
        pathView.setText(currentPath);
        // File sorts by path name, so each pass below keeps the names in sorted order.
        Arrays.sort(files);
        entries.clear();
        List<String> names = new ArrayList<String>();
        // The root directory has no parent, so it gets no ".." row.
        if (dir.getParentFile() != null) {
            entries.add(dir.getParentFile());
            names.add("..");
        }
        for (int pass = 0; pass < 2; pass++) {
            for (int i = 0; i < files.length; i++) {
                // Directories in the first pass, files in the second.
                if (files[i].isDirectory() == (pass == 0)) {
                    entries.add(files[i]);
                    // The trailing slash marks directories in the labels only; entries keeps the
                    // File itself.
                    names.add(pass == 0 ? files[i].getName() + "/" : files[i].getName());
                }
            }
        }
        listView.setAdapter(new ArrayAdapter<String>(this, android.R.layout.simple_list_item_1, names));
    }

    @Override
    public void onItemClick(AdapterView<?> parent, View view, int position, long id) {
        // The position indexes entries directly because entries and the labels were filled in the
        // same order.
        File file = entries.get(position);
        // The ".." entry is a directory, so tapping it goes up one level.
        if (file.isDirectory()) {
            showDirectory(file);
        } else {
            selectedFile = file;
            // Shows the picked file's name in the name field.
            nameField.setText(file.getName());
        }
    }
}

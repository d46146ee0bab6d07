/*
 * Keeps an in-memory list of VpnProfile objects built from the .ovpn files of one directory. load
 * rebuilds the list on construction and after every add, delete or rename, so it matches what the
 * directory held at the last change. Lookups go by the decoded profile name, and a rename encodes
 * the new name back into a file name.
 */
package unnamed;

import java.io.File;
import java.io.FileOutputStream;
import java.io.IOException;
import java.io.OutputStream;
import java.net.URLEncoder;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

/**
 * The `*.ovpn` profiles of one directory (the app's files dir), ordered by name. Every change
 * writes to the directory and reloads.
 */
public class ProfileList {

    private final File dir;
    private final List<VpnProfile> profiles = new ArrayList<VpnProfile>();

    public ProfileList(File dir) {
        this.dir = dir;
        load();
    }

    /**
     * Files are sorted by File's natural order before filtering, so profiles appear in file name
     * order; a directory that cannot be listed leaves the list empty.
     */
    private void load() {
        profiles.clear();
        File[] files = dir.listFiles();
        if (files == null) {
            return;
        }
        Arrays.sort(files);
        for (int i = 0; i < files.length; i++) {
            if (files[i].getName().endsWith(".ovpn")) {
                try {
                    profiles.add(new VpnProfile(files[i]));
                } catch (IOException | IllegalArgumentException e) {
                    // An unreadable file or a bad %-escape in its name: the file is left out.
                }
            }
        }
    }

    public int size() {
        return profiles.size();
    }

    public VpnProfile get(int index) {
        return profiles.get(index);
    }

    /**
     * Returns the first profile whose name equals the argument, or null when none does or the name
     * is null.
     */
    public VpnProfile getProfileByName(String name) {
        for (int i = 0; name != null && i < profiles.size(); i++) {
            if (profiles.get(i).getName().equals(name)) {
                return profiles.get(i);
            }
        }
        return null;
    }

    /**
     * Sorted by the decoded names, which need not follow the order of the encoded file names.
     */
    public String[] getProfileNames() {
        String[] names = new String[profiles.size()];
        for (int i = 0; i < names.length; i++) {
            names[i] = profiles.get(i).getName();
        }
        Arrays.sort(names);
        return names;
    }

    /**
     * Writes the text as UTF-8 to fileName under the directory, replacing any file of that name;
     * the name is used as given, not encoded. A write failure is rethrown unchecked and skips the
     * reload.
     */
    public void addProfile(String fileName, String text) {
        try {
            OutputStream out = new FileOutputStream(new File(dir, fileName));
            try {
                out.write(text.getBytes("UTF-8"));
            } finally {
                out.close();
            }
        } catch (IOException e) {
            throw new RuntimeException(e.getMessage(), e);
        }
        load();
    }

    public boolean deleteProfile(String name) {
        VpnProfile profile = getProfileByName(name);
        boolean deleted = profile != null && profile.getFile().delete();
        load();
        return deleted;
    }

    /**
     * The new file name is newName URL-encoded plus .ovpn, so the reloaded profile decodes back to
     * newName: "My VPN" becomes My+VPN.ovpn. Returns false when the name is unknown, when the
     * target file already exists (including a rename to the same name) or when renameTo fails.
     */
    public boolean renameProfile(String name, String newName) {
        VpnProfile profile = getProfileByName(name);
        boolean renamed = false;
        try {
            File target = new File(dir, URLEncoder.encode(newName, "UTF-8") + ".ovpn");
            // Never overwrite another profile's file.
            renamed = profile != null && !target.exists() && profile.getFile().renameTo(target);
        } catch (IOException e) {
            // UTF-8 is always available
        }
        load();
        return renamed;
    }
}

/*
 * Reads one profile file once, at construction, and keeps what the app needs in order to prompt
 * for it. It keeps the name taken from the file name, the text with the import marker removed, and
 * flags and values found by scanning the text's options. Inline blocks are scanned only for their
 * own content, so lines inside them are never read as directives. Every field except
 * dynamicChallenge is set only during construction.
 */
package unnamed;

import java.io.File;
import java.io.IOException;
import java.net.URLDecoder;
import java.nio.file.Files;
import java.util.ArrayList;
import java.util.List;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * One `*.ovpn` file of the ProfileList. Its name is the URL-decoded file name without ".ovpn";
 * a text starting "imported\n" marks an imported profile, which may be deleted and renamed.
 */
public class VpnProfile {

    private static final String IMPORTED = "imported\n";
    /**
     * Matches e.g. static-challenge "Enter PIN" 1: group 1 holds quoted text, group 2 an unquoted
     * single word, group 3 the 0 or 1 flag.
     */
    private static final Pattern STATIC_CHALLENGE =
            Pattern.compile("static-challenge\\s+(?:\"(.*)\"|(\\S+))\\s+([01])");

    private final File file;
    private final String name;
    private final boolean imported;
    private final String configText;
    private boolean authUserPass;
    private boolean inlinePassword;
    private String username;
    private boolean pkPasswordRequired;
    private boolean passwordSaveAllowed = true;
    private ChallengeInfo staticChallenge;
    private String dynamicChallenge;
    private final List<String> remoteHosts = new ArrayList<String>();

    /**
     * Expects a name ending in .ovpn, since five characters are cut off. A bad %-escape throws
     * IllegalArgumentException and an unreadable file throws IOException, both left to the caller.
     */
    VpnProfile(File file) throws IOException {
        this.file = file;
        String fileName = file.getName();
        name = URLDecoder.decode(fileName.substring(0, fileName.length() - ".ovpn".length()), "UTF-8");
        String text = new String(Files.readAllBytes(file.toPath()), "UTF-8");
        imported = text.startsWith(IMPORTED);
        configText = imported ? text.substring(IMPORTED.length()) : text;
        readOptions();
    }

    private void readOptions() {
        // Both LF and CRLF endings are split, and each line is compared trimmed.
        String[] lines = configText.split("\r?\n");
        String block = null;
        int blockLine = 0;
        for (int i = 0; i < lines.length; i++) {
            String line = lines[i].trim();
            if (block != null) {
                // block holds the tag name without brackets, e.g. key for <key>.
                if (line.equals("</" + block + ">")) {
                    block = null;
                } else if (block.equals("key") && line.contains("ENCRYPTED")) {
                    pkPasswordRequired = true;
                } else if (block.equals("auth-user-pass") && line.length() > 0) {
                    // Inline credentials: the first line locks the username, a second is the password.
                    if (blockLine++ == 0) {
                        username = line;
                    } else {
                        inlinePassword = true;
                    }
                }
            } else if (line.startsWith("<") && !line.startsWith("</") && line.endsWith(">")) {
                block = line.substring(1, line.length() - 1);
                blockLine = 0;
                authUserPass |= block.equals("auth-user-pass");
            } else if (line.equals("auth-user-pass") || line.startsWith("auth-user-pass ")) {
                authUserPass = true;
            } else if (line.matches("remote\\s+\\S+.*")) {
                remoteHosts.add(line.split("\\s+")[1]);
            } else if (line.equals("auth-nocache")) {
                passwordSaveAllowed = false;
            } else {
                Matcher m = STATIC_CHALLENGE.matcher(line);
                if (m.matches()) {
                    String text = m.group(1) != null ? m.group(1) : m.group(2);
                    // The flag is true only when the last argument is 1.
                    staticChallenge = new ChallengeInfo(text, m.group(3).equals("1"));
                }
            }
        }
    }

    public String getName() {
        return name;
    }

    public File getFile() {
        return file;
    }

    public String getConfigText() {
        return configText;
    }

    public boolean isDeletable() {
        return imported;
    }

    public boolean isRenameable() {
        return imported;
    }

    public String getUsername() {
        return username;
    }

    /**
     * Locked when the inline auth-user-pass block supplied a username.
     */
    public boolean isUsernameLocked() {
        return username != null;
    }

    /**
     * True when the profile asks for no username and password, or when an inline block also holds
     * the password.
     */
    public boolean isAutologin() {
        return !authUserPass || inlinePassword;
    }

    public boolean isPasswordSaveAllowed() {
        return passwordSaveAllowed;
    }

    public boolean isPkPasswordRequired() {
        return pkPasswordRequired;
    }

    public boolean hasStaticChallenge() {
        return staticChallenge != null;
    }

    public ChallengeInfo getStaticChallenge() {
        return staticChallenge;
    }

    public boolean hasDynamicChallenge() {
        return dynamicChallenge != null;
    }

    public String getDynamicChallenge() {
        return dynamicChallenge;
    }

    public void resetDynamicChallenge() {
        dynamicChallenge = null;
    }

    public void forgetCredentials() {
        dynamicChallenge = null;
    }

    /**
     * A profile with more than one remote lets the user choose among them.
     */
    public boolean hasServerList() {
        return remoteHosts.size() > 1;
    }

    /**
     * The list is passed without copying; it is filled only in the constructor, and getServerNames
     * copies it into a new array.
     */
    public ServerList getServerList() {
        return new ServerList(remoteHosts);
    }

    /**
     * The profile's server choices: the hosts of its remotes, in file order.
     */
    public static class ServerList {

        private final List<String> names;

        ServerList(List<String> names) {
            this.names = names;
        }

        public String[] getServerNames() {
            return names.toArray(new String[names.size()]);
        }
    }
}

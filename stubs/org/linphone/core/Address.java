// Stand-in for the SIP engine's Address: a parsed SIP address; keeps state, no network or media; see README.
package org.linphone.core;

import java.util.Locale;
import java.util.regex.Matcher;
import java.util.regex.Pattern;

/**
 * A SIP address: "sip:user@host[:port]", "sips:...", "user@host", optionally inside "&lt;...&gt;" with a display name
 * before it ("Name" &lt;sip:user@host&gt;). URI parameters (";...") and headers ("?...") are not kept.
 */
public class Address {
    private static final Pattern USER = Pattern.compile("[A-Za-z0-9\\-_.!~*'()&=+$,%#]+");
    private static final Pattern HOST_PORT = Pattern.compile(
            "(\\[[0-9A-Fa-f:.]+\\]|[A-Za-z0-9]([A-Za-z0-9\\-]*[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9\\-]*[A-Za-z0-9])?)*)(?::(\\d{1,5}))?");

    private final String scheme;
    private final String displayName;
    private final String username;
    private final String domain;
    private final int port;

    private Address(String scheme, String displayName, String username, String domain, int port) {
        this.scheme = scheme;
        this.displayName = displayName;
        this.username = username;
        this.domain = domain;
        this.port = port;
    }

    /** The address written in text, or null when the text is not a SIP address. */
    static Address parse(String text) {
        if (text == null) {
            return null;
        }
        String s = text.trim();
        String display = null;
        int lt = s.indexOf('<');
        if (lt >= 0) {
            if (!s.endsWith(">")) {
                return null;
            }
            display = s.substring(0, lt).trim();
            if (display.length() >= 2 && display.startsWith("\"") && display.endsWith("\"")) {
                display = display.substring(1, display.length() - 1);
            }
            if (display.isEmpty()) {
                display = null;
            }
            s = s.substring(lt + 1, s.length() - 1).trim();
        }
        String scheme = "sip";
        String lower = s.toLowerCase(Locale.ROOT);
        if (lower.startsWith("sip:")) {
            s = s.substring(4);
        } else if (lower.startsWith("sips:")) {
            scheme = "sips";
            s = s.substring(5);
        } else if (s.indexOf('@') < 0) {
            return null;
        }
        String user = null;
        int at = s.lastIndexOf('@');
        if (at >= 0) {
            user = s.substring(0, at);
            int password = user.indexOf(':');
            if (password >= 0) {
                user = user.substring(0, password);
            }
            if (!USER.matcher(user).matches()) {
                return null;
            }
            s = s.substring(at + 1);
        }
        int params = s.length();
        for (char c : new char[] {';', '?'}) {
            int i = s.indexOf(c);
            if (i >= 0 && i < params) {
                params = i;
            }
        }
        Matcher m = HOST_PORT.matcher(s.substring(0, params));
        if (!m.matches()) {
            return null;
        }
        int port = 0;
        if (m.group(5) != null) {
            port = Integer.parseInt(m.group(5));
            if (port < 1 || port > 65535) {
                return null;
            }
        }
        return new Address(scheme, display, user, m.group(1), port);
    }

    public String getDisplayName() {
        return displayName;
    }

    public String getUsername() {
        return username;
    }

    public String getDomain() {
        return domain;
    }

    /** The URI alone: scheme:user@host[:port]. */
    public String asStringUriOnly() {
        return scheme + ":" + (username != null ? username + "@" : "") + domain + (port > 0 ? ":" + port : "");
    }

    /** The URI with the display name, when there is one: "Name" &lt;sip:user@host&gt;. */
    public String asString() {
        return displayName != null ? "\"" + displayName + "\" <" + asStringUriOnly() + ">" : asStringUriOnly();
    }

    @Override
    public String toString() {
        return asString();
    }
}

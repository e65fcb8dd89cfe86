package com.selrania.gpstrackergtsfree.utilities;

import android.content.Context;
import android.content.SharedPreferences;
import android.preference.PreferenceManager;

import java.util.regex.Pattern;

public class InputValidator {

    private static final Pattern IP = Pattern.compile("((25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)\\.){3}(25[0-5]|2[0-4]\\d|1\\d\\d|[1-9]?\\d)");

    private static final Pattern HOSTNAME = Pattern.compile("(?=.{1,253}$)[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?(\\.[A-Za-z0-9]([A-Za-z0-9-]{0,61}[A-Za-z0-9])?)*");

    public boolean isValidIp(String address) {
        return address != null && IP.matcher(address).matches();
    }

    /**
     * A name of dot-separated labels; all digits and dots is an address, not a name.
     */
    public boolean isValidHostname(String name) {
        return name != null && HOSTNAME.matcher(name).matches() && !name.matches("[0-9.]+");
    }

    public boolean isValidPort(String port) {
        try {
            int value = Integer.parseInt(port.trim());
            return value >= 1 && value <= 65535;
        } catch (Exception e) {
            return false;
        }
    }

    /**
     * Service field of the SMS CONF command: AS turns autostart on, MS (manual start) turns it off.
     */
    public boolean isValidServiceCommand(String command) {
        return "AS".equals(command) || "MS".equals(command);
    }

    /**
     * The saved server, port and device id are usable for a send.
     */
    public boolean isValid(Context context) {
        SharedPreferences preferences = PreferenceManager.getDefaultSharedPreferences(context);
        String server = preferences.getString("OpenGTSServer", "");
        return (isValidIp(server) || isValidHostname(server))
                && isValidPort(preferences.getString("OpenGTSServerPort", "8080"))
                && !preferences.getString("OpenGTSServerdeviceId", "").equals("");
    }
}

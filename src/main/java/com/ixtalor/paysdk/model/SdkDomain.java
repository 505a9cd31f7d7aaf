package com.ixtalor.paysdk.model;

import android.content.Context;

import com.ixtalor.open.XTApiFactory;
import com.ixtalor.paysdk.util.Logger;

/**
 * The access parameters that XTApiFactory.setParams stored: channel, game, access key and the
 * platform server's address.
 */
public class SdkDomain {
    private static SdkDomain instance;

    public static SdkDomain getInstance() {
        if (instance == null) {
            instance = new SdkDomain();
        }
        return instance;
    }

    /**
     * The values live in XTApiFactory's map; this reports the server address they point at.
     */
    public void init(Context context) {
        Logger.info("SdkDomain", "platform server: " + getIpAddress());
    }

    public String getGameId() {
        return param("game_id");
    }

    public String getGameName() {
        return param("game_name");
    }

    public String getPromoteId() {
        return param("promote_id");
    }

    public String getPromoteAccount() {
        return param("promote_account");
    }

    public String getAccessKey(Context context) {
        return param("access_key");
    }

    /**
     * The platform server's base address, e.g. http://host:port.
     */
    public String getIpAddress() {
        return param("ip_address");
    }

    private String param(String key) {
        return XTApiFactory.getInstance().getMap().get(key);
    }
}
